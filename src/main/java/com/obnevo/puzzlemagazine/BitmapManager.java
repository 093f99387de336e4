/*
 * Hands out ARGB_8888 bitmaps and tracks each one in a fixed table of 999 slots stamped with its
 * creation time. When the table is full or free memory is short, get recycles the oldest tracked
 * bitmap before reserving a slot. release recycles a bitmap and frees its slot. In get, slot
 * bookkeeping runs under one lock, while the allocation itself happens outside it.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class BitmapManager
{
    private static final Object _sync = new Object();
    private static final int _len = 999;
    private static final PoolItem[] _pool = new PoolItem[_len];

    public static Bitmap get(final int width, int height)
    {

        Bitmap bmp = null;
        int idx;
        PoolItem item;
        int cnt;
        synchronized (_sync)
        {

            cnt = 0;
            for (PoolItem pi : _pool)
            {
                if (pi != null) cnt++;
            }

            // Evicts when all 999 slots are taken or when free memory is under 12 bytes per
            // requested pixel; a 1000x800 request needs 9,600,000 bytes. Only one bitmap is
            // evicted per call.
            if (cnt > _len - 1 || (DBUtil.getAvailableMemory() < (width*height*12)))
            {
                Date min = null;
                idx = -1;
                for (int i = 0; i < _len; i++)
                {
                    if (_pool[i] != null)
                    {
                        // before is strict, so among equal timestamps the lowest index is chosen.
                        if (min == null || _pool[i].date.before(min))
                        {
                            min = _pool[i].date;
                            idx = i;
                        }
                    }
                }
                if (idx == -1)
                {
                    Log.d("pool", "not rec");
                    return null;
                }
                else
                {
                    bmp = _pool[idx].bmp;
                    _pool[idx].bmp = null;
                    _pool[idx] = null;
                    if (bmp != null)
                    {
                        bmp.recycle();
                    }
                    bmp = null;
                    Log.d("pool", "rec");
                }
            }

            idx = -1;
            for (int i = 0; i < _len; i++)
            {
                if (_pool[i] == null)
                {
                    idx = i;
                    break;
                }
            }
            if (idx == -1)
            {
                Log.d("pool", "null");
                return null;
            }
            // The slot is claimed under the lock before allocating, so concurrent callers cannot
            // take the same index.
            item = new PoolItem();
            _pool[idx] = item;
            item.date = new Date();
        }
        try
        {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            item.bmp = bmp;
        }
        catch (OutOfMemoryError e)
        {
            // On out-of-memory, a garbage collection is requested on the UI thread and the
            // allocation is retried once after three seconds. If that also fails, null is returned
            // and the slot stays claimed with a null bitmap until it is evicted as the oldest.
            Game.Instance.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    System.gc();
                }
            });
            try
            {
                Thread.sleep(3000);
                bmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                item.bmp = bmp;
            }
            catch (OutOfMemoryError | InterruptedException ex)
            {
            }
        }

        return bmp;
    }

    /**
     * Recycles the bitmap whether or not it is tracked; a tracked bitmap also frees its slot.
     */
    public static void release(Bitmap bmp)
    {
        boolean has = false;
        PoolItem pi;
        for (int i = 0; i < _pool.length; i++)
        {
            pi = _pool[i];
            if (pi != null && pi.bmp == bmp)
            {
                has = true;
                pi.bmp.recycle();
                pi.bmp = null;
                _pool[i] = null;
                Log.d("pool", i + " release");
            }
        }
        if (!has)
        {
            bmp.recycle();
        }
    }

    public static Bitmap flush(Bitmap bmp)
    {
        return bmp;
    }

    public static ArrayList<String> mBitmaps = new ArrayList<String>();

}
