// Stand-in for Google Play services' com.google.android.gms.common.images.ImageManager, which
// loads player icons. The local Play Games service has no icons, so a load never calls back.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public final class ImageManager
{
    public interface OnImageLoadedListener
    {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private ImageManager()
    {
    }

    public static ImageManager create(Context context)
    {
        return new ImageManager();
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri)
    {
    }
}
