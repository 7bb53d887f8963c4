/*
 * Holds global logging switches; setLevel derives each by threshold, so level 2 turns verbose and
 * debug on and trace off, matching the defaults.
 */
package app.util2;

public class DebugFlags
{
    public static int defaultLevel = 2;
    private static int currentLevel = defaultLevel;

    public static boolean verboseEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean traceEnabled = false;

    public static void setLevel(int level)
    {
        currentLevel = level;

        verboseEnabled = currentLevel > 0;
        debugEnabled = currentLevel > 1;
        traceEnabled = currentLevel > 2;

    }

}
