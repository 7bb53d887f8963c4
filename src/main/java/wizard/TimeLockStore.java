/*
 * Keeps the in-memory list of time-lock rules for the app and moves it to and from one default
 * SharedPreferences string. The shared instance is created lazily on first getInstance. Callers
 * edit the public rules list directly. load replaces its contents from the stored string, and save
 * writes the current list back. The format methods turn one rule into the day and time text shown
 * by the wizard rows and the summary.
 */
package wizard;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.ArrayList;

/**
 * Storage format is one entry per rule joined by ";", each entry being 11 comma-separated
 * integers: start hour, start minute, end hour, end minute, then Sunday through Saturday flags as
 * 1 or 0.
 */
public class TimeLockStore {
    /**
     * Lazily set by getInstance without locking.
     */
    private static TimeLockStore instance = null;
    public ArrayList<TimeLockRule> rules = new ArrayList<TimeLockRule>();
    /**
     * Must equal the number of fields save writes per entry; entries of any other length are
     * dropped by load.
     */
    private int fieldCount = 11;

    public static TimeLockStore getInstance() {
        if (instance == null) {
            instance = new TimeLockStore();
        }
        return instance;
    }

    /**
     * Joins localized day names in Sunday-to-Saturday order with ", " and returns an empty string
     * when no day is set; e.g. Sunday and Friday set gives "<sunday>, <friday>" from the string
     * resources.
     */
    public String formatDays(TimeLockRule rule) {
        String summary = "";
        if (rule.sunday) {
            summary = VaultApp.getInstance().getResources().getString(R.string.sunday);
        }

        if (rule.monday) {
            // The separator is only added once something precedes it, which is why Sunday, always
            // first, needs no check.
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.monday);
        }

        if (rule.tuesday) {
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.tuesday);
        }

        if (rule.wednesday) {
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.wednesday);
        }

        if (rule.thursday) {
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.thursday);
        }

        if (rule.friday) {
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.friday);
        }

        if (rule.saturday) {
            if (summary.length() > 0) {
                summary += ", ";
            }
            summary +=  VaultApp.getInstance().getResources().getString(R.string.saturday);
        }

        return summary;
    }

    /**
     * Each number is zero-padded to at least two digits with no range check; e.g. 8, 0, 16, 5
     * gives "08:00 - 16:05".
     */
    public String formatTimeRange(TimeLockRule rule) {
        String summary;
        summary = String.format("%02d", rule.hourStart) + ":" + String.format("%02d", rule.minuteStart);
        summary += " - ";
        summary += String.format("%02d", rule.hourEnd) + ":" + String.format("%02d", rule.minuteEnd);
        return summary;

    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the current rules list.
     */
    public String getDaysSummary(int idx) {
        TimeLockRule rule = rules.get(idx);
        return formatDays(rule);
    }

    public String getTimeRange(int idx) {
        TimeLockRule rule = rules.get(idx);
        return formatTimeRange(rule);
    }

    /**
     * Any unsaved in-memory edits are discarded because the list is cleared before parsing.
     */
    public void load() {
        VaultApp vaultApp = VaultApp.getInstance();
        String prefString = PreferenceManager.getDefaultSharedPreferences(vaultApp).
                getString("PREF_TIMELOCK_LIST", "");
        // With nothing stored the default "" splits into one empty entry, which fails the
        // field-count check, leaving the list empty.
        String[] entries = prefString.split(";");

        rules.clear();
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];

            if (entry == null) {
                continue;
            }

            String[] fields = entry.split(",");
            // Skips truncated or extra-field entries silently, so a malformed entry never stops
            // the others from loading.
            if (fields.length != fieldCount) {
                continue;
            }

            TimeLockRule rule = new TimeLockRule();

            // A non-numeric field throws NumberFormatException out of load after the list was
            // cleared, leaving only the rules parsed so far.
            rule.hourStart = Integer.parseInt(fields[0]);
            rule.minuteStart = Integer.parseInt(fields[1]);
            rule.hourEnd = Integer.parseInt(fields[2]);
            rule.minuteEnd = Integer.parseInt(fields[3]);

            // Only exactly 1 marks a day; 0, 2 or any other number reads as false.
            if (Integer.parseInt(fields[4]) == 1) {
                rule.sunday = true;
            } else {
                rule.sunday = false;
            }

            if (Integer.parseInt(fields[5]) == 1) {
                rule.monday = true;
            } else {
                rule.monday = false;
            }

            if (Integer.parseInt(fields[6]) == 1) {
                rule.tuesday = true;
            } else {
                rule.tuesday = false;
            }

            if (Integer.parseInt(fields[7]) == 1) {
                rule.wednesday = true;
            } else {
                rule.wednesday = false;
            }

            if (Integer.parseInt(fields[8]) == 1) {
                rule.thursday = true;
            } else {
                rule.thursday = false;
            }

            if (Integer.parseInt(fields[9]) == 1) {
                rule.friday = true;
            } else {
                rule.friday = false;
            }

            if (Integer.parseInt(fields[10]) == 1) {
                rule.saturday = true;
            } else {
                rule.saturday = false;
            }

            rules.add(rule);
        }
    }

    /**
     * Example: one rule 8:00 to 16:00 on every day saves as "8,0,16,0,1,1,1,1,1,1,1"; an empty
     * list saves "".
     */
    public void save() {
        String prefString = "";
        int count = rules.size();

        for (int i = 0; i < count; i++) {
            // Puts ";" before every entry except the first, so the string has no trailing
            // separator.
            if (i != 0 && i < count) {
                prefString += ";";
            }

            TimeLockRule rule = rules.get(i);

            prefString += rule.hourStart + ",";
            prefString += rule.minuteStart + ",";
            prefString += rule.hourEnd + ",";
            prefString += rule.minuteEnd + ",";

            if (rule.sunday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            if (rule.monday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            if (rule.tuesday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            if (rule.wednesday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            if (rule.thursday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            if (rule.friday) {
                prefString += "1,";
            } else {
                prefString += "0,";
            }

            // Saturday is last and gets no trailing comma, keeping exactly 11 fields per entry.
            if (rule.saturday) {
                prefString += "1";
            } else {
                prefString += "0";
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VaultApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREF_TIMELOCK_LIST", prefString);
        // apply writes asynchronously, so the stored string may lag just after this returns while
        // the in-memory list is already current.
        editor.apply();
    }
}
