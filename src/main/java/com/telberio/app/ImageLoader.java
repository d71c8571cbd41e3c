package com.telberio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Downloads channel logos off the UI thread and sets them on their views.
 */
public final class ImageLoader {
    private ImageLoader() {}

    /**
     * An empty URL, a failed download or an image that does not decode leaves the view's
     * placeholder as it is.
     */
    public static void load(String url, ImageView view) {
        if (url == null || url.isEmpty()) return;
        new Thread(() -> {
            try {
                byte[] data = ApiClient.download(url);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) view.post(() -> view.setImageBitmap(bitmap));
            } catch (IOException ignored) {
                // Keeps the placeholder.
            }
        }, "logo").start();
    }
}
