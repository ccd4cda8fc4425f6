/*
 * Ties music to the MIDlet lifecycle: only the first start loads players and spawns the music
 * thread, every start requests track 0, and pause and destroy stop the track.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

  public Thread musicThread = null;

  protected void startApp() {
    if (musicThread == null) {
      MusicPlayer.loadPlayers(true);
      musicThread = new Thread(new MusicPlayer());
      musicThread.start();
    }
    MusicPlayer.requestTrack(0);
  }

  protected void pauseApp() {
    MusicPlayer.stopTrack();
  }

  protected void destroyApp(boolean unconditional) {
    MusicPlayer.stopTrack();
    MusicPlayer.requestStop();
  }
}
