/*
 * Shows a dismissible banner on devices from a fixed list of manufacturers, with a link that tries
 * a chain of manufacturer-specific battery or permission screens and falls back to the general
 * settings screen. Callers first use shouldShowProtectionWarning, which also stores the static
 * Context that the preference reads, preference writes and several intents depend on. onCreateView
 * picks a manufacturer type and text through updateWarningText, and the settings listener later
 * branches on that type. Both the close button and the link call dismissWarning, which stores
 * SHOW_SETTINGS as false so later checks return false, and pops the whole back stack.
 */
package app.util2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;

public class ProtectedWarningFragment extends Fragment {

    /**
     * These are set in onCreateView before updateWarningText writes to them.
     */
    TextView warningTextView;
    TextView addWarningTextView;
    TextView settingsLinkView;
    /**
     * It is static so the static preference helpers can reach it. It stays null until
     * shouldShowProtectionWarning stores it, and each later call overwrites it.
     */
    private static Context appContext;
    /**
     * 0 selects the generic route, and 1, 2 and 3 select the brand-specific routes in
     * settingsClickListener.
     */
    private int manufacturerType = 0;

    /**
     * Closing records the dismissal just as following the link does.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissWarning();
        }
    };


    /**
     * Dismisses first, so the warning stays hidden even if every settings screen below fails to
     * open.
     */
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissWarning();
            int type = getManufacturerType(ProtectedWarningFragment.this);
            // The generic route opens battery saver settings for this package, then falls back to
            // the general settings screen.
            if(type == 0) {
                try{
                    Intent callBlockerIntent = new Intent();
                    callBlockerIntent.setAction("android.settings.BATTERY_SAVER_SETTINGS");
                    // This reads the static appContext, so shouldShowProtectionWarning must have
                    // run before the link is tapped.
                    callBlockerIntent.setData(Uri.fromParts("package", ProtectedWarningFragment.getAppContext().getPackageName(), null));
                    startActivity(callBlockerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashLogger.recordException(e);
                    try {
                        Intent callBlockerIntent = new Intent();
                        callBlockerIntent.setAction("android.settings.SETTINGS");
                        startActivity(callBlockerIntent);
                    }catch (Exception e1) {
                        e1.printStackTrace();
                        CrashLogger.recordException(e1);
                    }
                }
            } else if(type == 1) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                    startActivity(intent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    CrashLogger.recordException(exception);
                    try{
                        Intent callBlockerIntent = new Intent();
                        callBlockerIntent.setAction("android.settings.SETTINGS");
                        startActivity(callBlockerIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashLogger.recordException(e);
                    }
                }
            } else if(type == 2) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(
                            new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"));
                    startActivity(intent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    CrashLogger.recordException(exception);
                    try {
                        Intent i = new Intent("android.intent.action.MAIN");
                        i.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ProtectedWarningFragment.this.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashLogger.recordException(e);
                        try{
                            Intent callBlockerIntent = new Intent();
                            callBlockerIntent.setAction("android.settings.SETTINGS");
                            startActivity(callBlockerIntent);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            CrashLogger.recordException(e1);
                        }
                    }
                }
            } else if(type == 3) {
                try {
                    int  miuiVer = getMiuiVersion(ProtectedWarningFragment.this);
                    if(miuiVer == 5) {
                        ProtectedWarningFragment.openAppDetails(ProtectedWarningFragment.this, ProtectedWarningFragment.getAppContext());
                    } else if(miuiVer == 6) {
                        ProtectedWarningFragment.openMiuiPermissionEditor(ProtectedWarningFragment.this, ProtectedWarningFragment.getAppContext());
                    } else if(miuiVer == 7) {
                        ProtectedWarningFragment.openMiuiPermEditorDirect(ProtectedWarningFragment.getAppContext());
                    } else {
                        throw new RuntimeException();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    CrashLogger.recordException(e);
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                        intent.putExtra("extra_pkgname", ProtectedWarningFragment.getAppContext().getPackageName());
                        startActivity(intent);
                    }catch(Exception e1) {
                        e1.printStackTrace();
                        CrashLogger.recordException(e1);
                        try{
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                            startActivity(intent);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            CrashLogger.recordException(e2);
                            try{
                                Intent callBlockerIntent = new Intent();
                                callBlockerIntent.setAction("android.settings.SETTINGS");
                                startActivity(callBlockerIntent);
                            } catch (Exception e3) {
                                e3.printStackTrace();
                                CrashLogger.recordException(e3);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Maps Build.MANUFACTURER, ignoring case, to manufacturerType and the banner text. Type 1 gets
     * its own message and hides the second line.
     */
    private void updateWarningText()
    {
        String brand = Build.MANUFACTURER;
        if("huawei".equalsIgnoreCase(brand)) {
            manufacturerType = 1;
            warningTextView.setText(R.string.huawei_warning);
            addWarningTextView.setVisibility(View.GONE);
        } else if("samsung".equalsIgnoreCase(brand)) {
            manufacturerType = 2;
            warningTextView.setText(R.string.device_warning);
            addWarningTextView.setText(R.string.warning_add);
        } else if("xiaomi".equalsIgnoreCase(brand)) {
            manufacturerType = 3;
            warningTextView.setText(R.string.device_warning);
            addWarningTextView.setText(R.string.warning_add);
        } else {
            manufacturerType = 0;
            warningTextView.setText(R.string.device_warning);
            addWarningTextView.setText(R.string.warning_add);
        }
    }

    /**
     * apply() writes to disk asynchronously, but reads in this process see the new value at once.
     */
    private static void saveShowSettings(boolean show)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences( appContext );
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean( "SHOW_SETTINGS", show);
        editor.apply();
    }

    /**
     * context is stored first on every call. The method then needs API 23 or later, a stored flag
     * that is still true, and a listed brand. The && chain short-circuits, so preferences are read
     * only on API 23 and later.
     */
    public static boolean shouldShowProtectionWarning(Context context)
    {
        appContext = context;
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                ProtectedWarningFragment.shouldShowSettings() && ProtectedWarningFragment.isAggressiveOemDevice());
    }

    /**
     * Eight brand strings are checked, and one of them qualifies only on API 24 or later. Brands
     * listed here but not matched in updateWarningText get manufacturerType 0, the generic route.
     */
    private static boolean isAggressiveOemDevice()
    {
        String brand = Build.MANUFACTURER;
        if("huawei".equalsIgnoreCase(brand)) {
            return true;
        }
        if("xiaomi".equalsIgnoreCase(brand)) {
            return true;
        }
        if("oneplus".equalsIgnoreCase(brand)) {
            return true;
        }
        if("oppo".equalsIgnoreCase(brand)) {
            return true;
        }
        if("lenovo".equalsIgnoreCase(brand)) {
            return true;
        }
        if("asus".equalsIgnoreCase(brand)) {
            return true;
        }
        if("nokia".equalsIgnoreCase(brand)) {
            return true;
        }
        if("samsung".equalsIgnoreCase(brand)) {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
        }
        return false;
    }

    /**
     * Like the other static forwarders below, this is called from settingsClickListener with the
     * fragment instance.
     */
    static int getManufacturerType(ProtectedWarningFragment obj)
    {
        return obj.manufacturerType;
    }

    static Context getAppContext()
    {
        return appContext;
    }

    static int getMiuiVersion(ProtectedWarningFragment obj)
    {
        return obj.readMiuiVersion();
    }

    /**
     * Defaults to true, so the warning stays eligible until the first dismissal writes false.
     */
    private static boolean shouldShowSettings()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences( appContext );
        return mPrefs.getBoolean( "SHOW_SETTINGS", true);
    }

    static void openAppDetails(ProtectedWarningFragment obj, Context context)
    {
        obj.openAppSettings(context);
    }

    static void openMiuiPermissionEditor(ProtectedWarningFragment obj, Context context)
    {
        obj.openMiuiPermEditor(context);
    }

    /**
     * Drops the first character and parses the rest, so a value such as "V7" gives 7, and -1 is
     * returned when the property is missing. An empty or non-numeric value throws, and the
     * listener's catch handles that.
     */
    private int readMiuiVersion()
    {
        int builderVer = -1;
        String miuiVersion = System.getProperty("ro.miui.ui.version.name");
        if( miuiVersion != null ) {
            String verNumber = miuiVersion.substring(1);
            int versionInt = Integer.parseInt(verNumber);
            return versionInt;
        }
        return builderVer;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when the passed context is not an Activity.
     */
    private void openAppSettings(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openMiuiPermEditor(Context context)
    {
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        i.putExtra("extra_pkgname", context.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Builds the same intent as openMiuiPermEditor but needs no fragment instance.
     */
    public static void openMiuiPermEditorDirect(Context context)
    {
        Intent i = new Intent("miui.intent.action.APP_PERM_EDITOR");
        i.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        i.putExtra("extra_pkgname", context.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.protected_warning, container, false);

        warningTextView = (TextView) view.findViewById(R.id.warning1);
        addWarningTextView = (TextView) view.findViewById(R.id.warning2);

        settingsLinkView = (TextView) view.findViewById(R.id.settings_link);
        // OR-ing keeps the existing paint flags and adds underlining.
        settingsLinkView.setPaintFlags(settingsLinkView.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        settingsLinkView.setOnClickListener(settingsClickListener);

        // This must follow the findViewById calls, since it writes to both text views.
        updateWarningText();

        ImageButton closeBtn = (ImageButton)view.findViewById(R.id.protected_close);
        closeBtn.setOnClickListener(closeClickListener);

        return view;
    }

    /**
     * Persists the dismissal, then pops every back stack entry, because a null name with the
     * inclusive flag clears the whole stack.
     */
    public void dismissWarning()
    {
        ProtectedWarningFragment.saveShowSettings(false);
        getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
