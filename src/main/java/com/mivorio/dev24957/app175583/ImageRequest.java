package com.mivorio.dev24957.app175583;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A row's wish for the picture at url. The view is held weakly, and the picture is set only while
 * the view's tag still names this url (a recycled row asks for another one).
 */
final class ImageRequest {

    private final WeakReference<ImageView> viewRef;
    final String url;

    ImageRequest(ImageView view, String url) {
        viewRef = new WeakReference<>(view);
        this.url = url;
    }

    /**
     * Runs on the main thread.
     */
    void deliver(Bitmap bitmap) {
        ImageView view = viewRef.get();
        if ((view != null) && (bitmap != null) && url.equals(view.getTag())) {
            view.setImageBitmap(bitmap);
            view.setTag(null);
        }
    }
}
