/*
 * Turns D-pad and media seek keys into a seek position that moves every 500 ms, kept apart from
 * the player until seeking ends. The data provider supplies the start point and bounds, and it is
 * told when seeking starts, on each tick, and when seeking stops. A confirm key ends the seek with
 * plcSeekStop(true), reaching a bound ends it with plcSeekStop(false), and Stop or Back cancel it
 * without telling the provider. The Handler is made in the constructor, so the controller must be
 * built on a thread with a Looper, and every tick runs on that thread.
 */
package com.caltaren.app.activity.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class PlayerSeekController {
  private final String tag = PlayerSeekController.class.getSimpleName();
  private boolean seeking;
  private int seekDirection; // 1, -1
  private int seekPosition; // milli sec
  private int speedMultiplier; // 1,2,4,8
  private long lastKeyTime; // last key event timestamp
  private PlayerSeekDataProvider dataProvider;
  private Handler handler;
  /**
   * Each tick moves the position by 8000 ms times the multiplier, so 32000 ms at 4x. At a bound
   * the position is clamped, seeking stops and no tick is reposted. Otherwise the next tick is
   * scheduled before the provider is notified.
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      if (seekDirection == 1) {
        seekPosition += 8000 * speedMultiplier;
      } else if (seekDirection == -1) {
        seekPosition -= 8000 * speedMultiplier;
      }

      if (seekPosition > dataProvider.plcGetMaxSeekPosition()) {
        seekPosition = dataProvider.plcGetMaxSeekPosition();
        dataProvider.plcSeekStop(false);
        seeking = false;
        dataProvider.plcSeekUpdated();
        return;
      } else if (seekPosition < dataProvider.plcGetMinSeekPosition()) {
        seekPosition = dataProvider.plcGetMinSeekPosition();
        dataProvider.plcSeekStop(false);
        seeking = false;
        dataProvider.plcSeekUpdated();
        return;
      }
      handler.postDelayed(seekRunnable, 500);
      dataProvider.plcSeekUpdated();
    }
  };

  public PlayerSeekController(PlayerSeekDataProvider dataProvider) {
    this.dataProvider = dataProvider;
    this.handler = new Handler();
  }

  /**
   * Returns 0 rather than the last multiplier once seeking has ended.
   */
  public int getMultiplier(){
    return isSeeking()? speedMultiplier : 0;
  }


  public int getSeekDirection() {
    return seekDirection;
  }

  public int getSeekPosition() {
    return seekPosition;
  }

  public boolean isSeeking() {
    return seeking;
  }

  public boolean onKeyDown(int keyCode){
    int direction = keyToDirection(keyCode);
    if (direction != 0) {
      if (seeking) {
        if (seekDirection != direction) {
          speedMultiplier = 1;
          seekDirection = direction;
          Log.d(tag, "user changed direction");
        } else if (SystemClock.uptimeMillis() - lastKeyTime > 500) {
          growSeekSpeed();
        }
      } else {
        Log.d(tag, "seek start");
        speedMultiplier = 1;
        seekDirection = direction;
        // The first tick comes 500 ms later, so a single press moves the position by 8 s.
        seekPosition = dataProvider.plcGetCurrentPosition();
        seeking = true;
        handler.postDelayed(seekRunnable, 500);
        dataProvider.plcSeekStart();
      }
      lastKeyTime = SystemClock.uptimeMillis();
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
      if (seeking) {
        dataProvider.plcSeekStop(true);
        seeking = false;
        handler.removeCallbacks(seekRunnable);
        dataProvider.plcSeekUpdated();
        Log.d(tag, "seek stop");
        return true;
      }
      return false;
    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_BACK){
      // Stop and Back cancel the pending tick without calling plcSeekStop or plcSeekUpdated. Since
      // seeking is now false, the key is returned as not handled.
      if (seeking) {
        seeking = false;
        handler.removeCallbacks(seekRunnable);
      }
    }
    // While seeking, any other key is reported as handled.
    return seeking;
  }

  /**
   * The multiplier doubles through 1, 2, 4 and 8, and the next step, 16, wraps back to 1.
   */
  private void growSeekSpeed() {
    this.speedMultiplier *= 2;
    if (speedMultiplier > 8) {
      speedMultiplier = 1;
    }
    Log.d(tag, "grow speed");
  }

  private int keyToDirection(int keyCode) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_MEDIA_REWIND:
        return -1;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        return 1;
    }
    return 0;
  }

  public interface PlayerSeekDataProvider {
    /**
     * current position in seek multimedia mills
     *
     * @return
     */
    int plcGetCurrentPosition();

    /**
     * minimum available position inside the stream
     *
     * @return
     */
    int plcGetMinSeekPosition();

    /**
     * max available position inside the stream
     *
     * @return
     */
    int plcGetMaxSeekPosition();

    /**
     * this is called each period of time to update ui on seek change update position
     */
    void plcSeekUpdated();

    /**
     * on stop seek, we can actually seek
     *
     * @param confirmed true when a confirm key ends the seek, false when a bound is reached
     */
    void plcSeekStop(boolean confirmed);

    /**
     * seek has been started
     */
    void plcSeekStart();
  }
}
