/*
 * OkHttp interceptor that rebuilds each outgoing request with a JSON Accept header and the app's
 * package name as User-Agent, passes it down the chain, then logs the request URL with the
 * response status code.
 */
package app.reporting;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Names the sending app on every report request and logs the answer.
 */
public class ReportingInterceptor implements Interceptor {
    private final String packageName;

    public ReportingInterceptor(Context context) {
        packageName = context.getPackageName();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set under that name, so a User-Agent set by the
        // caller does not survive.
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", packageName)
                .build();
        Response response = chain.proceed(request);
        Logger.log("ReportingInterceptor", request.url() + " -> " + response.code());
        return response;
    }
}
