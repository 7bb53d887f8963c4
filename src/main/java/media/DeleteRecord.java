package media;

import android.net.Uri;

/**
 * An original file handed to the system delete request, kept to check the result.
 */
public class DeleteRecord {
    private final String path;
    private final Uri uri;

    public DeleteRecord(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }
}
