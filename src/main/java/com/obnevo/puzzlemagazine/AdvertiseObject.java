/*
 * Shows an advert on a magazine page. It draws an optional image, turns a tap inside its scaled
 * bounds into opening a link, sending an SMS or dialling a number, and reports pages that stayed
 * on screen long enough. The constructor fills lookup tables from the element's settings, keyed by
 * the code from AuthUtil.getOpsos. updatePageState must run before touches arrive so the hit
 * rectangle is current, and step tracks page visibility from frame to frame.
 */
package com.obnevo.puzzlemagazine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleVector;
import com.obnevo.puzzlemagazine.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;

import java.util.concurrent.ConcurrentHashMap;

public class AdvertiseObject extends PageObject {

	public AdvertiseObject(PageScreen ps,
			PageObjectElement element) {
		super(ps, element, false);
		// The cast requires the element to be a PageObjectAdvertiseElement, or construction throws
		// ClassCastException.
		mSett = (PageObjectAdvertiseElement) element;
		mSett.isScoreCount = false;
		try {
			if(!AuthUtil.hasTelephony())
				return;
			if (mSett._sms_number != null
					&& mSett._sms_number.trim().length() > 0) {
				mCode =AuthUtil.getOpsos();
				// Ищем телефон
				String[] codes = mSett._sms_number.split(";");
				for (String cod : codes) {
					String[] vals = cod.split(":");
					if (!"-".equals(vals[1]))
						mMNumbers.put(vals[0], vals[1]);
				}
			} else {
				if (mSett._tel_number != null
						&& mSett._tel_number.trim().length() > 0) {
					mCode =AuthUtil.getOpsos();
					// Ищем телефон
					String[] codes = mSett._tel_number.split(";");
					for (String cod : codes) {
						String[] vals = cod.split(":");
						if (!"-".equals(vals[1]))
							mMNumbers.put(vals[0], vals[1]);
					}
				}
				// Returning here means SMS texts are parsed only when an SMS number is configured.
				return;
			}
		} catch (Exception e) {
			DBUtil.postError(e);
			return;
		}
		try {
			if (mSett._sms_code != null) {
				// Ищем sms-текст
				String[] sms_codes = mSett._sms_code.split(";");
				for (String s_cod : sms_codes) {
					String[] vals = s_cod.split(":");
					// "%hash%" becomes Game.getHash() with any "%mail%" inside it replaced by the
					// account name. A malformed entry stops parsing and is silently ignored.
					mCodes.put(
							vals[0],
							vals[1].replace("%hash%",
									Game.getHash().replace("%mail%", Game.getAccountName())));
				}
			}
		} catch (Exception ee) {
		}
	}

	PageObjectAdvertiseElement mSett;

	RectF rect = new RectF();

	private AngleVector mClickPosition = new AngleVector();

	private ConcurrentHashMap<String, String> mMNumbers = new ConcurrentHashMap<String, String>();
	private ConcurrentHashMap<String, String> mCodes = new ConcurrentHashMap<String, String>();

	/**
	 * Fallback key, looked up whenever the operator code has no entry of its own.
	 */
	private static final String ALL_OPS = "250XX";

	private String mCode;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mSett._url == null && mSett._sms_number == null && mSett._tel_number == null)
			return false;

		if (!rect.contains(event.getX(), event.getY()))
			return false;

		// A tap counts only if the release lands within 40 px of the press. For example, a press
		// at (100,100) and a release at (130,120) are 36 px apart, so the action fires.
		if (event.getAction() == MotionEvent.ACTION_UP && mClickPosition.distance(event.getX(),
				event.getY()) < 40) {
			// A URL takes priority over SMS, and SMS over phone.
			if (mSett._url != null) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(mSett._url));
				Game.Instance.startActivity(browserIntent);
				Game.sendTrackEvent("Статическая Реклама", "Ссылка: "
						+ _parent.Magazine._mi.name
						+ (mSett.id != null ? " , " + mSett.id : ""), 0, "Реклама");
			} else if(mCode!=null && mSett._sms_number!=null){
					String tel = mMNumbers.get(mCode);
					if (tel == null) {
						tel = mMNumbers.get(ALL_OPS);
					}
					
					String u_text = mCodes.get(mCode);
					if (u_text == null) {
						u_text = mCodes.get(ALL_OPS);
					}
					// A missing text still sends the SMS, with an empty body.
					if (u_text == null)
						u_text = "";

					if (tel != null) {
						AuthUtil.sendSMS(tel, u_text);
					}
					Game.sendTrackEvent("Статическая Реклама", "SMS: "
							+ _parent.Magazine._mi.name
							+ (mSett.id != null ? " , " + mSett.id : ""), 0, "Реклама");
			} else if(mCode!=null && mSett._tel_number!=null){
				String tel = mMNumbers.get(mCode);
				if (tel == null) {
					tel = mMNumbers.get(ALL_OPS);
				}
				if (tel != null) {
					AuthUtil.dialPhone(tel);				
				}
				Game.sendTrackEvent("Статическая Реклама", "Телефон: "
						+ _parent.Magazine._mi.name
						+ (mSett.id != null ? " , " + mSett.id : ""), 0, "Реклама");
			}
			
			return true;
		}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
		}
		return false;
	}

	@Override
	public void renderTex(Paint p, Canvas canvas, float offsetx, float offsety,
			float w, float h, float absw, float absh, float scale) {

		if(Settings.src!=null && Settings.src.trim().length()>0){
			Bitmap bmp;
			try{
				bmp = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id
						+ "/" + Settings.src);
				if (bmp != null) {
					canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp
							.getHeight()), new RectF(offsetx, offsety, offsetx + w,
							offsety + h), p);
					// The bitmap is read from disk and recycled on every render, so none is held
					// between frames.
					bmp.recycle();
				}
			}catch(Exception e){				
			}
		}
		
		super.renderTex(p, canvas, offsetx, offsety, w, h, absw, absh, scale);
	}

	@Override
	public void updatePageState(float offsetx, float offsety, float scale) {
		// For example, offsetx 10, x 50 and scale 2 give left = 110.
		rect.left = offsetx + Settings.x * scale;
		rect.top = offsety + Settings.y * scale;
		rect.right = rect.left + Settings.width * scale;
		rect.bottom = rect.top + Settings.height * scale;
	}

	private long mPageViewCooldown;

	private boolean mPageVisble = false;

	@Override
	public void step(float deltaTime) {

		// mPageViewCooldown records when the page became current.
		if (!mPageVisble && _parent._index == mScreenPageNumber) {
			mPageVisble = true;
			mPageViewCooldown = System.currentTimeMillis();
		} else if (mPageVisble && _parent._index != mScreenPageNumber) {
			try {
				mPageVisble = false;
				// For example, a page shown at 1000 ms and left at 5000 ms was visible 4000 ms
				// (more than 3000), so it is reported. Shorter views are not reported.
				if (System.currentTimeMillis() - mPageViewCooldown > 3000) {
					Game.sendTrackAdEvent("Страничная Реклама",
							_parent.Magazine._mi.name, mSett.id, 1);
				}
			} catch (Exception e) {
				DBUtil.postError(e);
			}
		}

		super.step(deltaTime);
	}
}
