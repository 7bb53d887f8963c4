/*
 * Glide request options for thumbnails that keep the subclass type through chained calls.
 */
package request;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options for thumbnails.
 */
public class ThumbRequestOptions extends RequestOptions {

    /**
     * Centre-cropped, RGB_565, no fade.
     */
    public ThumbRequestOptions withDefaults() {
        // The casts rely on Glide's option methods returning this same object, so the result is
        // still a ThumbRequestOptions.
        return (ThumbRequestOptions) centerCrop().format(DecodeFormat.PREFER_RGB_565).dontAnimate();
    }

    @Override
    public ThumbRequestOptions override(int width, int height) {
        return (ThumbRequestOptions) super.override(width, height);
    }
}
