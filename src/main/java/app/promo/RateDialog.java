/*
 * Shows a rate-the-app dialog fragment, gated by counters in the "apprater_vault" shared
 * preferences. checkLaunchPrompt opens it after at least four launches and an hour since the
 * first, and only when a store package is installed. checkForcedPrompt opens it on its first call
 * and then on every third call. Both stop for good once "dontshowagain_vault" is set by Rate now
 * or No thanks. onCreateDialog, onCreateView and onViewCreated build a borderless window, inflate
 * the layout and wire the three buttons.
 */
package app.promo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import drawable.RoundedBackgroundDrawable;

import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

public class RateDialog extends DialogFragment
{

    public static void checkLaunchPrompt(final FragmentActivity activity)
    {
        // Preferences come from the application instance; the activity is used only to host the
        // fragment.
        final Context context = VaultApp.getInstance();
        try{
            SharedPreferences prefs = context.getSharedPreferences("apprater_vault", 0);
            if (prefs.getBoolean("dontshowagain_vault", false))
            {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count_vault", 0) + 1;
            editor.putLong("launch_count_vault", launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("date_firstlaunch_vault", 0);
            if (date_firstLaunch == 0)
            {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch_vault", date_firstLaunch);
            }

            // Wait for enough launches and at least an hour before opening
            if (launch_count >= 4)
            {
                // One hour is 3,600,000 ms. The first-launch date is never reset here, so once the
                // hour has passed, every fourth launch after a reset qualifies.
                if (System.currentTimeMillis() >= date_firstLaunch + (1 * 1000 * 60 * 60))
                {
                    // The count resets even when no store is found, so the next check waits
                    // another four launches.
                    editor.putLong("launch_count_vault", 0);
                    if(hasStoreInstalled(context)) {
                        showDialog(activity);
                    }
                }
            }

            editor.apply();
        } catch (Exception e) {
            Log.e("callX", e.toString());
        }
    }

    public static void checkForcedPrompt(final FragmentActivity activity)
    {
        final Context context = VaultApp.getInstance();
        try{
            SharedPreferences prefs = context.getSharedPreferences("apprater_vault", 0);
            if (prefs.getBoolean("dontshowagain_vault", false))
            {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("launch_count_vault_force", 3) + 1;
            editor.putLong("launch_count_vault_force", launch_count);

            if (launch_count >= 3)
            {
                editor.putLong("launch_count_vault_force", 0);
                showDialog(activity);
            }

            editor.apply();
        }
        catch (Exception e)
        {
            Log.e("AppRater", e.toString());
        }
    }

    public static boolean hasStoreInstalled(Context context)
    {
        boolean isMarketAppInstalled = false;
        // Scans every installed package, including ones flagged as uninstalled, for either store
        // package name. Once a match is found the result stays true for the rest of the loop.
        for(PackageInfo packageInfo : context.getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES))
        {
            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending"))
            {
                isMarketAppInstalled = true;
            }
        }
        return isMarketAppInstalled;
    }

    private static void showDialog(final FragmentActivity activity)
    {
        try {
            RateDialog dlg = new RateDialog();
            dlg.show(activity.getSupportFragmentManager(), "AppRater");
        }
        catch (Exception e){
            Log.e("AppRater", "Rate fragment dialog failed to open", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try {
            Dialog dlg = new Dialog(getActivity());
            Window window = dlg.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog can be closed with Back but not by tapping outside it.
            dlg.setCancelable(true);
            setCancelable(true);
            dlg.setCanceledOnTouchOutside(false);
            return dlg;
        } catch (Exception e) {
            Log.e("AppRater", "Rate dialog failed to open", e);
            return null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.rate_dialog, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Casts the root, so the root of rate_dialog must be a LinearLayout.
        LinearLayout ll = (LinearLayout)view;
        RoundedBackgroundDrawable drawable = new RoundedBackgroundDrawable(38, 8, getContext());
        ll.setBackgroundDrawable(drawable);

        final Context context = VaultApp.getInstance();

        AppCompatButton rateNow = view.findViewById(R.id.rateNow);
        rateNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.vault"));
                    // The intent is started from the application context, which requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e)
                    {
                        // If no app handles the market link, a chooser for the same intent is
                        // started instead. If that also fails, the outer catch logs it, the flag
                        // is not saved and the dialog stays open.
                        Intent intentHtml = Intent.createChooser(intent, context.getString(R.string.giveUs));
                        intentHtml.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intentHtml);
                    }
                    SharedPreferences prefs = context.getSharedPreferences("apprater_vault", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null)
                    {
                        // Written only after a store intent has started, so a failed launch leaves
                        // the prompts active.
                        editor.putBoolean("dontshowagain_vault", true);
                        editor.apply();
                    }

                    getDialog().dismiss();
                }
                catch(Exception e)
                {
                    Log.e("AppRater", "onViewCreated err", e);
                    CrashLogger.recordException(e);
                }
            }
        });
        // Remind me only dismisses the dialog, leaving the launch counters to gate the next
        // showing.
        AppCompatButton remindMe = view.findViewById(R.id.remaindMe);
        remindMe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getDialog().dismiss();
            }
        });
        AppCompatButton noThanks = view.findViewById(R.id.noThanks);
        noThanks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Writes the same flag as Rate now, which ends future prompts from both check
                // methods.
                context.getSharedPreferences("apprater_vault", 0).edit().putBoolean("dontshowagain_vault", true).apply();
                getDialog().dismiss();
            }
        });
    }
}
