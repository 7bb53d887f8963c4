/*
 * Tracks two ten-minute cooldowns, one for ad loads and one for ad shows, as static wall-clock
 * timestamps shared across the process. A timestamp of zero means nothing has happened yet, so
 * that cooldown counts as over.
 */
package app.promo;

import java.util.Calendar;

public class AdCooldown
{
    private static final long TEN_MINUTES = 10*60*1000;

    static long lastShowTime = 0;
    private static long lastLoadTime = 0;
    public static boolean isLoadCooldownOver()
    {
        if(lastLoadTime == 0)
        {
            return true;
        } else {
            Long timePassed = Calendar.getInstance().getTimeInMillis() - lastLoadTime;
            // Example: a load stamped at 1000 ms and checked at 601000 ms gives 600000 ms passed,
            // so the cooldown is over.
            return timePassed >= TEN_MINUTES;
        }
    }

    public static boolean isShowCooldownOver()
    {
        if(lastShowTime == 0)
        {
            return true;
        } else {
            Long timePassed = Calendar.getInstance().getTimeInMillis() - lastShowTime;
            return timePassed >= TEN_MINUTES;
        }
    }

    public static void setLastLoadTime(long lastLoadTime) {
        AdCooldown.lastLoadTime = lastLoadTime;
    }
}
