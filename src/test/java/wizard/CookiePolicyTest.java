/*
 * Checks CookiePolicy.isEuUser through Robolectric's shadow TelephonyManager: each test starts as
 * a GSM phone with US SIM and network and a New York time zone, then changes one source at a time.
 * The JVM default time zone is global, so tearDown restores the one saved when the test object was
 * made.
 */
package wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.TimeZone;

/** CookiePolicy.isEuUser, which decides whether the drawer offers the ad settings. */
@RunWith(RobolectricTestRunner.class)
public class CookiePolicyTest {
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ShadowTelephonyManager phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("us");
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void simNetworkOrEuropeanTimeZoneMakeAnEuUser() {
        assertFalse(CookiePolicy.isEuUser(app));
        // An upper-case code is expected to match too.
        phone.setSimCountryIso("DE");
        assertTrue(CookiePolicy.isEuUser(app));
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("fr");
        assertTrue(CookiePolicy.isEuUser(app));
        phone.setNetworkCountryIso("us");
        // SIM and network are US again, so only the time zone can decide.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Lisbon"));
        assertTrue(CookiePolicy.isEuUser(app));
    }

    @Test
    public void cdmaNetworkCountryIsNotReadAndAShortTimeZoneCountsAsUnknown() {
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        phone.setNetworkCountryIso("fr");
        // On CDMA the French network country is expected to be ignored.
        assertFalse(CookiePolicy.isEuUser(app));
        // A short zone ID such as UTC is expected to count as unknown, and unknown to count as an
        // EU user.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertTrue(CookiePolicy.isEuUser(app));
    }
}
