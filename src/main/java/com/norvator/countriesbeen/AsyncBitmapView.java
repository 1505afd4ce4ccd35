package com.norvator.countriesbeen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows the map image of a region. The image is drawn by MapImageCreator on a worker thread, as
 * the drawing blocks until the countries are loaded and takes a while.
 */
public class AsyncBitmapView extends AppCompatImageView {
    static final String TAG = "PB-AsyncBitmapView";

    /**
     * One thread for all views, so images are drawn one after the other.
     */
    private static final ExecutorService renderer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private volatile int lastRequest = 0;
    private boolean ready = false;

    public AsyncBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True once an image is shown.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Draws the image of a country index, -1 for the whole world. Every call draws anew, as the
     * colours follow the user's marks. A request not yet started when a newer one comes is
     * dropped, and only the newest result is shown.
     */
    public void setImage(final int index) {
        final int request = ++lastRequest;
        final Context appContext = getContext().getApplicationContext();
        renderer.execute(new Runnable() {
            @Override
            public void run() {
                if (request != lastRequest) {
                    return;
                }
                // A creator of its own: PlacesBeenApp.getMapImage shares one with the main thread.
                MapImageCreator creator = new MapImageCreator(appContext, true, false);
                final Bitmap bitmap;
                try {
                    bitmap = creator.createMap(index);
                } finally {
                    creator.release();
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (request == lastRequest) {
                            setImageBitmap(bitmap);
                            ready = true;
                        }
                    }
                });
            }
        });
    }
}
