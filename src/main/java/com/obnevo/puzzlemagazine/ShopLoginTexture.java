/*
 * Renders a player login banner into the bitmap this texture supplies through create. The banner
 * combines the avatar file for Game.mCurrentPlayerID, a background drawable, and up to three text
 * lines for name, email and rank. create builds it at 600 by 128 units scaled by
 * AngleSurfaceView.rScaleInch, and pads it to a square power-of-two size when G.isNPOTSupported is
 * false. It then records the drawn region in _crop. saveBitmap is a separate static helper that
 * writes any bitmap to a PNG file.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.crosswordshop.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class ShopLoginTexture extends AngleTexture {
	private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	int CGREEN = Color.argb( 255, 132, 206, 126 );
    
	private final Paint paint = new Paint();
    String _name, _email, _rank;
	int[] _crop;
    /**
     * Only stores the three strings and configures the shared Paint; all drawing waits until
     * create runs. Any string may be null, in which case its line is skipped.
     */
    public ShopLoginTexture (String name, String email, String rank) {
		super(Game.Instance.mGLSurfaceView.getTextureEngine());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.WHITE);
        
        _name = name;
        _email = email;
        _rank = rank;
    }

	@Override
	public Bitmap create() {
		sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap ava = null, result = null, bgImage = null;
		try {
			ava = 
                BitmapFactory.decodeFile(DBUtil.getAppPath("user/" + Game.mCurrentPlayerID + ".jpg"));
		} catch (Exception e) {
			DBUtil.postError(e);
			return result;
		}

		try {
			float rScale = AngleSurfaceView.rScaleInch;
			int w = ((int)(600 * rScale));
			int h = ((int)(128 * rScale));
			int npotW = w, npotH = h;
			// (n - 1) & n is zero only for powers of two. At scale 1, w is 600 and h is 128; 600
			// fails the test, so b is 600, the loop stops at pot 10, and the bitmap becomes 1024
			// by 1024.
			if (!G.isNPOTSupported
					&& (((npotW - 1) & npotW) != 0 || ((npotH - 1) & npotH) != 0)) {
				// npot texture is not supported so it should be resized to
				// power of two bitmap
				final int b = Math.max(npotW, npotH);
				int pot = 0;
				while ((1 << pot) < b)
					pot++;
				npotW = 1 << pot;
				npotH = 1 << pot;
			}
        	if (DBUtil.getAvailableMemory() < npotW * npotH * 12)
                System.gc();
			result =
					Bitmap.createBitmap(npotW, npotH, Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(result);

            // The avatar is painted first, into a 98-unit square at (25, 18). The background is
            // then drawn over the whole w by h area, so the avatar shows only where the background
            // is transparent.
            if ( ava != null ) {
				final int xPos = (int)(25 * AngleSurfaceView.rScaleInch);
				final int yPos = (int)(18 * AngleSurfaceView.rScaleInch);
            	c.drawBitmap(ava,
            			new Rect(0, 0, ava.getWidth(), ava.getHeight()),
            			new Rect(xPos, yPos, (int)(123 * AngleSurfaceView.rScaleInch), (int)(116 * AngleSurfaceView.rScaleInch)), paint);
            }
            
            // Loading background image
			bgImage = DBUtil.initResourceBitmap(R.drawable.login_bg);
            if ( bgImage != null )
				c.drawBitmap(bgImage, new Rect(0, 0, bgImage.getWidth(), bgImage.getHeight()),
						new Rect(0, 0, w, h), paint);
            
            //
            // Draw actual values
            //
            if ( _name != null ) {
            	// Each text block sets its own size and colour because the shared Paint keeps the
            	// last values it was given. All three lines start at x 147, with baselines at 45,
            	// 77 and 109 units.
            	paint.setTextSize(35 * AngleSurfaceView.rScaleInch);
            	paint.setColor(Color.WHITE);
            	c.drawText(_name,  147 * AngleSurfaceView.rScaleInch, 45 * AngleSurfaceView.rScaleInch, paint);
            }
            
            if ( _email != null ) {
            	paint.setTextSize(28 * AngleSurfaceView.rScaleInch);
            	paint.setColor(Color.LTGRAY);
            	c.drawText(_email,  147 * AngleSurfaceView.rScaleInch, 77 * AngleSurfaceView.rScaleInch, paint);
            }
            
            if ( _rank != null ) {
            	paint.setTextSize(28 * AngleSurfaceView.rScaleInch);
            	paint.setColor(CGREEN);
            	c.drawText(_rank, 147 * AngleSurfaceView.rScaleInch, 109 * AngleSurfaceView.rScaleInch, paint);
            }

			if (ava != null)
				ava.recycle();
			if ( bgImage != null )
				bgImage.recycle();
			// mWidth and mHeight take the padded size, while _crop holds 0, h, w and -h for the
			// drawn w by h area inside it.
			mWidth = npotW;
			mHeight = npotH;
		// Calculate participating part of npot texture
		_crop = new int[] {0, h, w, -h};
		} catch (Exception e) {
			// On any failure while drawing, the error is posted and the avatar bitmap, possibly
			// null, is returned in place of the banner.
			result = ava;
			DBUtil.postError(e);
		}

		return result;
	}

    /**
     * Writes b as a PNG to /sdcard/<name>.png. I/O errors are printed rather than thrown, and the
     * finally block closes the stream on every path.
     */
    public static void saveBitmap (Bitmap b, String name) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( "/sdcard/" + name + ".png" );
			b.compress( Bitmap.CompressFormat.PNG, 100, fos );
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
