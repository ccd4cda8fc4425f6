/*
 * Plays background music on its own polling thread. loadPlayers reads audio entries from a
 * resource pack into a shared array of realized players. requestTrack records a pending index, and
 * run picks it up: it releases the current player, then realizes, prefetches and starts the new
 * one. requestTrack, stopTrack and run's switch all lock the class, so a stop cannot interleave
 * with a track change. Players must be loaded before tracks are requested, because requestTrack
 * indexes the array directly.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {

  public static volatile boolean running = false;
  public static volatile int pendingTrack = -1;
  public static volatile int currentTrack = -1;

  public static Player[] players = null;
  public static String[] mimeTypes = new String[] {"", "audio/amr", "audio/midi"};

  public static void loadPlayers(boolean onlyMenu) {
    if (players == null) {
      players = new Player[31];
    }

    System.gc();
    // The pack stays open for every read and is closed after the try, so a failed read still
    // reaches the close.
    ResourcePack.open("/s", false);

    try {
      // Menu mode loads only entry 0; otherwise entry 1 and any of entries 2 to 30 the pack
      // returns data for are loaded, and existing players are kept.
      if (onlyMenu) {
        if (players[0] == null) {
          ByteArrayInputStream bis = new ByteArrayInputStream(ResourcePack.readEntry(0, false));
          players[0] = Manager.createPlayer(bis, mimeTypes[2]);
          players[0].realize();
        }

      } else {
        if (players[1] == null) {
          ByteArrayInputStream bis = new ByteArrayInputStream(ResourcePack.readEntry(1, false));
          players[1] = Manager.createPlayer(bis, mimeTypes[2]);
          players[1].realize();
        }

        for (int i = 2; i < 31; ++i) {
          if (players[i] == null) {
            byte[] data = ResourcePack.readEntry(i, false);
            if (data != null) {
              ByteArrayInputStream bis = new ByteArrayInputStream(data);
              players[i] = Manager.createPlayer(bis, mimeTypes[i < 31 ? 2 : 1]);
              players[i].realize();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    ResourcePack.close();

    System.gc();
  }

  public static boolean isPlaying() {
    return currentTrack != -1 && players[currentTrack] != null && (Player.STARTED == players[currentTrack].getState());
  }

  public static int getPlayingTrack() {
    return (currentTrack != -1 && players[currentTrack] != null && (Player.STARTED == players[currentTrack].getState())) ? currentTrack : -1;
  }

  public static synchronized void requestTrack(int track) {
    // A request made while a track is started is dropped, so callers must stop the current track
    // before switching.
    if (isPlaying()) {
      return;
    }

    // tracks 7 and 8 are played through players 13 and 14
    switch (track) {
      case 7:
        track = 13;
        break;
      case 8:
        track = 14;
        break;
    }

    // Once mapped, for example 7 becomes 13, an index with no loaded player leaves any earlier
    // pending request in place.
    if (players[track] == null) {
      return;
    }

    pendingTrack = track;
  }

  public static int getCurrentTrack() {
    return currentTrack;
  }

  // stops a started player and frees a prefetched one
  private static void releasePlayer(final int index) {
    try {
      // Stopping moves a started player to prefetched, so the check below then deallocates it too.
      if (Player.STARTED == players[index].getState()) {
        players[index].stop();
      }
      if (Player.PREFETCHED == players[index].getState()) {
        if (index < 31) {
          players[index].deallocate();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static synchronized void stopTrack() {
    try {
      if (currentTrack != -1 && players[currentTrack] != null) {
        releasePlayer(currentTrack);
        currentTrack = -1;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void requestStop() {
    running = false;
  }

  public final void run() {
    running = true;
    while (running) {
      if (pendingTrack != -1) {
        synchronized (MusicPlayer.class) {
          try {
            if (currentTrack != -1 && players[currentTrack] != null) {
              releasePlayer(currentTrack);
            }

            // The pending index is taken and cleared under the lock, which requestTrack also
            // holds, so no request can slip in between.
            currentTrack = pendingTrack;
            pendingTrack = -1;

            if (players[currentTrack] != null) {
              players[currentTrack].realize();
              players[currentTrack].prefetch();
              players[currentTrack].start();
            }
          } catch (MediaException e) {
            e.printStackTrace();
          }
        }
      } else {
        // The loop busy-waits with yields while nothing is pending, until requestStop clears
        // running.
        Thread.yield();
      }
    }
  }
}
