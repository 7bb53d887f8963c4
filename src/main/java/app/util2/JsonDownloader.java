/*
 * Fetches a URL with a blocking OkHttp call and returns the status and text body. Only 200 and 204
 * are reported as themselves. Every other status, and any thrown exception, becomes 500. A new
 * client with 30-second connect, read and write timeouts is built on each call.
 */
package app.util2;

import android.util.Log;

import com.zenrelix.vault.CrashLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class JsonDownloader
{
    /**
     * This is an inner, non-static class, so instances need a JsonDownloader instance. body stays
     * null unless a 200 response carried one.
     */
    public class DownloadResult
    {
        public int statusCode;
        public String body;
    }

    public DownloadResult download(String urlString)
    {
        DownloadResult downloadResult = new DownloadResult();
        // Starts at 500 so any path that leaves early reports failure.
        downloadResult.statusCode = 500;

        OkHttpClient httpClient = null;
        // These are declared outside the try so the finally block below can close whatever was
        // opened.
        BufferedInputStream bufferedInputStream = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        try
        {
            URL url = new URL(urlString);

            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            // execute() blocks the calling thread until a response arrives or a timeout fires.
            Response response = httpClient.newCall(
                    new Request.Builder().url(url).build())
                    .execute();

            switch (response.code())
            {
                case 200:
                    try
                    {
                        ResponseBody body = response.body();

                        if (body != null)
                        {
                            inputStream = body.byteStream();
                            bufferedInputStream = new BufferedInputStream(inputStream);
                            bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                            StringBuilder sb = new StringBuilder();
                            String line;
                            // readLine strips line terminators and none are re-added, so a body of
                            // "{", newline, "}" is stored as "{}".
                            while ((line = bufferedReader.readLine()) != null)
                            {
                                sb.append(line);
                            }
                            downloadResult.body = sb.toString();
                        }

                        // This is set even when the body is null, giving 200 with a null body.
                        downloadResult.statusCode = 200;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        CrashLogger.recordException(e);
                        downloadResult.statusCode = 500;
                    }
                    finally
                    {
                        // A close call can throw IOException, which leaves this finally block and
                        // is turned into 500 by the outer handler.
                        if ( bufferedReader != null)
                        {
                            bufferedReader.close();
                        }
                        if ( bufferedInputStream != null)
                        {
                            bufferedInputStream.close();
                        }
                        if ( inputStream!= null)
                        {
                            inputStream.close();
                        }
                    }
                    break;
                case 204:
                    downloadResult.statusCode = 204;
                    break;
                // These 2xx codes fall through to default and are reported as 500.
                case 203:
                case 202:
                case 201:
                case 206:
                default:
                    downloadResult.statusCode = 500;
            }
            // The 200 branch has closed the body already; the other answers are closed here.
            response.close();
        }
        catch (Exception e)
        {
            Log.i("", "Json Downloader, System Error" + e);
            downloadResult.statusCode = 500;
            // On any failure the client's idle pooled connections are evicted. httpClient is still
            // null only if URL parsing or client construction threw.
            if (httpClient != null)
            {
                httpClient.connectionPool().evictAll();
            }
        }

        return downloadResult;
    }

}
