/*
 * Decides on each call whether to open the payment screen for a non-premium user. It counts calls,
 * and the time since the first counted one, in the "premium_vault" shared preferences. The screen
 * opens once at least 15 calls and 15 days have both passed, and both counters then restart from
 * that moment.
 */
package app.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.PaymentActivity;

public class PremiumPrompt
{
    private static void openPayment(final Activity activity)
    {
        Intent paymentIntent = new Intent(activity.getApplicationContext(), PaymentActivity.class);
        activity.startActivity(paymentIntent);
    }

    public static void checkPremiumPrompt(Context context, Activity activity)
    {
        try {
            AppPreferences appPreferences = AppPreferences.getInstance();
            // Premium users return here, so their counters never change.
            if (appPreferences.isPremium())
            {
                return;
            }

            SharedPreferences prefs = context.getSharedPreferences("premium_vault", 0);
            SharedPreferences.Editor editor =  prefs.edit();

            // Increment launch counter
            long launch_count = prefs.getLong("premium_launch_count_vault", 0) + 1;
            editor.putLong("premium_launch_count_vault", launch_count);

            // Get date of first launch
            Long date_firstLaunch = prefs.getLong("premium_date_firstlaunch_vault", 0);
            // Zero marks no recorded first launch, so the first counted call stamps the current
            // time.
            if (date_firstLaunch == 0)
            {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("premium_date_firstlaunch_vault", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= 15)
            {
                // 15 days is 1,296,000,000 ms, computed as a long. Example: with the first launch
                // on day 0, a 15th call on day 3 does nothing and the count keeps rising; the
                // first call on or after day 15 opens payment.
                if (System.currentTimeMillis() >= date_firstLaunch + ((long) 15 * 1000 * 60 * 60 * 24))
                {
                    editor.putLong("premium_launch_count_vault", 0);
                    editor.putLong("premium_date_firstlaunch_vault", System.currentTimeMillis());
                    openPayment(activity);
                }
            }

            // The count, the first-launch stamp or the reset are all written in one asynchronous
            // apply here. An exception before this line discards them.
            editor.apply();
        }
        catch (Exception e)
        {
            Log.e("Vault", e.toString());
        }
    }
}
