/*
 * Tests MusicPlayer through its static players, pending track and running flag, which every test
 * shares with one background MusicPlayer thread. Tests load players, start that thread, request
 * tracks and wait until the chosen player really advances. The After hook stops playback and asks
 * the thread to end, so each test begins silent.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MusicPlayerTest {

  private Thread thread = null;

  /**
   * Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so that a
   * condition that never came true fails the test.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); ++i) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  // The media time advances only while the track's sequence really plays.
  private static void awaitStarted(int slot) throws InterruptedException {
    await(() -> MusicPlayer.players[slot].getState() == Player.STARTED
        && MusicPlayer.players[slot].getMediaTime() > 0);
  }

  /**
   * Returns only after MusicPlayer.running turns true, so the test acts on a thread that has
   * started.
   */
  private void startThread() throws InterruptedException {
    thread = new Thread(new MusicPlayer());
    thread.start();
    await(() -> MusicPlayer.running);
  }

  /**
   * The thread field is null in tests that never start one, and the 10 second join cap keeps a
   * stuck thread from hanging the suite.
   */
  @After
  public void stopMusic() throws InterruptedException {
    MusicPlayer.stopTrack();
    MusicPlayer.requestStop();
    if (thread != null) {
      thread.join(10000);
    }
  }

  @Test
  public void midletPlaysMenuTrackUntilDestroyed() throws Exception {
    GameMIDlet midlet = new GameMIDlet();
    midlet.startApp();
    awaitStarted(0);
    Thread started = midlet.musicThread;

    // Pausing must silence playback at once, and the second start must reuse the first thread
    // rather than launch another.
    midlet.pauseApp();
    assertFalse(MusicPlayer.isPlaying());
    midlet.startApp();
    awaitStarted(0);
    assertSame(started, midlet.musicThread);

    midlet.destroyApp(true);
    assertFalse(MusicPlayer.isPlaying());
    started.join(10000);
    assertFalse(started.isAlive());
  }

  @Test
  public void loadsMenuMusicOnce() {
    MusicPlayer.loadPlayers(true);
    Player menu = MusicPlayer.players[0];
    assertEquals(Player.REALIZED, menu.getState());
    // A second load with the same flag must keep the existing menu player object.
    MusicPlayer.loadPlayers(true);
    assertSame(menu, MusicPlayer.players[0]);
  }

  @Test
  public void loadsLevelMusicLeavingEmptyEntriesNull() {
    MusicPlayer.loadPlayers(false);
    for (int i = 1; i < 31; ++i) {
      // Slots 7 and 8 are expected to stay null, while every other level slot from 1 to 30 is
      // realized.
      if (i == 7 || i == 8) {
        assertNull(MusicPlayer.players[i]);
      } else {
        assertEquals(Player.REALIZED, MusicPlayer.players[i].getState());
      }
    }
    Player first = MusicPlayer.players[1];
    MusicPlayer.loadPlayers(false);
    assertSame(first, MusicPlayer.players[1]);
  }

  @Test
  public void threadStartsRequestedTrack() throws Exception {
    MusicPlayer.loadPlayers(false);
    startThread();
    MusicPlayer.requestTrack(5);
    awaitStarted(5);
  }

  @Test
  public void tellsWhatPlays() throws Exception {
    MusicPlayer.loadPlayers(false);
    assertFalse(MusicPlayer.isPlaying());
    assertEquals(-1, MusicPlayer.getPlayingTrack());
    assertEquals(-1, MusicPlayer.getCurrentTrack());

    startThread();
    MusicPlayer.requestTrack(3);
    awaitStarted(3);
    assertTrue(MusicPlayer.isPlaying());
    assertEquals(3, MusicPlayer.getPlayingTrack());
    assertEquals(3, MusicPlayer.getCurrentTrack());

    // stopTrack takes effect before it returns, so both getters read -1 right away.
    MusicPlayer.stopTrack();
    assertFalse(MusicPlayer.isPlaying());
    assertEquals(-1, MusicPlayer.getPlayingTrack());
    assertEquals(-1, MusicPlayer.getCurrentTrack());
  }

  @Test
  public void stoppedTrackIsFreedAndStartsAgain() throws Exception {
    MusicPlayer.loadPlayers(false);
    startThread();
    MusicPlayer.requestTrack(1);
    awaitStarted(1);

    MusicPlayer.stopTrack();
    // A stopped player is expected back in REALIZED, which lets the same track be requested again.
    assertEquals(Player.REALIZED, MusicPlayer.players[1].getState());
    MusicPlayer.requestTrack(1);
    awaitStarted(1);

    // A stop made while the thread starts the track stops it as well.
    for (int i = 0; i < 100; ++i) {
      MusicPlayer.stopTrack();
      Thread.sleep(10);
      assertNotEquals(Player.STARTED, MusicPlayer.players[1].getState());
      MusicPlayer.requestTrack(1);
      // Spins until the thread takes the request and pendingTrack returns to -1, so the next stop
      // can overlap the thread's start of the track.
      while (MusicPlayer.pendingTrack != -1 && thread.isAlive()) {
        Thread.yield();
      }
    }
    assertTrue(thread.isAlive());
  }

  @Test
  public void requestStopEndsThread() throws Exception {
    startThread();
    MusicPlayer.requestStop();
    thread.join(10000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void trackSevenPlaysThroughPlayerThirteen() throws Exception {
    MusicPlayer.loadPlayers(false);
    startThread();
    MusicPlayer.requestTrack(7);
    // Requesting track 7 is expected to start the player in slot 13.
    awaitStarted(13);
  }

  @Test
  public void dropsRequestForEmptySlotOrWhilePlaying() throws Exception {
    MusicPlayer.loadPlayers(false);
    Player[] loaded = MusicPlayer.players;
    // An all-null player array makes slot 4 look empty, so the request must be dropped and
    // pendingTrack stay -1.
    MusicPlayer.players = new Player[31];
    MusicPlayer.requestTrack(4);
    MusicPlayer.players = loaded;
    assertEquals(-1, MusicPlayer.pendingTrack);

    startThread();
    MusicPlayer.requestTrack(2);
    awaitStarted(2);
    // While track 2 plays, a new request is dropped as well and track 2 stays current.
    MusicPlayer.requestTrack(4);
    assertEquals(-1, MusicPlayer.pendingTrack);
    assertEquals(2, MusicPlayer.getCurrentTrack());
  }
}
