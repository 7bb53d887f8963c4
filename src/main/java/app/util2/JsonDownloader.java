package app.util2;

import android.util.Log;

import com.zenrelix.vault.CrashLogger;

import db.b0_2;
import db.d0_2;
import db.f0_2;
import db.g0_2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * DownloadResult is a non-static inner class, so results can only be created through a
 * JsonDownloader instance.
 */
public class JsonDownloader
{
    public class DownloadResult
    {
        public int statusCode;
        public String body;
    }

    public DownloadResult download(String urlString)
    {
        DownloadResult downloadResult = new DownloadResult();
        // Starts as 500 so any failure before the switch reports 500.
        downloadResult.statusCode = 500;

        b0_2 httpClient = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        try
        {
            URL url = new URL(urlString);

            httpClient = new b0_2.a_2()
                    .d(30, TimeUnit.SECONDS)
                    .N(30, TimeUnit.SECONDS)
                    .I(30, TimeUnit.SECONDS)
                    .b();

            f0_2 response = httpClient.a(
                    new d0_2.a_2().r(url).a())
                    .execute();

            // Only 200 and 204 are passed through; every other value, including the listed 2xx
            // ones, becomes 500.
            switch (response.k())
            {
                case 200:
                    try
                    {
                        g0_2 body = response.d();

                        // With no body the result is still 200 and body stays null.
                        if (body != null)
                        {
                            inputStream = body.d();
                            bufferedInputStream = new BufferedInputStream(inputStream);
                            // No charset is given, so the platform default is used.
                            bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));

                            StringBuilder sb = new StringBuilder();
                            String line;
                            // readLine drops line breaks, so lines are joined without them, e.g.
                            // "{", "\"a\":1", "}" become {"a":1}.
                            while ((line = bufferedReader.readLine()) != null)
                            {
                                sb.append(line);
                            }
                            downloadResult.body = sb.toString();
                        }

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
                        // A close failure escapes to the outer catch, which resets an already read
                        // 200 to 500.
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
                case 203:
                case 202:
                case 201:
                case 206:
                default:
                    downloadResult.statusCode = 500;
            }
        }
        catch (Exception e)
        {
            Log.i("", "Json Downloader, System Error" + e);
            downloadResult.statusCode = 500;
            // Skipped when the failure happened before the client object was built.
            if (httpClient != null)
            {
                httpClient.l().a();
            }
        }

        return downloadResult;
    }

}
