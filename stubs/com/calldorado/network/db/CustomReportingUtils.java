// Stand-in for the Calldorado SDK's custom-report store (vendor repository only): the reports are kept as JSON in the app's preferences.
package com.calldorado.network.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.reporting.CustomReport;

public class CustomReportingUtils {
    private static final Gson GSON = new Gson();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("custom_reporting", Context.MODE_PRIVATE);
    }

    public static void addReport(Context context, CustomReport report) {
        CustomReportingList reports = getReports(context);
        reports.add(report);
        save(context, reports);
    }

    public static CustomReportingList getReports(Context context) {
        CustomReportingList reports = GSON.fromJson(prefs(context).getString("reports", "[]"),
                CustomReportingList.class);
        return reports != null ? reports : new CustomReportingList();
    }

    /** Reports are only ever appended, so the sent ones are the first of the stored list. */
    public static void removeReports(Context context, CustomReportingList sent) {
        CustomReportingList reports = getReports(context);
        reports.subList(0, Math.min(sent.size(), reports.size())).clear();
        save(context, reports);
    }

    private static void save(Context context, CustomReportingList reports) {
        prefs(context).edit().putString("reports", GSON.toJson(reports)).apply();
    }
}
