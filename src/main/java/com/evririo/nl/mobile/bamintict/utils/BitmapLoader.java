package com.evririo.nl.mobile.bamintict.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Fast singleton bitmap loading helper that uses a thread for loading and a thread for setting.
 * This class will set your view to 'gone' if the image isn't found.
 */
public class BitmapLoader {
    private final HandlerThread backgroundThread;
    private final Handler bgHandler;
    private final Handler uiHandler;
    /**
     * Latest path requested per view. It is read and written only on the main thread, so it needs
     * no locking.
     */
    private final Map<ImageView, String> map;
    private static final BitmapLoader instance;

    static {
        instance = new BitmapLoader();
    }

    public static BitmapLoader getInstance() {
        return instance;
    }

    private BitmapLoader() {
        // A single background thread, so loads run one at a time in the order they were requested.
        backgroundThread = new HandlerThread("ImageLoader-1");
        backgroundThread.start();
        bgHandler = new Handler(backgroundThread.getLooper());
        uiHandler = new Handler(Looper.getMainLooper());
        map = new HashMap<ImageView, String>();
    }

    /**
     * Sets the view's image.
     */
    public void setImageBitmap(ImageView view, String path) {
        setImageBitmap(view, path, true);
    }

    /**
     * Sets the view's image. If setGoneIfEmpty is set You should set the view to gone in your layout.
     *
     * Then the view will be placed to gone if the image does not exist on the path.
     * This is useful when you have a generic view and do NOT want the background to be loaded for this use.
     */
    public void setImageBitmap(final ImageView view, final String path, final boolean setGoneIfEmpty) {
        // Posting to the main thread keeps every map access on that thread, even when this is
        // called from another thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final String fullpath = getAbsolutePath(view.getContext(), path);
                // register in view required path for loading image
                map.put(view, fullpath);
                // break process to load the bitmap
                bgHandler.post(new BitmapLoadRunnable(new BitmapRequest(view, fullpath, setGoneIfEmpty)));
            }
        });
    }

    /**
     * Relative paths resolve against the app's internal files directory, e.g. "img/a.png" becomes
     * filesDir/img/a.png.
     */
    public String getAbsolutePath(Context context, String input) {
        File file = new File(input);
        if (!file.isAbsolute()) {

            return (new File(context.getFilesDir(), input).getAbsolutePath());
        }

        return input;
    }

    class BitmapSetRunnable implements Runnable {
        final BitmapRequest request;

        public BitmapSetRunnable(BitmapRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A newer request for the same view has replaced the path, so a stale bitmap is
            // dropped and an older image never overwrites a newer one.
            String value = map.get(request.view);
            // if view is still the same in required path
            if (request.path.equals(value)) {
                map.remove(request.view);
                request.view.setImageBitmap(request.bitmap);
                // if no bitmap is available
                if(request.bitmap == null && request.setGoneIfEmpty)
                    request.view.setVisibility(View.GONE);
            }
        }
    }

    class BitmapLoadRunnable implements Runnable {
        final BitmapRequest request;

        public BitmapLoadRunnable(BitmapRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // A view not yet laid out reports 0 here; the screen's size is asked for instead, as
            // a 0 request would shrink the image to a pixel or two.
            int width = request.view.getWidth();
            int height = request.view.getHeight();
            if (width == 0 || height == 0) {
                width = request.view.getResources().getDisplayMetrics().widthPixels;
                height = request.view.getResources().getDisplayMetrics().heightPixels;
            }
            request.bitmap = BitmapScaler.sampledBitmap(request.path, width, height);
            uiHandler.post(new BitmapSetRunnable(request));
        }
    }

    /**
     * Simple bean class
     */
    class BitmapRequest {
        final ImageView view;
        final String path;
        /**
         * Written on the background thread and read only after the post to the main thread.
         */
        Bitmap bitmap;
        final boolean setGoneIfEmpty;

        public BitmapRequest(ImageView view, String path, boolean setGoneIfEmpty) {
            this.view = view;
            this.path = path;
            this.setGoneIfEmpty = setGoneIfEmpty;
        }
    }
}
