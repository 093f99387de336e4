/*
 * A touchable screen button drawn from a sprite rectangle (btn) or from a text string, sized by
 * init. step drives its animations through shared fields: scale moves between 1.0 and 1.1 by
 * scaleStep, while alphaBlink fades in, fades out for removal, or blinks. onTouchEvent sets
 * scaleStep on down, move and up, and calls the listener's itemPressed only on an up inside the
 * button. draw reads scale and alphaBlink, and the removal methods need the button to have a
 * parent.
 */
package com.obnevo.puzzlemagazine;

import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject {
	
	/**
	 * init takes width and height as the absolute values of the third and fourth entries, so the
	 * negative fourth entry still gives a positive height.
	 */
	public static int[] EXIT = new int[]{100,350,100,-100};
	public static int[] BROWSE = new int[]{0,109,358,-53};
	public static int[] ABOUT = new int[]{0,164,482,-53};
	public static int[] SETTINGS = new int[]{0,350,100,-100};
	
	boolean hookEvent = false;
	public boolean drawLight;
	private boolean mBlinking;
	AngleString aText;
	private long mPressDelay;

	int id;
	IPressButton pressListener;
	int[] signs = new int[]{1,1,1,-1};

	int[] btn;
	float mBaseScale = 1.0f;
	float mTextScale = 1.0f;
	float scale = 0.8f;
	float scaleStep = 0.2f;
	float mSlowRemoveTime = 0;
	float mSlowRemoveSpeed;
	float alphaBlink = 1;
	float alphaBlinkStep = 0.05f;
	float alphaMod = 1;
	
	public SButton(int[] index, int aID, IPressButton aListener) {
		pressListener = aListener;
		drawLight = true;
		id = aID;
		btn = index;
		init();
	}
	AngleTexture mTexture = null;
	public SButton(int index, int aID, String text, IPressButton aListener, boolean light, int aRemoveFadeTime, float aTextScale, AngleFont aFont, boolean aNoTextScale) {
		pressListener = aListener;
		drawLight = light;
		id = aID;
		mTextScale = aTextScale;
		noTextScale = aNoTextScale;
		if (text != null)
			aText = new AngleString(aFont, text, 0, 0, 1);
		// A nonzero fade time starts the button invisible, and step raises alpha by
		// 1/aRemoveFadeTime each call, e.g. 20 gives 0.05 and full alpha after 20 steps.
		if (aRemoveFadeTime != 0) {
			alphaBlink = 0;
			mSlowRemoveSpeed = 1.f/(float)aRemoveFadeTime;
		}
		init();
	}
	public boolean noTextScale = false;
	// 0 - top, 1 - center, 2 - bottom
	public int vAlign = 1;
	@Override
	public void draw(GL10 gl) {
		if (!isVisible()) {
			super.draw(gl);
			return;
		}
		if (mTexture != null)
			G.bindTexture(mTexture, gl, gl.GL_LINEAR);
		
		// Keeps the scaled image centred, e.g. width 100 at scale 1.1 gives w 110 and dx -5.
		float w = getWidth()*scale;
		float h = getHeight()*scale;
		float dx = getWidth()/2 - w/2;
		float dy = getHeight()/2 - h/2;
		gl.glColor4f(1,1,1,alphaBlink*alphaMod);
		// The blend function changes only when fully opaque and is restored after drawing.
		if (drawLight & alphaBlink == 1.f) {
			gl.glBlendFunc(gl.GL_ONE, gl.GL_ONE_MINUS_SRC_ALPHA);
		}
		if (btn != null) 
			G.draw(gl, btn,rx()+dx,ry()+dy,w,h);
		
		if (aText != null) {
			aText.mAlpha = alphaBlink*alphaMod;
			float rs = (noTextScale?1.f:AngleSurfaceView.rScaleX);
			aText.mScale = mBaseScale*scale*mTextScale*rs;
			
			// At rest scale, text taller than the button is shrunk to fit, and the smaller
			// mTextScale is kept for later frames.
			if (aText.getHeight() > mBaseScale*height*rs && scale == 1.f) {
				mTextScale = mBaseScale*height*rs/aText.getHeight();
				aText.mScale *= mTextScale;
			}
			aText.mPosition.mX = rx()+getWidth()/2.f;
			switch(vAlign) {
			case 1:
				aText.mPosition.mY = ry()+(getHeight()/2.f-aText.getHeight()/2.f);
				break;
			case 0:
				aText.mPosition.mY = ry();
				break;
			case 2:
				aText.mPosition.mY = ry()+getHeight();
				break;
			}
			aText.draw(gl);
		}
		if (drawLight & alphaBlink == 1.f)
			gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
		

		// Cleared here; step sets it again while anything animates.
		doDraw = false;
		super.draw(gl);
	}
	
	@Override
	public void added() {
		scale = 1.f;
		scaleStep = 0;
		// A pending fade-in (positive speed) survives being added; otherwise the button becomes
		// fully visible and still.
		if (mSlowRemoveSpeed <= 0) {
			alphaBlink = 1;
			mSlowRemoveSpeed = 0;
		}
		mSlowRemoveTime = 0;
		super.added();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isVisible() || alphaBlink == 0) 
			return false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (pressListener == null) 
				return false;
			// A press that starts outside the bounds is never tracked.
			if (!(event.getX() >= rx() && event.getX() <= rx()+getWidth() && event.getY() >= ry() && event.getY() <= ry()+getHeight()))
				return false;
			scaleStep = 0.02f;
			hookEvent = true;
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP){			
			scaleStep = -0.02f;
			hookEvent = false;
			if (pressListener != null && in(event.getX(), event.getY())) {
				// Fires only if more than 100 ms passed since the last release inside, no fade or
				// timed removal is active, and the button is still attached; mPressDelay updates
				// even when blocked.
				if (System.currentTimeMillis() - mPressDelay > 100 &&  mSlowRemoveSpeed == 0 && mSlowRemoveTime == 0 && getParent() != null) {
					DBUtil.mLastErrInfo = "SButton Press: "+(aText!=null?aText.mString:id);
					pressListener.itemPressed(id,this);
				}
				mPressDelay = System.currentTimeMillis();
			}
			return true;
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_MOVE){
			// Dragging back inside at rest grows the button again, and leaving it at full size
			// shrinks it.
			if (in(event.getX(), event.getY()) && scale <= 1.f && scaleStep == 0)
				scaleStep = 0.02f;
			else if (!in(event.getX(), event.getY()) && scale >= 1.1f && scaleStep == 0)
				scaleStep = -0.02f;
		} 
		// True while a press is being tracked, so later events of that gesture stay with this
		// button.
		return hookEvent;
	}

	@Override
	public float getWidth() {
		return width*mBaseScale*AngleSurfaceView.rScaleX;
	}
	
	@Override
	public float getHeight() {
		return height*mBaseScale*AngleSurfaceView.rScaleY;
	}
	
	@Override
	public void step(float aInterval) {
		if (!isVisible()) {
			super.step(aInterval);
			return;
		}
		// A zero width means the size was never measured, so it is measured here.
		if (width == 0)
			init();
		
		if (mSlowRemoveSpeed != 0) {
			alphaBlink += mSlowRemoveSpeed;
			// A fade-out removes the button when alpha reaches 0, and a fade-in stops at 1.
			if (alphaBlink <= 0 && mSlowRemoveSpeed < 0 && getParent() != null)
				getParent().removeObject(this);
			else if (alphaBlink >= 1 && alphaBlink > 0) {
				mSlowRemoveSpeed = 0;
			}
			doDraw = true;
		} else if (mSlowRemoveTime > 0)	  {
			// Timed removal counts down by aInterval and then detaches the button.
			mSlowRemoveTime -= aInterval;
			if (mSlowRemoveTime <= 0) {
				mSlowRemoveTime = 0;
				getParent().removeObject(this);
			}
		} else if (mBlinking) {
			// Blinking bounces alpha between 0 and 1 in 0.05 steps.
			alphaBlink += alphaBlinkStep;
			if (alphaBlink > 1) {
				alphaBlink = 1;
				alphaBlinkStep = -alphaBlinkStep;
			} else if (alphaBlink < 0) {
				alphaBlink = 0;
				alphaBlinkStep = -alphaBlinkStep;
			}
			doDraw = true;
		}

		if (scaleStep == 0) {
			super.step(aInterval);
			return;
		}
				
		scale += scaleStep;
		// Clamps scale to 1.0–1.1, so a 0.02 step reaches either end in five frames.
		if (scale > 1.1) { scaleStep = 0;scale = 1.1f;}
		if (scale < 1.f) { scaleStep = 0;scale = 1.f;}
		
	    doDraw = true;
		super.step(aInterval);
		
	}

	public void init() {
		if (btn != null) {
			width = Math.abs(btn[2]);																 			
			height = Math.abs(btn[3]);
		} else if (aText != null) {
			// With noTextScale the text is drawn unscaled, so dividing here cancels the rScaleX
			// that getWidth and getHeight multiply back in.
			width = aText.getWidth()/(noTextScale?AngleSurfaceView.rScaleX:1.f);
			height = aText.getHeight()/(noTextScale?AngleSurfaceView.rScaleX:1.f);
		}
	}
	
	public void setText(String aText) {
		if (this.aText != null) {
			this.aText.set(aText);
			init();
			doDraw = true;
		}
	}

	public void remove(int aInterval) {
		if (getParent() == null) return;
		// Fades out from full alpha over aInterval steps; step removes the button at 0.
		mSlowRemoveSpeed = -1.f/(float)aInterval;
		alphaBlink = 1;
	}
	
	public void removeAfter(float aInterval) {
		if (getParent() == null) return;
		mSlowRemoveTime = aInterval;
		alphaBlink = 1;
	}

	public void setBlink(boolean aBlink) {
		mBlinking = aBlink;
	}
}
