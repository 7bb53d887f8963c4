/*
 * Shows one media item full screen. A video gets a still frame and a play button, while an image
 * is loaded from its file with Glide. Image loading falls back in steps: a Glide load without the
 * disk cache, then one using the DATA cache, then a decode through the app's AsyncLoader sized to
 * the display. That last step returns its bitmap through a Handler, which updates the views on the
 * handler's thread. The item arrives through the "media_item" argument set by newInstance and is
 * shown once onCreateView has found the views.
 */
package com.zenrelix.photodesk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import app.util2.DebugFlags;
import cache.BitmapMemoryCache;
import io.AsyncLoader;
import app.thumbs.LoadCallback;
import io.LoadRequest;
import app.thumbs.ResultFuture;
import io.MediaLoaderUtils;
import storage.StoragePaths;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.zenrelix.photodesk.data.ImageItem;
import com.zenrelix.photodesk.data.MediaItem;
import com.zenrelix.photodesk.data.VideoItem;
import com.zenrelix.photodesk.view.ViewTouchImage;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.io.File;

public class ImageViewFragment extends Fragment {
    /**
     * Filled in by onCreateView from the default display, and its width and height set the size of
     * the bitmap decoded in decodeThumbnail. The values stay zero when no activity is attached.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    private ViewTouchImage imageView;
    private ProgressBar progressBar;
    private ImageView playButton;
    private ImageView aniPlayView;
    private TextView messageView;
    private AsyncLoader loader;
    /**
     * Holds the single outstanding AsyncLoader request. It is cancelled and replaced when a new
     * decode starts, and cancelled in onDestroy.
     */
    private ResultFuture<Bitmap> loadTask;

    public static Fragment newInstance(MediaItem mediaItem) {
        Fragment fragment = new ImageViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("media_item", mediaItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.image_view_fragment, null);
        Activity activity = getActivity();

        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        loader = ((VaultApp) getActivity().getApplication()).getAsyncLoader();

        messageView = (TextView) layout.findViewById(R.id.tvMessage);
        imageView = (ViewTouchImage) layout.findViewById(R.id.ivImage);
        playButton = (ImageView) layout.findViewById(R.id.iVPlay);
        aniPlayView = (ImageView) layout.findViewById(R.id.iVAniPlay);
        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        Bundle args = getArguments();
        if (args != null) {
            MediaItem mediaItem = args.getParcelable("media_item");
            if (mediaItem != null) {
                showMedia(mediaItem);
            }
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    if (imageView != null) {
                        Bitmap result = (Bitmap) msg.obj;
                        if (result != null) {
                            imageView.setImageBitmap(result);
                        } else {
                            messageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs for every message, whether or not a bitmap arrived, and so ends the spinner
                // shown by showMedia.
                progressBar.setVisibility(View.GONE);

            } catch (Throwable e) {
                CrashLogger.recordException(e);
            }
        }
    };

    private void decodeThumbnail(MediaItem mediaItem) {
        try {
            // Cancelling first keeps at most one decode per fragment, and the new future then
            // replaces loadTask.
            if (loadTask != null) {
                loadTask.cancel();
            }

            // Asks for a bitmap sized to the screen, for example 1080 by 2340 on such a display,
            // using the metrics from onCreateView.
            loadTask = loader.load(new LoadRequest(mediaItem, metrics.widthPixels, metrics.heightPixels), new LoadCallback<Bitmap>() {
                @Override
                public void onComplete(ResultFuture<Bitmap> task) {
                    try {
                        Bitmap resultBitmap = task.get();
                        // A cancelled task still posts a message: its bitmap if one came back,
                        // otherwise an empty message. The empty message has what 0 and a null obj,
                        // so it shows the message view.
                        if (task.isCancelled()) {
                            if(resultBitmap != null) {
                                handler.sendMessage(handler.obtainMessage(0, resultBitmap));
                            }
                            else {
                                handler.sendMessage(handler.obtainMessage());
                            }
                            return;
                        }

                        handler.sendMessage(handler.obtainMessage(0, resultBitmap));
                    } catch (Throwable e) {
                        CrashLogger.recordException(e);
                    }
                }
            });
        } catch (Throwable e) {
            CrashLogger.recordException(e);
        }

    }

    /**
     * Fails in a chain: NONE retries once with DATA, and a failure with any other strategy falls
     * back to decodeThumbnail. The chain stops when the fragment is detached or its activity is
     * finishing.
     */
    private void loadImageGlide(final MediaItem mediaItem, File file, DiskCacheStrategy diskCacheStrategy) {
        final Activity activity = getActivity();
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return;
        }

        // dontTransform stops Glide from scaling or cropping the image to fit the view, and the
        // strategy decides whether the source data is cached on disk.
        RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(diskCacheStrategy).dontTransform();

        Glide.with(this)
                .load(file)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only a successful load hides the spinner here; on the decodeThumbnail
                        // path the handler hides it.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The retry is posted to the main looper, so the DATA request starts after
                        // this failure callback returns rather than from inside it.
                        if (diskCacheStrategy == DiskCacheStrategy.NONE) {
                            if(DebugFlags.traceEnabled) Log.d("ImageViewFragment", "loadImageGlide: onLoadFailed - DiskCacheStrategy.NONE fail");
                            // Retry once with the other disk cache strategy
                            new Handler(Looper.getMainLooper()).post(() -> {
                                reloadFromCache(mediaItem, file);
                            });
                        } else {
                            if(DebugFlags.traceEnabled) Log.d("ImageViewFragment", "loadImageGlide: onLoadFailed - DiskCacheStrategy.DATA fail");

                            decodeThumbnail(mediaItem);
                        }
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        return false;
                    }

                    private void reloadFromCache(MediaItem mediaItem, File file) {
                        loadImageGlide(mediaItem, file, DiskCacheStrategy.DATA);
                    }
                })
                .into(imageView);
    }

    private void showVideoThumbnail(final VideoItem videoItem) {
        Bitmap bitmap = BitmapMemoryCache.getInstance().getBitmap(videoItem.getCacheKey());

        if (bitmap == null) {
            bitmap = MediaLoaderUtils.createVideoThumbnail(videoItem.getPath());
        }
        imageView.setImageBitmap(bitmap);
        imageView.setVideoFlag(true);
        progressBar.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoragePaths.playVideo(getActivity(), videoItem.getPath());
            }
        });
    }

    public void showMedia(MediaItem mediaItem) {
        messageView.setVisibility(View.GONE);
        // The hosting activity must be an ImageViewActivity, or this cast throws.
        imageView.setOnClickListener((ImageViewActivity) getActivity());

        // Media type 1 is handled as a video and cast to VideoItem. Every other type is cast to
        // ImageItem below, so an item of another type that is not an ImageItem throws
        // ClassCastException.
        if (mediaItem.getMediaType() == 1) {
            showVideoThumbnail((VideoItem) mediaItem);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            try {
                // Glide loads asynchronously, so this returns before the image arrives, and the
                // spinner stays up until a result or a fallback ends it.
                loadImageGlide(mediaItem, new File(mediaItem.getPath()), DiskCacheStrategy.NONE);
            } catch (Exception e) {
                e.printStackTrace();
                CrashLogger.recordException(e);
            }

            ImageItem imageItem = (ImageItem) mediaItem;

            // Animated images keep the play overlay visible and get the video flag, while all
            // other images hide the overlay.
            if (imageItem.isAnimated()) {
                imageView.setVideoFlag(true);
                aniPlayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                aniPlayView.setVisibility(View.GONE);
            }
        }
    }
}
