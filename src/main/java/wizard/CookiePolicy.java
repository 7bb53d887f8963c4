/*
 * Decides whether the device user should be treated as being in a listed European region and opens
 * the privacy policy page. isEuUser tries three sources in order and returns true at the first
 * match: the SIM country, the network country, and the default time-zone ID. The lookupFailed flag
 * gathers failures across the three steps. When it is still set at the end, the method answers
 * true rather than false, so an undetermined country is handled like a listed one.
 */
package wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class CookiePolicy {
    /**
     * Only the final fallthrough returns false; every match and the undetermined case return true.
     */
    public static boolean isEuUser(Context ctx) {
        // Stays set when the country could not be determined reliably
        boolean lookupFailed = true;
        // Codes are two-letter and compared case-insensitively, so list order only affects how
        // soon a match is found.
        List<String> euCodes = new ArrayList<>();
        euCodes.add("AT");
        euCodes.add("BE");
        euCodes.add("BG");
        euCodes.add("HR");
        euCodes.add("CY");
        euCodes.add("CZ");
        euCodes.add("DK");
        euCodes.add("EE");
        euCodes.add("FI");
        euCodes.add("FR");
        euCodes.add("GF");
        euCodes.add("PF");
        euCodes.add("TF");
        euCodes.add("DE");
        euCodes.add("GR");
        euCodes.add("HU");
        euCodes.add("IE");
        euCodes.add("IT");
        euCodes.add("LV");
        euCodes.add("LT");
        euCodes.add("LU");
        euCodes.add("MT");
        euCodes.add("NL");
        euCodes.add("PL");
        euCodes.add("PT");
        euCodes.add("RO");
        euCodes.add("SK");
        euCodes.add("SI");
        euCodes.add("ES");
        euCodes.add("SE");
        euCodes.add("GB");
        euCodes.add("EL");
        euCodes.add("UK");
        euCodes.add("RS");

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();
            // A null or non-two-letter value, such as an empty string without a SIM, skips the
            // match loop but still counts as a completed lookup.
            if (countryCodeValue != null && countryCodeValue.length() == 2) {
                String cw = countryCodeValue.toUpperCase();

                int i;
                for (i = 0; i < euCodes.size(); ++i) {
                    if (euCodes.get(i).equalsIgnoreCase(cw)) {
                        Log.v("CookiePolicy", "is EU User (sim)");
                        return true;
                    }
                }
            }
            // Reached only when the SIM step threw nothing, so just this line clears the flag set
            // at its declaration.
            lookupFailed = false;
        } catch (Exception ex) {
            // lookupFailed stays set
        }

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is not read for CDMA phones.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String countryCodeValue = tm.getNetworkCountryIso();
                if (countryCodeValue != null && countryCodeValue.length() == 2) {
                    String cw = countryCodeValue.toUpperCase();

                    int i;
                    for (i = 0; i < euCodes.size(); ++i) {
                        if (euCodes.get(i).equalsIgnoreCase(cw)) {
                            Log.v("CookiePolicy", "is EU User (net)");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception here sets the flag again, even if the SIM lookup had cleared it.
            lookupFailed = true;
        }

        try {
            String timeZone = TimeZone.getDefault().getID();
            timeZone = timeZone.toLowerCase();
            // IDs shorter than 10 characters count as undetermined. For example "UTC" (3) sets the
            // flag, which leads to a true result. "Europe/Berlin" lowercases to contain "euro" and
            // returns true. "America/New_York" (16 characters, no "euro") leaves the flag as it
            // was.
            if (timeZone.length() >= 10) {
                if (timeZone.contains("euro")) {
                    Log.v("CookiePolicy", "is EU User (time)");
                    return true;
                }
            } else {
                lookupFailed = true;
            }
        } catch (Exception ex1) {
            lookupFailed = true;
        }

        // Example: SIM and network lookups succeed with non-listed codes and the zone is
        // "Asia/Tokyo", so the flag stays cleared and the method returns false.
        if (lookupFailed) {
            Log.v("CookiePolicy", "is EU User (err)");
            return true;
        }

        return false;
    }

    /**
     * Any failure to start a viewer, such as no app handling the VIEW intent, is logged and
     * swallowed, so the caller gets no signal.
     */
    public static void openPrivacyPolicy(Activity activity) {
        String privacyUrl = "http://www.vault-vendor.example/privacypolicy_vault.html";

        try {

            Intent browserGet = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
            activity.startActivity(browserGet);
        } catch (Exception ex) {
            Log.e("CookiePolicy", "Browser open failed", ex);
        }
    }
}
