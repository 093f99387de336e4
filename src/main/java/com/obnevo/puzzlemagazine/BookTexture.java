/*
 * Renders one shop book tile into a bitmap for an asynchronously loaded texture. The tile holds
 * the cover, an archive or new label, the title and author, the price of purchased books and a
 * settings icon for some ids. create loads the cover from a file, downloading it when missing or
 * unreadable, or from a resource. It then stores crop rectangles on the book and drops the book
 * reference. Label bitmaps and the text paint are static and shared by every instance.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.crosswordshop.R;

import java.io.File;

public class BookTexture extends AngleTexture
{
    ShopView.Book _book;
    static Bitmap bmpSetting, bmpArch, bmpNew;
    /**
     * w and h are the tile size truncated to whole pixels; ch is the cover height, 84% of bh, and
     * the text rows sit below it.
     */
    private float w, h, ch, bw, bh;
    private static Paint textPaint;
    float scale;
    private static final int space = 2;

    static int blue = Color.argb(255, 0, 168, 255);
    static int green = Color.argb(255, 0, 255, 168);


    public BookTexture(AngleTextureEngine engine, ShopView.Book book, float bw, float bh, float scale)
    {
        super(engine);
        isAsync = true;
        _book = book;
        this.scale = scale;
        this.bw = bw;
        this.bh = bh;
        w = (int)bw;
        h = (int)bh;
        ch = bh * 0.84f;
        if (textPaint == null)
        {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setFilterBitmap(true);
            textPaint.setDither(true);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextScaleX(0.8f);
        }
        // The shared paint is reset to black on each construction because create changes its
        // colour and size.
        textPaint.setColor(Color.BLACK);
        preLoad();
    }

    @Override
    public Bitmap create()
    {
        // Labels are loaded lazily and reloaded if recycled; the archive and new labels are loaded
        // only when this book needs them.
        if (bmpSetting == null || bmpSetting.isRecycled()) bmpSetting = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.icn_settings);
        if ((bmpArch == null || bmpArch.isRecycled()) && _book._mi.isOld()) bmpArch = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.lbl_archive);
        if ((bmpNew == null || bmpNew.isRecycled()) && _book._mi.isNew()) bmpNew = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.lbl_new);

        Bitmap res = null;
        try
        {
            // Cleared first so that the book keeps no stale crops if rendering throws.
            _book._crop = null;
            _book._crop_img = null;
            Bitmap b = null;
            if (_book.path != null)
            {
                File fi = new File(_book.path);
                if (!fi.exists() || fi.length() == 0)
                {
                    download();
                }
                int[] size = new int[1];
                b = DBUtil.readMemoryFriendlyBitmap(_book.path, false, (int)bw, (int)ch, size);
                // When decoding fails with size[0] equal to 1, the file is deleted, downloaded
                // again and decoded a second time; a second failure leaves no cover drawn.
                if (b == null && size[0] == 1 )
                {
                    if (fi.exists())
                    {
                        fi.delete();
                    }
                    download();
                    b = DBUtil.readMemoryFriendlyBitmap(_book.path, false, (int)bw, (int)ch, size);
                }
            }
            else
            {
                if (_book.resource_id > 0)
                {
                    b = DBUtil.initResourceBitmap(_book.resource_id);
                }
            }
            res = Bitmap.createBitmap(G.cpl2((int) w), G.cpl2((int) h), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);
            // Old covers are inset by w/50 on the left and w/40 at the top, and the archive label
            // covers the top-right quarter, w/2 wide and w/2 tall.
            if (_book._mi.isOld())
            {
                if (b != null)
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                            new RectF(0 + w / 50, 0 + w / 40, w - space, 0 + ch), textPaint);

                if (bmpArch != null && !bmpArch.isRecycled())
                    canvas.drawBitmap(bmpArch, new Rect(0, 0, bmpArch.getWidth(), bmpArch.getHeight()),
                            new RectF(0 + w / 2, 0, w, 0 + w / 2), textPaint);
            }
            else if (_book._mi.isNew())
            {
                if (b != null && !b.isRecycled())
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                            new RectF(0, 0, w - space, 0 + ch), textPaint);

                if (bmpNew != null && !bmpNew.isRecycled())
                    canvas.drawBitmap(bmpNew, new Rect(0, 0, bmpNew.getWidth(), bmpNew.getHeight()),
                            new RectF(0, 0, 0 + w / 3 - space, 0 + w / 3), textPaint);
            }
            else
            {
                if (b != null && !b.isRecycled())
                    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()),
                        new RectF(0, 0, w - space, 0 + ch), textPaint);
            }

            textPaint.setTextSize(24 * scale);
            textPaint.setColor(Color.BLACK);
            textPaint.setFakeBoldText(true);
            canvas.drawText(_book._mi.name, 0, 0 + ch + 34 * scale, textPaint);
            textPaint.setFakeBoldText(false);
            textPaint.setTextSize(22 * scale);
            textPaint.setColor(Color.GRAY);
            canvas.drawText(_book._mi.author, 0, 0 + ch + 65 * scale, textPaint);

            textPaint.setTextSize(24 * scale);
            textPaint.setColor(_book._mi.purchased ? green : blue);
            String price = _book._mi.price;
            // Only purchased books show the price, right-aligned and green, on a third row at ch +
            // 84*scale.
            if (_book._mi.purchased)
            {
                canvas.drawText(price, w - textPaint.measureText(price), ch + scale * 84, textPaint);
            }
            textPaint.setColor(Color.GRAY);
            if (bmpSetting != null && !bmpSetting.isRecycled())
            {
                // Ids from 2000 up get a 32*scale settings icon at the right edge; at scale 1 and
                // w = 200 it spans x 165 to 197 and starts 32 below the cover.
                if (_book.id > 1999)
                {
                    float set = 32 * scale;
                    float len = w - 2 - 33 * scale;
                    float top = ch + 32 * scale;

                    canvas.drawBitmap(bmpSetting, new Rect(0, 0, bmpSetting.getWidth(), bmpSetting.getHeight()),
                            new RectF(len, top, len + set, top + set), textPaint);
                }
            }

            // Crops start at a bottom edge and have a negative height: for h = 300 the tile crop
            // is {0, 298, w - 2, -298}, and the cover crop starts at ch with height -ch.
            _book._crop = new int[] { 0, (int)h - space, (int)w - space, -(int)(h) + space };
            _book._crop_img = new int[] { 0, (int)(0 + ch), (int)w - space, -(int)ch };
            // The book reference is dropped once the tile is drawn, and the decoded cover is
            // recycled because only res is returned.
            _book = null;

            if (b != null) b.recycle();
        }
        catch (Exception ex)
        {
            // On failure the error is posted and res is returned as it stands, which is null if
            // the failure came before allocation.
            _book = null;
            DBUtil.postError(ex, "Can't load book texture");
        }
        return res;
    }

    /**
     * Makes up to five download attempts for the cover, named by magazine id and cover file, and
     * stops at the first success. It pauses 400 ms after each failed attempt; an exception is
     * logged and the next attempt follows without the pause.
     */
    private void download()
    {
        String n = _book._mi.id + "/" + _book._mi.cover;
        int cc = 5;
        while (cc-- > 0)
        {
            try
            {
                if (DBUtil.downloadMagazineSource(DBUtil.getDownloadUrl(Game.Instance) + "e=cvr&c=" + n, n, Game.Instance))
                {
                    break;
                }
                Thread.sleep(400);
            }
            catch (Exception ex)
            {
                Log.e(Game.TAG, ex.getMessage(), ex);
            }
        }
    }
}
