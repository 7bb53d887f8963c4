/*
 * Retrofit endpoint that posts a CustomReportingList as the request body to /reports, with the
 * reply typed as a JSONObject.
 */
package app.reporting;

import com.calldorado.network.db.CustomReportingList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReportingService {

    @POST("/reports")
    Call<JSONObject> sendReports(@Body CustomReportingList reports);
}
