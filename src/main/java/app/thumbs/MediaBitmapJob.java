/*
 * Job that hands bitmap loading to the media item's own job for a position, or yields null when no
 * item is set.
 */
package app.thumbs;

import android.graphics.Bitmap;

import com.zenrelix.photodeskimport.data.MediaItem;

public class MediaBitmapJob implements JobExecutor.Job<Bitmap> {
    MediaItem item;
    int position;

    public MediaBitmapJob(int position, MediaItem item) {
        this.item = item;
        this.position = position;
    }

    @Override
    public Bitmap run(JobExecutor.JobContext jc) {
        if ( item == null) {
            return null;
        }
        // Passing the caller's context lets cancellation reach the inner job.
        JobExecutor.Job<Bitmap> job = item.requestImage(position);
        return job.run(jc);
    }

}
