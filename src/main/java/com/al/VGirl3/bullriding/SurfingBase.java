/*
 * Runs a balance meter that drifts away from the centre by amounts taken from a per-level step
 * table, while player impulses push it back. updateGame reads the step for the elapsed time and
 * applies either drift or the pending swingImpulse. When the meter reaches the middle band it is
 * re-centred with a random kick. swingImpulse is cleared after every update, so key handlers must
 * set it between updates. drawMeter renders the meter, and getStatus turns meterPosition, the
 * timer and lives into a result code.
 */
package com.al.VGirl3.bullriding;

import com.al.engine.core.BaseCanvas;
import com.al.engine.core.GameMain;
import com.al.VGirl3.GameCanvas;
import com.al.VGirl3.scene.GameScene;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class SurfingBase extends GameScene {
    protected BaseCanvas surfingHost;
    protected int tick;
    protected int stateA;
    protected int swingImpulse;
    /**
     * Seven adjacent bands covering -70..70; band 3 (-10..10) is the centre, and getStatus treats
     * values below band 0 or above band 6 as a fall.
     */
    protected int[][] zoneRanges;
    protected int meterPosition;
    protected int meterSpeed;
    protected int meterDirection;
    protected int unusedTick;
    private long lastKeyTime;
    /**
     * One row per level of step multipliers from 1 to 3; currentLevelStep picks the column, and a
     * 3 also triggers vibration in updateGame.
     */
    protected int[][] waveTable;
    private long[] vibrateMs;
    private long[] levelDurations;
    private int startLives;
    private long lastVibrateTime;
    protected GameMain gameMain;
    protected String backgroundPath;

    public SurfingBase(BaseCanvas host, String title, String playIntro, String keyIntro, int level) {
        super(title, playIntro, keyIntro, 3, level);
        zoneRanges = new int[][]{{-70, -51}, {-50, -31}, {-30, -11}, {-10, 10}, {11, 30}, {31, 50}, {51, 70}};

        meterSpeed = 2;
        lastKeyTime = 0;
        waveTable = new int[][]{{1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                {1, 1, 2, 2, 2, 2, 1, 2, 1, 3, 2, 3, 1, 2, 2, 1, 3, 1, 1, 2, 3, 2, 2, 1, 3, 1, 3, 2, 3, 1, 2, 3, 1, 3},
                {1, 2, 3, 2, 2, 3, 2, 3, 2, 3, 1, 2, 2, 2, 3, 2, 3, 1, 2, 3, 2, 3, 1, 2, 3, 2, 3, 2, 3, 2, 2, 3, 2, 3}};

        // Per level, how long each waveTable column lasts in milliseconds; the same value is the
        // vibration length and the minimum gap between vibrations.
        vibrateMs = new long[]{2000L, 1000L, 1000L};
        levelDurations = new long[]{30000L, 30000L, 30000L};
        startLives = 3;
        surfingHost = host;
        startLevel();

    }

    public void resetTimer() {
        getTimer().reset();
    }

    public void kick(int tick) {
        // Picks a side at random and sets the meter rather than adding to it: at level 2 with a
        // step of 3 the meter jumps to +6 or -6.
        meterDirection = (random.nextInt() >= 0 ? 1 : -1);
        meterPosition = meterDirection * meterSpeed * waveTable[getLevel()][tick];
    }

    // index into waveTable derived from the elapsed time of the level
    protected int currentLevelStep() {
        // At level 1 with 20500 ms left, (30 - 20) / 1 = 10, so column 10 is used; at level 0 each
        // column lasts two seconds, so the result stays within 0..15.
        return (int) ((levelDurations[getLevel()] / 1000L - getTimer().getRemaining() / 1000L) / (vibrateMs[getLevel()] / 1000L));
    }

    public void startLevel() {
        meterPosition = 0;
        setTimeLimit(levelDurations[getLevel()]);
        // Lives are reset to a fixed 3 here, independent of startLives.
        setLives(3);
    }

    public void onPause() {
        meterPosition = 0;
    }

    public void updateGame() {
        if (getState() == 2) {
            int tick = currentLevelStep();
            // With no impulse the meter drifts outward: at position 10 and step 3 it becomes 10 +
            // 2 * 3 = 16; a position of exactly 0 drifts to the negative side.
            if (swingImpulse == 0) {
                meterDirection = meterPosition > 0 ? 1 : -1;
                meterPosition += meterDirection * meterSpeed * waveTable[getLevel()][tick];
            } else if (swingImpulse != 0) {
                // True only when the impulse points back toward 0, that is a positive meter with a
                // negative impulse or a negative meter with a positive one; at position 0 it is
                // false.
                if ((meterPosition > 0 || swingImpulse >= 0) && (meterPosition < 0 || swingImpulse <= 0)) {
                    // push toward the centre; re-kick once the meter is near it
                    meterPosition += swingImpulse;
                    // On a step of 1 the kick needs the centre band -10..10; on larger steps the
                    // wider range -30..30 is enough.
                    if (waveTable[getLevel()][tick] == 1) {
                        if (zoneRanges[3][0] <= meterPosition && meterPosition <= zoneRanges[3][1]) {
                            kick(tick);
                        }
                    } else if (zoneRanges[2][0] <= meterPosition && meterPosition <= zoneRanges[4][1]) {
                        kick(tick);
                    }
                } else {
                    // An impulse away from the centre, or any impulse at 0, adds to the drift: 15
                    // with impulse 2 becomes 15 + 2 + 2 = 19, and 0 with impulse 20 becomes 0 - 2
                    // + 20 = 18.
                    meterDirection = meterPosition > 0 ? 1 : -1;
                    meterPosition += meterDirection * meterSpeed + swingImpulse;
                    if (meterPosition == 0) {
                        kick(tick);
                    }
                }
            }
            // Vibrates on step-3 columns, at most once per vibrateMs interval and for that same
            // length.
            if (waveTable[getLevel()][tick] == 3 && GameCanvas.vibrateOn && System.currentTimeMillis() - lastVibrateTime > (int) vibrateMs[getLevel()]) {
                Display.getDisplay(getCanvas().getMidlet()).vibrate((int) vibrateMs[getLevel()]);
                lastVibrateTime = System.currentTimeMillis();
            }
        }
        // This is the field, not the local step; it advances on every call in every state and
        // drives SurfingGame's animation. Clearing swingImpulse limits each impulse to one update.
        tick++;
        swingImpulse = 0;
    }

    protected void handleInput(boolean[] keyState) {
        switch (getState()) {
            case 2:
                // Held keys 14 and 15 give a small impulse of 2, but only once 200 ms have passed
                // since the last release of key -3 or -4, and never over an impulse already set.
                if (System.currentTimeMillis() - lastKeyTime >= 200L) {
                    if (keyState[14] && swingImpulse == 0) {
                        swingImpulse = -2;

                    } else if (keyState[15] && swingImpulse == 0) {
                        swingImpulse = 2;
                    }
                }
                break;
            default:
                super.handleInput(keyState);
                break;

        }
    }

    protected void handleKey(int keyCode, long timestamp) {
        switch (getState()) {
            case 2:
                switch (keyCode) {
                    case -3:
                    // 52 and 54 are the MIDP codes for number keys 4 and 6; a press sets a strong
                    // impulse of 20, replacing any pending one.
                    case 52:
                        swingImpulse = -20;
                        break;
                    case -4:
                    case 54:
                        swingImpulse = 20;
                        break;
                }
                break;
            default:
                super.handleKey(keyCode, timestamp);
        }
    }

    protected void onKeyReleased(int keyCode, long timestamp) {
        switch (getState()) {
            case 2:
                switch (keyCode) {
                    case -4:
                    case -3:
                        // Only releases of -3 and -4 restart the 200 ms hold delay; releases of 52
                        // and 54 do not, and states other than 2 ignore releases here.
                        lastKeyTime = System.currentTimeMillis();
                        break;
                }
        }
    }

    protected void checkExit() {
        if (getState() == 10) {
            release();
        }
    }

    /**
     * The bar is centred, with 70 mapped to a quarter of the width. It is green strictly inside
     * -50..50. At width 176 and position = 35 the bar is 35 * 44 / 70 = 22 pixels.
     */
    public void drawMeter(Graphics g, int position) {
        g.setColor(0);
        g.fillRect(getWidth() / 4, 30, getWidth() / 2, 15);
        if (position < zoneRanges[5][1] && position > zoneRanges[1][0]) {
            g.setColor(65280);
        } else {
            g.setColor(16711680);
        }
        if (position >= 0) {
            g.fillRect(getWidth() / 2, 31, position * (getWidth() / 4) / zoneRanges[6][1], 13);
        } else if (position <= 0) {
            // Negative positions grow leftward from the centre: -35 at width 176 draws from 88 -
            // 22 = 66 to 88.
            g.fillRect(getWidth() / 2 - Math.abs(position) * (getWidth() / 4) / zoneRanges[6][1], 31, Math.abs(position) * (getWidth() / 4) / zoneRanges[6][1], 13);
        }
    }

    public int getStatus() {
        // -2 means the meter left -70..70 while time and lives remain; -1 requires lives to be
        // exactly 0; 1 means the time ran out with lives left.
        if (getTimer().getRemaining() > 0 && getLives() > 0) {
            if (meterPosition > zoneRanges[6][1] || meterPosition < zoneRanges[0][0]) {
                return -2;
            }
            return 0;
        } else if (getLives() == 0) {
            return -1;
        } else {
            return 1;
        }

    }

    public void restart() {
        // Unlike startLevel, this also clears the impulse, the direction and both key and
        // vibration timestamps.
        setLives(startLives);
        startLevel();
        swingImpulse = 0;
        meterPosition = 0;
        meterDirection = 0;
        lastKeyTime = 0L;
        lastVibrateTime = 0L;
    }
}
