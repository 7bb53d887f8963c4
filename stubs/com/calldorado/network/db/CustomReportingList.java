// Stand-in for the Calldorado SDK's list of stored custom reports (vendor repository only); its dispatch status is kept in the app's preferences.
package com.calldorado.network.db;

import android.content.Context;

import java.util.ArrayList;

import app.reporting.CustomReport;
import app.reporting.ReportStatus;

public class CustomReportingList extends ArrayList<CustomReport> {

    public void setStatus(Context context, ReportStatus status) {
        CustomReportingUtils.prefs(context).edit().putString("status", status.name()).apply();
    }
}
