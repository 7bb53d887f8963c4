/*
 * Tracks whether Wi-Fi is connected and to which SSID, and uses the lock type template to decide
 * whether access is allowed right now. One lazily built instance registers a broadcast receiver on
 * the application for network state changes. Each broadcast updates connected and ssid, and on
 * connect it asks for a cloud sync. isAllowed reads the template from AppPreferences and then
 * either answers outright, looks up the cached SSID in SavedWifiList, or checks the TimeLockStore
 * rules against the current time and weekday. Both stores must be loaded before isAllowed is
 * called, and getInstance loads them on first use.
 */
package vault.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.zenrelix.cloud.CloudBackupManager;
import com.zenrelix.cloud.CloudSyncWorker;
import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.VaultApp;

import java.io.IOException;
import java.util.Calendar;

import wizard.TimeLockRule;
import wizard.TimeLockStore;

public class WifiMonitor {

    private static WifiMonitor instance = null;

    WifiStateReceiver receiver;
    boolean receiverRegistered = false;
    public boolean connected = false;
    private String ssid;

    /**
     * ssid is null before the first connect broadcast and after a disconnect, and contains then
     * looks for a null entry.
     */
    private boolean isSsidSaved() {
        if(SavedWifiList.getInstance().contains(ssid) == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Windows are compared within one day, with both ends inclusive. For a 9:00–17:30 rule at
     * 17:30, startOk holds because 9 < 17, and endOk holds because 17 == 17 and 30 >= 30. A rule
     * whose end is before its start, such as 22:00–06:00, never matches, because no time is both
     * at or after 22:00 and at or before 06:00.
     */
    private boolean isInScheduleNow() {
        Time time = new Time();
        Calendar c = Calendar.getInstance();
        // The weekday comes from Calendar, while the hour and minute come from Time. Both read the
        // current clock.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        time.setToNow();
        // Rules are checked in stored order; the first one that covers now and allows today wins.
        int count = TimeLockStore.getInstance().rules.size();
        for(int i = 0; i < count; i++)
        {
            TimeLockRule rule = TimeLockStore.getInstance().rules.get(i);
            // the current time must lie inside the rule's start..end window
            boolean startOk = rule.hourStart < time.hour || rule.hourStart == time.hour && rule.minuteStart <= time.minute;
            if(startOk == true)
            {
                boolean endOk = rule.hourEnd > time.hour || rule.hourEnd == time.hour && rule.minuteEnd >= time.minute;
                if(endOk == true)
                {
                    // break leaves only the switch, so when this rule covers the time but not
                    // today, the loop goes on to the next rule.
                    switch(dayOfWeek)
                    {
                        case Calendar.MONDAY:
                            if(rule.monday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.TUESDAY:
                            if(rule.tuesday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.WEDNESDAY:
                            if(rule.wednesday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.THURSDAY:
                            if(rule.thursday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.FRIDAY:
                            if(rule.friday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.SATURDAY:
                            if(rule.saturday == true){
                                return true;
                            } else {
                                break;
                            }
                        case Calendar.SUNDAY:
                            if(rule.sunday == true){
                                return true;
                            } else {
                                break;
                            }
                    }
                }
            }
        }
        // This is also reached when the store has no rules.
        return false;
    }

    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // connected and ssid are written here and read by isAllowed. Both keep their last
                // values until the next broadcast.
                WifiMonitor.this.connected= networkInfo.isConnected();
                if(WifiMonitor.this.connected) {
                    try {
                        // Below Android 12 (API level S) the sync goes through CloudBackupManager.
                        // From S on, the request is passed to CloudSyncWorker.enqueueSync.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            CloudBackupManager.getInstance().requestSync();
                        } else {
                            CloudSyncWorker.enqueueSync(context, false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    ssid = wifiInfo.getSSID();
                } else {
                    ssid = null;
                }
            }
            Log.i("Vault", "WifiBroadcastReceiver::onReceive connected:" +
                    WifiMonitor.this.connected + ", hotspot:" + ssid);
        }
    }

    public static WifiMonitor getInstance() {
        if (instance == null) {
            instance = new WifiMonitor();
            // the detector may start without MainActivity (after a reboot): set up what isAllowed reads
            instance.register();
            TimeLockStore.getInstance().load();
            SavedWifiList.getInstance().load();
        }
        return instance;
    }

    /**
     * The flag makes repeated calls register only one receiver. After unregister, a new receiver
     * object is created.
     */
    public void  register() {
        if(receiverRegistered == false) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            receiver = new WifiStateReceiver();
            VaultApp.getInstance().registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if(receiverRegistered == true) {
            receiverRegistered = false;
            VaultApp.getInstance().unregisterReceiver(receiver);
        }
    }

    /**
     * Template 0 and any unknown value allow access, 3 refuses it, 2 requires the connected SSID
     * to be in the saved list, and 1 requires a rule that covers the current time and today.
     */
    public boolean isAllowed(Context context) {
        AppPreferences pref = AppPreferences.getInstance(context);
        int template = pref.getLockTypeTemplate();
        boolean result = false;
        switch(template) {
            case 0:
                result = true;
                break;
            case 3:
                result = false;
                break;
            case 2:
                result = isSsidSaved();
                break;
            case 1:
                result = isInScheduleNow();
                break;
            default:
                result = true;
        }
        return result;
    }
}
