package com.mivorio.dev24957.app175583;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Downloads pictures off the main thread, one at a time, for the rows that queue them. The worker
 * ends once the queue stays empty; the adapter starts a new thread over it when it queues again.
 * Pictures are cached by URL behind soft references, so a cached entry may come back null.
 */
final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    static ImageLoader getInstance() {
        return INSTANCE;
    }

    final class QueuedImage {
        String url;
        ImageRequest request;
    }

    static final class BitmapCache {
        private final Map<String, SoftReference<Bitmap>> map = new HashMap<>();

        synchronized boolean contains(String url) {
            return map.containsKey(url);
        }

        synchronized Bitmap get(String url) {
            SoftReference<Bitmap> ref = map.get(url);
            return (ref != null) ? ref.get() : null;
        }

        synchronized void put(String url, Bitmap bitmap) {
            map.put(url, new SoftReference<>(bitmap));
        }
    }

    final BitmapCache cache = new BitmapCache();
    final BlockingQueue<QueuedImage> queue = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    final Runnable worker = new Runnable() {
        @Override
        public void run() {
            try {
                QueuedImage queued;
                while ((queued = queue.poll(10, TimeUnit.SECONDS)) != null) {
                    final ImageRequest request = queued.request;
                    Bitmap bitmap = cache.get(queued.url);
                    if (bitmap == null) {
                        bitmap = download(queued.url);
                        if (bitmap != null) {
                            cache.put(queued.url, bitmap);
                        }
                    }
                    final Bitmap result = bitmap;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliver(result);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // the thread ends; the next queued picture starts a new one
            }
        }
    };

    Thread thread = new Thread(worker);

    private ImageLoader() {
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // no picture: the row keeps its placeholder
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
