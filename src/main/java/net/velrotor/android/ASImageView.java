/*
 * Shows a remote image by looking in a shared in-memory map first, then in a file under the
 * context's cache directory, and downloading it only when both miss. loadImage records the URL and
 * starts a LoadImageTask on the thread pool. That task either hands a cached Drawable to
 * onPostExecute, or posts a request to the shared RequestManager on the main thread and returns
 * null. The download callback writes the bytes to disk through CacheManager and then decodes that
 * file into the view. The memory map and the RequestManager are static, so every instance shares
 * them.
 */
package net.velrotor.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.velrotor.java.StringUtil;

public class ASImageView extends AppCompatImageView {
    /**
     * Static, so downloads started by every view share one queue and one in-flight limit.
     */
    private static final RequestManager requestManagerForThumbnail = new RequestManager();
    /**
     * Keyed by the exact URL string; entries are added only when a disk-cache file is decoded, not
     * after a download.
     */
    public static final Map<String, Drawable> imageCacheMap = Collections.synchronizedMap(new HashMap<String, Drawable>());

    public ASImageView(Context context) {
        super(context);
    }

    public ASImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ASImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnImageLoadedListener onImageLoadedListener;
    private String imageUrlString;
    /**
     * Passed to the request as its content size; the one-argument loadImage leaves it unchanged,
     * so it keeps the value from an earlier call (0 initially).
     */
    private int imageFileSize;
    private Drawable placeholderImage;

    public interface OnImageLoadedListener {
        void onImageLoaded(ASImageView imageView);
    }

    public void loadImage(String urlString) {
        imageUrlString = urlString;
        loadImage();
    }

    public void loadImage(String urlString, int contentSize) {
        imageUrlString = urlString;
        imageFileSize = contentSize;
        loadImage();
    }

    /**
     * Skips the load when StringUtil reports the URL as empty; otherwise each call starts a new
     * task, and earlier tasks for this view keep running.
     */
    private void loadImage() {
        if (StringUtil.isNotEmpty(imageUrlString)) {
            new LoadImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrlString, getContext());
        }
    }

    private class LoadImageTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the background lookup, so the previous image is
            // replaced while the new one loads.
            setImageDrawable(placeholderImage);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            final String urlString = (String) params[0];
            final Context context   = (Context) params[1];

            // First level: the in-memory map, checked without touching the disk.
            Drawable image = imageCacheMap.get(urlString);
            if (image != null) {
                return image;
            }

            if (image == null) {
                // Second level: the file named by the URL-encoded URL in the cache directory;
                // createFromPath returns null when that file is missing or can't be decoded, which
                // falls through to the download.
                final String cacheIdentifier = CacheManager.getCacheIdentifier(urlString);
                final String cachePath = context.getCacheDir().getAbsolutePath();
                String cacheFilePath = CacheManager.getCacheFilePath(cachePath, cacheIdentifier);
                Drawable cacheImage = Drawable.createFromPath(cacheFilePath);
                if (cacheImage != null) {
                    imageCacheMap.put(urlString, cacheImage);
                    return cacheImage;
                }
            }

            final RequestManager.RequestInfo requestInfo = new RequestManager.RequestInfo();
            requestInfo.urlString = urlString;
            requestInfo.contentSize = imageFileSize;
            requestInfo.listener = new RequestManager.RequestManagerListener() {
                @Override
                public void onRequestStart(RequestManager manager, RequestManager.RequestInfo info) {
                }

                @Override
                public void onDataReceived(RequestManager manager, RequestManager.RequestInfo info) {
                }

                @Override
                public void onRequestComplete(RequestManager manager, RequestManager.RequestInfo info, byte[] bytes) {
                    // ignore responses for a URL other than the one the view was last given
                    if (StringUtil.equals(info.urlString, imageUrlString) == false) {
                        return;
                    }

                    // Writes the bytes to disk first and then decodes the written file, so the
                    // view shows the same data that later disk lookups will find; this drawable is
                    // not put in the memory map.
                    final String cacheIdentifier = CacheManager.getCacheIdentifier(info.urlString);
                    CacheManager.getInstance().cacheData(getContext().getCacheDir().getAbsolutePath(), cacheIdentifier, bytes);

                    String filePath = CacheManager.getCacheFilePath(getContext().getCacheDir().getAbsolutePath(), cacheIdentifier);
                    final Drawable drawable = Drawable.createFromPath(filePath);
                    setImageDrawable(drawable);
                }
            };
            // RequestManager's lists are used on the main thread only, so the request is made
            // there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    requestManagerForThumbnail.request(requestInfo);
                }
            });

            // Null tells onPostExecute that the image will arrive through the request listener
            // instead.
            return null;
        }

        @Override
        protected void onPostExecute(Object cacheImage) {
            super.onPostExecute(cacheImage);

            // A null result means a download was started; the listener below is only called for
            // memory or disk hits.
            if (cacheImage == null) return;

            final Drawable drawable = (Drawable)cacheImage;
            setImageDrawable(drawable);

            if (onImageLoadedListener != null) {
                onImageLoadedListener.onImageLoaded(ASImageView.this);
            }
        }
    }
}
