/*
 * Builds one media Player per sound id from classpath resources, trying MIDI, then WAV, then MP3,
 * and plays them by index. Starting a different index deallocates the player that was current, so
 * at most one player is kept as current. setSounds must run before play, stop or closePlayers,
 * since players is null until then. As listener of each realized player, it rewinds a player to
 * time zero when it stops or ends, and rebuilds a failed slot on error; both paths call notifyAll
 * on this object. The sound and vibration switches only gate play and vibrate.
 */
package unnamed;

import com.ixvovio.game.GameMIDletDRV;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements PlayerListener {

  private final GameMIDletDRV midlet;
  private int[] soundIds;
  private Player[] players;
  private int currentIndex;
  private boolean restartOnEnd;
  private int[] loopCounts;
  private boolean soundEnabled;
  private boolean vibrationEnabled;

  /**
   * Sound, vibration and rewinding all start enabled; no players exist until setSounds is called.
   */
  public SoundPlayer(GameMIDletDRV midlet, ResourceLoader loader) {
    this.soundEnabled = true;
    this.vibrationEnabled = true;
    this.restartOnEnd = true;
    this.midlet = midlet;
  }

  /**
   * Slot i plays ids[i]; a slot stays null when no format could be created. currentIndex of -1
   * means no player is current.
   */
  public void setSounds(int[] ids, int[] counts) {
    if (players != null) {
      closePlayers();
    }

    this.soundIds = ids;
    this.loopCounts = counts;
    this.players = new Player[ids.length];

    for (int i = 0; i < ids.length; i++) {
      players[i] = createPlayer(i);
    }

    this.currentIndex = -1;
  }

  /**
   * For example, id 3 tries "/3.mid", then "/3.wav", then "/3.mp3"; a missing resource or
   * unsupported type throws and falls through to the next format, and null is returned if all
   * three fail.
   */
  private Player createPlayer(int index) {
    Player player;
    try {
      InputStream stream = getClass()
        .getResourceAsStream("/" + soundIds[index] + ".mid");
      player = Manager.createPlayer(stream, "audio/midi");
    } catch (Exception e) {
      try {
        InputStream stream = getClass()
          .getResourceAsStream("/" + soundIds[index] + ".wav");
        player = Manager.createPlayer(stream, "audio/x-wav");
      } catch (Exception e1) {
        try {
          InputStream stream = getClass()
            .getResourceAsStream("/" + soundIds[index] + ".mp3");
          player = Manager.createPlayer(stream, "audio/mpeg");
        } catch (Exception e2) {
          player = null;
        }
      }
    }

    // If realize throws, the player is still returned, but unrealized and without this listener.
    if (player != null) {
      try {
        player.realize();
        player.addPlayerListener(this);
      } catch (Exception e) {
        ;
      }
    }

    return player;
  }

  public void setSoundEnabled(boolean enabled) {
    soundEnabled = enabled;
  }

  public void setVibrationEnabled(boolean enabled) {
    vibrationEnabled = enabled;
  }

  /**
   * Each close is guarded on its own, so a null slot or a failing player does not stop the others
   * from closing.
   */
  public void closePlayers() {
    for (int i = 0; i < players.length; i++) {
      try {
        players[i].close();
      } catch (Exception e) {}
    }

    currentIndex = -1;
  }

  /**
   * index must lie within players; a null slot does nothing. Replaying the current index only
   * calls start again, and if start throws, currentIndex keeps its old value.
   */
  public void play(int index, int loops) {
    if (!soundEnabled) {
      return;
    }
    
    if (players[index] != null) {
      synchronized(this) {
        try {
          if (currentIndex != index && currentIndex != -1) {
            players[currentIndex].deallocate();
          }

          players[index].start();
          currentIndex = index;
        } catch (Exception e) {
          ;
        }

      }
    }
  }

  public void playerUpdate(Player player, String type, Object data) {
    // Event names are compared by reference against the PlayerListener constants; the
    // "stoppedAtTime" one is spelled out, as the MMAPI here does not name it.
    if (type == STOPPED || type == "stoppedAtTime" || type == END_OF_MEDIA) {
      synchronized(this) {
        try {
          // A MediaException clears restartOnEnd for good, and the flag is shared, so no player is
          // rewound after that.
          if (restartOnEnd) {
            player.setMediaTime(0L);
          }
        } catch (MediaException e) {
          restartOnEnd = false;
        } catch (Exception e) {
          ;
        }

        this.notifyAll();
      }
    } else {
      if (type == ERROR) {
        synchronized(this) {
          int index = -1;
          // Try the current player first, then search the rest; the failed player is closed, the
          // slot is replaced with a fresh player and waiting threads are woken.
          if (currentIndex != -1 && player == players[currentIndex]) {
            index = currentIndex;
          } else {
            for (int i = 0; i < players.length; i++) {
              if (player == players[i]) {
                index = i;
                break;
              }
            }
          }

          // -1 means the player is no longer in the array, so nothing is closed or replaced.
          if (index > -1) {
            player.close();
            players[index] = createPlayer(index);
          }

          this.notifyAll();
        }
      }

    }
  }

  /**
   * Display.vibrate takes a duration in milliseconds; failures are ignored.
   */
  public void vibrate(int duration) {
    if (vibrationEnabled) {
      try {
        Display.getDisplay(midlet).vibrate(duration);
      } catch (Exception e) {}
    }

  }

  /**
   * Only the current player is stopped, and currentIndex is kept so that a later play of another
   * index still deallocates it. The resulting STOPPED event rewinds it through playerUpdate.
   */
  public void stop() {
    synchronized(this) {
      if (currentIndex > -1) {
        try {
          players[currentIndex].stop();
        } catch (Exception e) {}
      }

    }
  }

  /**
   * Closes and rebuilds every player from the stored ids and counts, so setSounds must have run at
   * least once.
   */
  public void reload() {
    setSounds(soundIds, loopCounts);
  }
}
