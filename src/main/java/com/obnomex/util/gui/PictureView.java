package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows one picture from a file, scaled down to at most MAX_SIDE pixels a side.
 */
public class PictureView extends AppCompatImageView {

    public static final int MAX_SIDE = 2048;

    public PictureView(Context context) {
        super(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** fileUri: a file:// URI or a plain path; returns whether the picture could be read. */
    public boolean loadPicture(String fileUri) {
        if (fileUri == null)
            return false;
        String path = fileUri.startsWith("file:") ? Uri.parse(fileUri).getPath() : fileUri;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        setImageBitmap(bitmap);
        return bitmap != null;
    }
}
