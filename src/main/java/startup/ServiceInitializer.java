package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Starts the crash-reporting service, which FirebaseCrashlytics.getInstance() needs.
 */
public class ServiceInitializer {

    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
