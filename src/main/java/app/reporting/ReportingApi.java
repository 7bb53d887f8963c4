/*
 * Sends locally stored custom reports to a reporting server through Retrofit. A report is saved
 * first, then the whole pending list is read back, marked as in dispatch and posted in one
 * asynchronous call. On a failed call or an unsuccessful response the list goes back to available
 * and stays stored; on success it is marked dispatched and then removed from local storage. The
 * Retrofit service is built once, on first use, and shared by every caller.
 */
package app.reporting;

import android.content.Context;

import com.calldorado.network.db.CustomReportingList;
import com.calldorado.network.db.CustomReportingUtils;

import okhttp3.OkHttpClient;

import gsonconverter.GsonConverterFactory;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportingApi {

    private static final String TAG = "DAG";


    private ReportingApi() {
    }


    private static ReportingService instance = null;
    private static Retrofit apiService;

    /**
     * Double-checked locking builds the HTTP client and service only on the first call; later
     * calls return the same service whatever context they pass.
     */
    public static ReportingService getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportingApi.class) {
                if (instance == null) {
                    OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new ReportingInterceptor(context)).build();
                    // The base URL comes from the vault.server system property and falls back to
                    // the fixed default when that property is unset.
                    apiService = new Retrofit.Builder()
                            .baseUrl(System.getProperty("vault.server", "https://adreporting-api.doralytics.com"))
                            .addConverterFactory(GsonConverterFactory.createDefault())
                            .client(httpClient)
                            .build();

                    instance = apiService.create(ReportingService.class);
                }
            }
        }
        return instance;
    }


    /**
     * Exceptions from saving or sending are caught and printed, so callers never see a failure; if
     * saving throws, no send is attempted.
     */
    public static void addAndSend(Context context, CustomReport report) {
        try {
            CustomReportingUtils.addReport(context, report);
            ReportingApi.sendPendingReports(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendPendingReports(Context context) {
        CustomReportingList pendingReportList = CustomReportingUtils.getReports(context);
        // Only the success path removes reports from storage; onFail just logs, so failed reports
        // remain stored for the next send.
        ReportingApi.sendReports(context, pendingReportList, new ReportCallback() {
            @Override
            public void onSuccess(CustomReportingList sentList) {
                try {
                    CustomReportingUtils.removeReports(context, sentList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int responseCode, String message) {
                Logger.log(TAG, "onFail: response code = " + responseCode + ", message = " + message);
            }
        });
    }

    private static void sendReports(final Context context, final CustomReportingList list, final ReportCallback reportCallback) {
        // The status is set before the call goes out, and each response path below sets it again
        // to available or dispatched.
        list.setStatus(context, ReportStatus.IN_DISPATCH);
        Call<JSONObject> retro;
        retro = ReportingApi.getInstance(context).sendReports(list);

        retro.enqueue(new Callback<JSONObject>() {
            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                list.setStatus(context, ReportStatus.AVAILABLE);

                if (reportCallback != null) {
                    // Code 0 is passed because no HTTP status exists when the request never got a
                    // response.
                    reportCallback.onFail(0, "Failed to reach servers");
                }
                Logger.log(TAG, "onFailure: " + t.toString());

            }

            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                if (response.isSuccessful()) {
                    list.setStatus(context, ReportStatus.DISPATCHED);

                    if (reportCallback != null) {
                        reportCallback.onSuccess(list);
                    }
                } else {
                    list.setStatus(context, ReportStatus.AVAILABLE);
                    if (reportCallback != null) {
                        reportCallback.onFail(response.code(), response.message());
                    }
                }
            }
        });
    }

    /**
     * Simple callback for reporting success and fail
     */
    private interface ReportCallback {
        void onSuccess(CustomReportingList sentList);
        void onFail(int responseCode, String message);
    }


}
