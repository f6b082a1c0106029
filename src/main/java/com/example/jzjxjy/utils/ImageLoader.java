/*
 * Each loadAsync call starts its own thread. That thread downloads the URL with HttpURLConnection,
 * decodes the bytes into a Bitmap and posts it through the main looper to the view given at
 * construction. Failures are only logged, and the view keeps whatever image it had.
 */
package com.example.jzjxjy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image off the main thread and sets it on its view on the main thread.
 */
public class ImageLoader {
    private final ImageView imageView;

    public ImageLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    public void loadAsync(final String url) {
        // A plain thread per call, so the blocking download never runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    final Bitmap bitmap;
                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Disconnects after the stream is closed, even when reading or decoding
                        // throws.
                        connection.disconnect();
                    }
                    // decodeStream returns null for bytes it cannot decode, and nothing is posted
                    // then.
                    if (bitmap != null) {
                        // Views may only be touched on the main thread, hence the post.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Bad URLs and I/O errors end here, and the view is left unchanged.
                    Log.w("ImageLoader", "load " + url + " failed: " + e);
                }
            }
        }).start();
    }
}
