import java.io.DataInputStream;

// Reads a pack: the entry count, then each entry's length, then the entries' bytes.
public final class ResourcePack {

  public static byte[][] entries = null;

  public static void open(String name, boolean flag) {
    try {
      DataInputStream dis = new DataInputStream(ResourcePack.class.getResourceAsStream(name));
      entries = new byte[dis.readInt()][];
      for (int i = 0; i < entries.length; ++i) {
        entries[i] = new byte[dis.readInt()];
      }
      for (int i = 0; i < entries.length; ++i) {
        dis.readFully(entries[i]);
      }
      dis.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Entries of length 0 hold no data.
  public static byte[] readEntry(int index, boolean flag) {
    return entries[index].length == 0 ? null : entries[index];
  }

  public static void close() {
    entries = null;
  }
}
