/*
 * Lets the image loader open an app's resource image from a "package,resourceId" code by turning
 * the code into an android.resource URI and reading it through the content resolver.
 */
package vault.wifi;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens resource streams from codes in the form "package,resourceId"
 */
public class WifiIconFetcher extends BaseImageDownloader {

    Context context;
    public WifiIconFetcher(Context context) {
        super(context);
        this.context = context;
    }
    @Override
    protected InputStream getStreamFromOtherSource(String code, Object tag) throws IOException
    {
        // A code without a comma, or with a non-numeric id, throws before any stream is opened.
        String[] values = code.split(",");
        String packageName = values[0];
        int resId = Integer.parseInt(values[1]);
        String path = "/" + resId;
        Uri imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + packageName + path);
        return context.getContentResolver().openInputStream(imageUri);
    }
}
