/*
 * Draws a user's avatar as a circle on a canvas. When the user's JPEG exists, a cached circular
 * crop of it is drawn; otherwise a filled dark circle is drawn. A coloured outline follows in both
 * cases. Circular bitmaps are built once per user id and kept in a static map until release
 * recycles them all.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnevo.puzzlemagazine.model.PageObjectChampionElement;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class Avatar
{
    /**
     * Circular avatar bitmaps keyed by user id; an entry is rebuilt when its bitmap has been
     * recycled.
     */
    private static HashMap<String, Bitmap> _avatars = new HashMap<String, Bitmap>();

    public static void drawCircleAvatar(String user_id, Canvas canvas, float cx, float cy
            , float radius, float stroke, int color)
    {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(stroke);
        paint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        if (new File(DBUtil.getAppPath("user/" + user_id + ".jpg")).exists())
        {
            Bitmap userbmp;
            // userbmp is assigned only when the key exists, so a missing entry short-circuits
            // straight to building a new one.
            if (!_avatars.containsKey(user_id) || (userbmp = _avatars.get(user_id)).isRecycled())
            {
                Bitmap photo = BitmapFactory.decodeFile(DBUtil.getAppPath("user/" + user_id + ".jpg"));
                // A file that cannot be decoded ends the call early, so neither the avatar nor the
                // outline is drawn.
                if (photo == null)
                    return;

                // The mask is a filled circle whose diameter equals the shorter photo side, over a
                // centred square crop of the photo. For a 100x140 photo it is a 100 px circle.
                int size = Math.min(photo.getWidth(), photo.getHeight());
                Bitmap circlePhoto = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(circlePhoto);
                c.drawCircle(size / 2.f, size / 2.f, size / 2.f, paint);


                userbmp = Bitmap.createBitmap(circlePhoto.getWidth(), circlePhoto.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(userbmp);
                Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                tempPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // Negative offsets centre the photo on the square: a 100x140 photo is drawn at y =
                // -20, so its rows 20 to 119 land on the canvas.
                tempCanvas.drawBitmap(photo, (size - photo.getWidth()) / 2.f, (size - photo.getHeight()) / 2.f, null);
                // DST_IN keeps the photo's pixels only where the mask circle is opaque, which
                // leaves the corners transparent.
                tempCanvas.drawBitmap(circlePhoto, 0, 0, tempPaint);

                tempPaint.setXfermode(null);
                circlePhoto.recycle();
                photo.recycle();

                if (_avatars.containsKey(user_id))
                    _avatars.remove(user_id);

                _avatars.put(user_id, userbmp);
            }

            // The cached bitmap is scaled into the circle's bounding square, whatever its pixel
            // size.
            canvas.drawBitmap(userbmp, new Rect(0, 0, userbmp.getWidth(), userbmp.getHeight())
                    , new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);

        }
        else
        {
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Recycles every cached bitmap and empties the map, so the next draw for each user rebuilds
     * from the file.
     */
    public static void release()
    {
        Set<String> tRels = _avatars.keySet();
        for (String s : tRels)
        {
            _avatars.get(s).recycle();
        }
        _avatars.clear();
    }
}
