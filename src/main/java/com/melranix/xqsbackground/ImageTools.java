/*
 * Reads an image file at a path and returns it resized to an exact width and height, or null when
 * no file is there.
 */
package com.melranix.xqsbackground;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads the background image that the settings app stores.
 */
public class ImageTools {
    /**
     * The image at path, scaled to exactly width × height, or null when there is no file there.
     * A size of 0 throws IllegalArgumentException.
     */
    public static Bitmap getScaledBitmap(String path, int width, int height) {
        // A directory or a missing path returns before any decoding.
        if(!new File(path).isFile())
            return null;
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, true);
    }
}
