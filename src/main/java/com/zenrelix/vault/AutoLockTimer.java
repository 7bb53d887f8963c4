/*
 * Process-wide static timer that decides whether the app must be unlocked again after a pause.
 * markPaused records the time and setEnabled(true) arms the check. needsUnlock returns false only
 * while the 2, 6 or 10 second grace period since that pause has not elapsed.
 */
package com.zenrelix.vault;

public class AutoLockTimer {
    private static long mLastPauseTime = 0;
    private static long mGraceMillis = 2000;
    private static boolean mEnabled = false;

    /**
     * Any expiry also clears mEnabled, so later calls return true until setEnabled(true) runs
     * again. Exactly at the limit, for example 2000 ms after a pause, the grace period still
     * holds.
     */
    private static boolean isGraceExpired() {
        if (mLastPauseTime == 0) {
            mEnabled = false;
            return true;
        }
        if (System.currentTimeMillis() - mLastPauseTime > mGraceMillis) {
            mEnabled = false;
            return true;
        }
        return false;
    }

    public static void resetGraceMillis() {
        mGraceMillis = 2000L;
    }

    public static void markPaused() {
        mLastPauseTime = System.currentTimeMillis();
    }

    public static void useLongGrace() {
        mGraceMillis = 6000L;
    }

    public static void useLongestGrace() {
        mGraceMillis = 10000L;
    }

    public static void setEnabled(boolean value) {
        mEnabled = value;
    }

    /**
     * @return true when the timer is disabled or the grace period since the last pause has passed
     */
    public static boolean needsUnlock() {
        if (!mEnabled) {
            return true;
        }
        if (isGraceExpired()) {
            return true;
        }
        return false;
    }
}
