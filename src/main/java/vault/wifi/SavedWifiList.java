/*
 * Keeps an in-memory list of SSID strings in one shared instance and stores it in the default
 * shared preferences as one ';'-joined string. getInstance must run before load or save, because
 * it is the only place that assigns the context they use. load replaces the list from storage and
 * save writes it back.
 */
package vault.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;

public class SavedWifiList {
    private static SavedWifiList instance = null;
    public ArrayList<String> ssids = new ArrayList<String>();
    private boolean loaded = false;
    private static Context appContext;
    private static String logTag = "Vault";

    public SavedWifiList() {
    }

    public static SavedWifiList getInstance() {
        appContext = VaultApp.getInstance();
        if(instance == null) {
            instance = new SavedWifiList();
        }
        return instance;
    }

    /**
     * Duplicates are ignored, so each key appears at most once.
     */
    public void add(String key) {
        if(contains(key) == false) {
            ssids.add(key);
        }
    }

    public boolean contains(String key) {
        int index = ssids.indexOf(key);
        if( index >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public int size() {
        return ssids.size();
    }

    /**
     * When nothing is stored, the method returns early and keeps the current list as it is.
     */
    public void load() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String savedList = sharedPref.getString("PREF_WIFI_LIST", "");
        if(savedList.length() == 0) {
            return;
        }

        // stored as a ';'-separated list of SSIDs
        String[] strList = savedList.split(";");
        Log.d(logTag, "Wifi list: " + strList);
        ssids.clear();
        int count = strList.length;
        for(int i = 0; i < count; i++) {
            ssids.add(strList[i]);
        }
    }

    public void remove(String key) {
        ssids.remove(key);
    }

    /**
     * Each SSID is followed by ';', so [a, b] becomes "a;b;". load's split drops the trailing
     * empty piece and gets [a, b] back. apply writes the value asynchronously.
     */
    public void save() {
        String saveList = "";
        int count = ssids.size();
        for( int i = 0; i < count; i++){
            saveList += ssids.get(i);
            saveList += ";";
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PREF_WIFI_LIST", saveList);
        editor.apply();
    }
}
