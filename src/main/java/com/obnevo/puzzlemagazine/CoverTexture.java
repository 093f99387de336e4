/*
 * Builds one bitmap holding every shop book's cover with its name, author and, for purchased
 * books, its price. The constructor fixes the cell size from scale. It then picks the largest
 * power-of-two exponent (10 to 13) whose square 4-byte-per-pixel texture fits in available memory.
 * create() shrinks the cells until they fit that texture, finds the smallest power-of-two width
 * and height that hold them, and halves everything again if memory is short. It then paints each
 * cover and records each book's _crop and _crop_img rectangles within the bitmap.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.crosswordshop.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CoverTexture extends AngleTexture {

	ArrayList<ShopView.Book> _books;
	float scale;
	private final int space = 2;
	private float coverHeight;
	private float cellWidth;
	private float cellHeight;
	private final Paint paint;
	int blue = Color.argb(0xff, 0x00, 0xa8, 0xff);
	int green = Color.argb(0xff, 0x00, 0xff, 0xa8);
	int max_text_size;
	

	public CoverTexture(AngleTextureEngine aEngine, ArrayList<ShopView.Book> books, float scale) {
		super(aEngine);
		isAsync = true;
		_books = books;
		this.scale = scale;
		// Cell sizes are truncated to whole pixels; at scale 1 a cell is 314 by 542, with a
		// 451-pixel cover above the text and a 2-pixel gap to the next cell.
		cellWidth = (int)(312 * scale + space);
		cellHeight = (int)(540 * scale + space);
		coverHeight = (int)(451 * scale);
		// Halves the side until a 4-byte-per-pixel square of that side fits in the reported
		// available memory; a side of 4096 needs 67,108,864 bytes.
		int max_video_size = AngleSurfaceView.MAX_TEXTURE_SIZE;
		double memorySize = DBUtil.getAvailableMemory();
		while (memorySize < max_video_size * max_video_size * 4) {
			max_video_size /= 2;
		}
		// Stored as an exponent: 8192 gives 13, 4096 gives 12, 2048 gives 11, and any other side
		// falls back to 10.
		max_text_size = max_video_size == 8192?13:
			max_video_size == 4096?12:
			max_video_size == 2048?11:10;
		paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextScaleX(0.8f);
        paint.setColor(Color.BLACK);
        preLoad();
	}

	@Override
	public Bitmap create() {
		int books_count = _books.size();
		int tex_size = 1<<max_text_size;
		int tex_area = tex_size*tex_size;
		int cover_area = (int)(cellHeight*(cellWidth*books_count));
		float originalCellWidth = cellWidth;
		
		// Each pass shrinks all cell dimensions by 5% until the covers fill at most 80% of the
		// largest allowed texture area.
		while (tex_area*0.8f < cover_area) {
			cellWidth*=0.95f;
			cellHeight*=0.95f;
			coverHeight*=0.95f;
			cover_area = (int)(cellHeight*(cellWidth*books_count));
		}
		
		// Carries the shrink into scale so the text and marks drawn with it stay in proportion to
		// the smaller cell.
		scale *= cellWidth/originalCellWidth;

		// Picks the smallest exponent below max_text_size whose square area covers the cells; if
		// none does, the maximum is kept.
		int tex_length = max_text_size;
		for (int i =0; i < max_text_size; i++) {
			if (cover_area <= (1<<i)*(1<<i)) {
				tex_length = i;
				break;
			}
		}
		
		// Lay out the covers row by row, widening the texture until they all fit
		short left_side = 0;
		// left_side holds the top of the current row and right_side the x of the next free slot;
		// last_top ends as the top of the lowest row used.
		short right_side = 0;
		short last_top = 0;
		for (int k =0; k < books_count; k++) {
			float r = right_side + cellWidth;
			int texSize = (1<<tex_length);
			int cake_size = (1<<tex_length);
			if (r > texSize) {
				left_side = (short)(left_side + cellHeight);
				right_side=0;
			} 
			// A column overflowing the square grows the side by one power of two and restarts
			// placement with k = -1; at the maximum side, placement stops. For example, 10 cells
			// of 314 by 542 in a side of 2048 fit 6 per row, giving two rows and last_top 542.
			if ( left_side + cellHeight > cake_size) {
				if (tex_length >= max_text_size) {
					System.out.println();
					break;
				} else {
					tex_length++;
					k = -1;
					left_side = 0; right_side = 0;
				}
			} else {
				right_side = (short)(right_side + cellWidth);
				last_top = left_side;
			}
		}
		int tex_height = 0;
		// The height is the smallest power of two that reaches the bottom of the lowest row: 542 +
		// 542 = 1084 gives 2048.
		while(last_top + cellHeight > (1<<tex_height)) {
			tex_height++;
		}
		int tex_width = 1<<tex_length;
		int bitmap_height = 1<<tex_height;
		// cols and rows count the whole cells that fit the final bitmap; the painting loop uses
		// these, not the placement pass.
		int cols = (int)(tex_width/cellWidth);
		int rows = (int)(bitmap_height/cellHeight);
		
		// Recalculate size
		double availabled_ram = DBUtil.getAvailableMemory();
		if (availabled_ram < 0) {
			System.gc();
		}
		// Budgets 12 bytes per pixel, three times the ARGB_8888 size. Each pass halves both sides
		// and every cell size, quartering the estimate; 2048 by 2048 needs 50,331,648.
		long needed_ram = tex_width*bitmap_height*12;
		while (needed_ram > availabled_ram) {
			tex_width/=2;
			bitmap_height/=2;
			cellHeight/=2f;
			cellWidth/=2f;
			coverHeight/=2f;
			needed_ram = tex_width*bitmap_height*12;
		}
		
		scale *= cellWidth/originalCellWidth;
		
		Bitmap result = Bitmap.createBitmap(tex_width, bitmap_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
        Bitmap lbl = null;
        // The new-book label is read only when at least one book is new, since only those cells
        // draw it.
        for (ShopView.Book book:_books)
        	if (book._mi.isNew()) {
        		lbl = DBUtil.readMemoryFriendlyBitmapFromAssets(R.drawable.lbl_new);
        		break;
        }
        
		try {
			// Crops are cleared first, so a book whose cover is not read or not reached keeps null
			// crops.
			for (ShopView.Book book:_books) {
				book._crop = null;
				book._crop_img = null;
			}
			int k = 0;
			float x = 0; float y = 0;
			
			loop:
			for(int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					// ddl is the book index in row-major order; k stops painting once books_count
					// cells are done.
					int ddl = row*cols+col;
					if (ddl < 0 || ddl >= _books.size()) break;
					k++;
					if (k > books_count) break loop;
					ShopView.Book bk = _books.get(ddl);
					x = (int)(col * cellWidth);
					y = (int)(row * cellHeight);
					
					
					Bitmap b = DBUtil.readMemoryFriendlyBitmap(bk.path);
					// A cover that can't be read leaves its cell blank and its crops null.
					if (b == null) continue;
					
					// A new book's cover is inset from the top-left, and the label covers that
					// corner at one third of the cell width in both directions.
					if (bk._mi.isNew()) {
						int w = b.getWidth();
		        		int h = b.getHeight();
		        		Rect s = new Rect(0, 0, w, h);
						canvas.drawBitmap(b, s, 
								new RectF(x+cellWidth/50f, y+cellWidth/40f, x+cellWidth - 2, y+coverHeight), paint);
						
						w = lbl.getWidth(); h = lbl.getHeight();
		        		s = new Rect(0,0,w,h);
						canvas.drawBitmap(lbl, s, 
								new RectF(x, y, x+cellWidth/3f - 2, y+cellWidth/3f), paint);
		        		
					} else {
						int w = b.getWidth();
		        		int h = b.getHeight();
		        		Rect s = new Rect(0, 0, w, h);
						canvas.drawBitmap(b, s, 
								new RectF(x, y, x+cellWidth - 2, y+coverHeight), paint);
					}
					
					paint.setTextSize(22*scale);
					paint.setColor(Color.BLACK);
					paint.setFakeBoldText(true);
					canvas.drawText(bk._mi.name, x, y+coverHeight + 34*scale, paint);
					paint.setFakeBoldText(false);
					
					paint.setTextSize(18*scale);
					paint.setColor(Color.GRAY);
					canvas.drawText(bk._mi.author, x, y+coverHeight + 60*scale, paint);
					
					paint.setTextSize(24*scale);
					paint.setColor(bk._mi.purchased?green:blue);
					String text = bk._mi.price;
					// The price is right-aligned to the cell edge and drawn only for purchased
					// books, though a colour is set in both cases.
					if (bk._mi.purchased) {
						float w = paint.measureText(text);
						canvas.drawText(text, x+cellWidth - 2 - w, y+coverHeight + 84*scale, paint);
					}
					paint.setColor(Color.GRAY);
					// Three gray dots, 8 scaled pixels apart, sit near the right edge just below
					// the cover.
					canvas.drawCircle(x+cellWidth - 2 - 5*scale, y + coverHeight + 20*scale, 3*scale, paint);
					canvas.drawCircle(x+cellWidth - 2 - 5*scale, y + coverHeight + 28*scale, 3*scale, paint);
					canvas.drawCircle(x+cellWidth - 2 - 5*scale, y + coverHeight + 36*scale, 3*scale, paint);
					
					// Each rectangle is x, bottom edge, width and negative height, the same layout
					// as _cursor in CrossLetterRemove; _crop spans the whole cell and _crop_img
					// only the cover.
					bk._crop = new int[] {(int)x,(int)(y+cellHeight-2),(int)cellWidth-2, -(int)(cellHeight-2)};
					bk._crop_img = new int[] {(int)x,(int)(y+coverHeight),(int)cellWidth-2, -(int)(coverHeight)};
					
					// The source cover is recycled after drawing, before the next one is read.
					b.recycle();
     			} 
			}
		} catch (Exception e) {
			// Any failure is reported, and the partly painted bitmap is still returned.
			DBUtil.postError(e, "Can't load cover texture");
		}
		return result;
	}

}
