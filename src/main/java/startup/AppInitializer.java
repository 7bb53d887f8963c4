package startup;

import android.content.Context;

/**
 * What the app starts before its first screen: crash reporting.
 */
public class AppInitializer {

    public static void init(Context context) {
        ServiceInitializer.initialize(context.getApplicationContext());
    }
}
