package com.garvalix.mp3.sansinternet;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts a drawable resource into an ImageView (the screens' background image).
 */
public final class ImageBinder {

    private ImageBinder() {
    }

    public static void setImage(ImageView imageView, Resources resources, int drawableRes) {
        imageView.setImageDrawable(resources.getDrawable(drawableRes));
    }
}
