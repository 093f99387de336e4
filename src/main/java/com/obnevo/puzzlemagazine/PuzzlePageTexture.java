/*
 * Renders one cropped region of a magazine page into a bitmap that serves as a texture. create()
 * places each visible element at _scale, offset by the crop origin, and draws text, images, fills
 * and page objects. A second pass draws the final scores of finished page objects, and a
 * translucent veil is added last if the page is unavailable.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.obnevo.puzzlemagazine.model.FillElement;
import com.obnevo.puzzlemagazine.model.ImageElement;
import com.obnevo.puzzlemagazine.model.Page;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.TextElement;

import java.util.Vector;

public class PuzzlePageTexture extends AngleTexture {
	int page_index;
	private Page _page;
	private PageScreen _parent;
	private float _scale;
	/**
	 * Crop rectangle as {x, y, width, height} in scaled page pixels; x and y are subtracted from
	 * every element position.
	 */
	private int[] _crop;
	public PuzzlePageTexture(AngleTextureEngine parent, Page page, float scale, int[] crop, PageScreen screen) {
		super(parent);
		isAsync = true;
		_page = page;
		_parent = screen;
		// Fits a 1450x2048 page to the surface. With a 1080x1920 surface, 1920/2048=0.9375 and
		// 1080/1450≈0.745, so the smaller width ratio wins, and it is then multiplied by scale.
		_scale = Math.min(AngleSurfaceView.roHeight/2048f, AngleSurfaceView.roWidth/1450f)*scale;
		_crop = crop;
	}
	@Override
	public Bitmap create() {

		int w;
		int h;
		w=G.cpl2(_crop[2]);
		h=G.cpl2(_crop[3]);
		// A zero size from G.cpl2 yields no bitmap at all.
		if(w==0 || h==0) {
			return null;
		}
		Bitmap bitmap;
		bitmap = BitmapManager.get(w, h);
		if (bitmap == null)
			return null;
		try {


			Canvas canvas = new Canvas(bitmap);
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			p.setFakeBoldText(false);
			// Iterates a copy of the page's element list, so elements added to that list elsewhere
			// do not change this loop.
			Vector<PageElement> elements = new Vector<PageElement>(_page.elements);
			for (PageElement element : elements) {
				if(!element.visible)
					continue;
				p.setAlpha(255);
				float x,y,w3,h3;
				x=element.x*_scale-_crop[0];
				y=element.y*_scale-_crop[1];
				w3=element.width*_scale;
				h3=element.height*_scale;
				// Elements lying wholly right of, below, left of or above the crop are skipped
				// unless marked canExtends.
				if(element.x*_scale>_crop[0]+_crop[2] && !element.canExtends)
					continue;
				if(element.y*_scale>_crop[1]+_crop[3] && !element.canExtends)
					continue;
				if(element.width*_scale+x<0 && !element.canExtends)
					continue;
				if(element.height*_scale+y<0 && !element.canExtends)
					continue;
				if (element instanceof TextElement) {
					TextElement text = (TextElement) element;
					if(text.language!=null && !Game.lang.equals(text.language))
						continue;
					// Writes the 1-based page number into the element's own text, so the
					// placeholder is gone for later renders of the same element.
					text.text = text.text.replace("$page$", ""+(_parent.Magazine.pages.indexOf(_page)+1));
					TextObject cText = new TextObject(text);
					cText.renderTex(p, canvas, x, y, w3, h3, _scale);
				} else if (element instanceof ImageElement) {
					ImageElement image = (ImageElement) element;
					try {
						// The image is decoded at roughly its on-page size, drawn stretched into
						// the target rectangle, and recycled right after drawing.
						Bitmap ic = DBUtil.readMemoryFriendlyBitmap(image.src, false, (int)w3, (int)h3);
						if (ic == null) {
							Log.e(Game.TAG, "Image not found: " + image.src.substring(DBUtil.DataPath.length(), image.src.length()));
							continue;
						}

						canvas.drawBitmap(ic, new Rect(0, 0, ic.getWidth(), ic.getHeight()), new RectF(x, y, x + w3, y + h3), p);
						ic.recycle();
					} catch (Exception e) {
						DBUtil.postError(e, "Can't load image");
					}
				}else if(element instanceof FillElement) {
					FillElement q = (FillElement) element;
					// With no color, the fill uses whatever colour the paint last held from an
					// earlier element.
					if(q.color!=null) {

						p.setColor(Color.rgb(q.color.r, q.color.g, q.color.b));
					}


					p.setStyle(Paint.Style.FILL_AND_STROKE);
					p.setStrokeJoin(Paint.Join.BEVEL);
					p.setStrokeWidth(0);
					canvas.drawRect(x, y, x+w3, y+h3 , p);
				}else if(element instanceof PageObjectElement) {
					PageObjectElement q = (PageObjectElement) element;
					PageObject p1;
					p1 = _parent.getPageObject(q);
					if(p1.disposed)
						continue;
					p1.renderTex(p, canvas, x, y, w3, h3, _scale, _crop[0], _crop[1]);
				}
			}

			//Now page objects final score render
			for (PageElement element : elements) {
				if(!element.visible)
					continue;
				// Scores are drawn only after the first pass completes, so they lie above every
				// element, including ones later in the list.
				if(element instanceof PageObjectElement) {
					float x,y,w3,h3;
					x=element.x*_scale-_crop[0];
					y=element.y*_scale-_crop[1];
					w3=element.width*_scale;
					h3=element.height*_scale;
					PageObjectElement q = (PageObjectElement) element;
					PageObject p1;
					p1 = _parent.getPageObject(q);
					if(p1.disposed)
						continue;
					if(p1.isDone()) {
						p1.renderFinalScore(p, canvas, x, y, w3, h3, _scale, _crop[0], _crop[1]);
					}
				}
			}

			elements.clear();
			// Pages that the magazine info reports as unavailable, checked by 1-based index, get a
			// white overlay at alpha 210 over the whole 1450x2048 page, shifted by the crop
			// origin.
			if(_parent.Magazine._mi!=null && !_parent.Magazine._mi.isPageAvailable(_parent.Magazine.pages.indexOf(_page)+1)) {
				p.setColor(Color.argb(210, 255, 255, 255));
				p.setStyle(Paint.Style.FILL_AND_STROKE);
				float x=-_crop[0],
						y=-_crop[1],
						w3=1450*_scale,
						h3=2048*_scale;
				canvas.drawRect(x, y, x+w3, y+h3 , p);
			}
			return BitmapManager.flush(bitmap);
		} catch (Exception e) {
			DBUtil.postError(e);
			_parent.close();
			return null;
		}
	}

}
