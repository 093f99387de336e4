/*
 * Shows a full-screen dimmed dialog, drawn with OpenGL, that asks the user to pick a sex and an
 * age, and calls CoinsDialog.mInstance.addCoinsForInfo() when Done is pressed. show() creates one
 * shared instance on first use, then init() builds two sex buttons, Done, Cancel and an age slider
 * as child objects, and relayout() positions them. Buttons report taps to itemPressed() through
 * IPressButton. Done only acts after a sex button and the slider have both been touched, which
 * checkOkEnabled() tracks. The static age() and sex() read the slider's stored choice.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class AgeSelectDialog extends ScreenObject implements IPressButton {
	/**
	 * Created lazily by show(); the static age() and sex() dereference it, so calling them before
	 * any show() throws a NullPointerException.
	 */
	static AgeSelectDialog mInstance;
	ArrayList<DialogButton> mButtons = new ArrayList<DialogButton>();
	private DialogButton mBtnCancel;
	private DialogButton mBtnOk;
	AngleObject m_parent;
	private DialogButton mBtnMale;
	private DialogButton mBtnFemale;
	private DialogSlider mSliderAge;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	
	/**
	 * Texture regions passed to G.draw with Game.mGameTexture; _paint is used for every solid
	 * fill, and _shadow_v for the strip under each button.
	 */
	protected int[] _paint = {  688, 23, 16, -16 };
	protected int[] _shadow_v = {216, 196, 2, -8};
	private float max_height;
	public AgeSelectDialog(AngleSurfaceView glSurfaceView, Context ctx, AngleObject parent) {
		mContext = ctx;
		mGLSurfaceView = glSurfaceView;
		m_parent = parent;
		setVisible(false);
	}
	
	/**
	 * Paints a 95% opaque black quad over the whole surface so the UI behind is dimmed, then lets
	 * super.draw render the child controls on top.
	 */
	public void draw(GL10 gl) 
	{
		doDraw = false;
		if(!isVisible()) return;
		G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);
		gl.glColor4f(0, 0, 0, 0.95f);
		G.draw(gl, _paint,0,0,AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		
		super.draw(gl);
	}
	
	@Override
	public void added() {
		relayout();
		super.added();
	}
	
	/**
	 * Sizes everything from the surface: with roWidth 1000 and rScaleX 1, the dialog is 700 wide
	 * from x 150, rows are 150 high, Male sits at x 150 and Female at x 535 (each 315 wide), the
	 * slider is at y 600, and Cancel/Done sit 210 above the bottom edge.
	 */
	private void relayout() {
		float d_width = AngleSurfaceView.roWidth * 0.7f;
		float c_width = d_width;
		float d_height = AngleSurfaceView.rScaleX*150;
		
		float d_left = AngleSurfaceView.roWidth/2 - d_width/2;
		float d_top = d_height;
		mBtnMale.setBounds(d_left, d_top, d_width * 0.45f, d_height);
		mBtnFemale.setBounds(d_left + d_width * 0.55f, d_top, d_width * 0.45f, d_height);
		mSliderAge.setBounds(d_left, d_top + d_height*3, d_width, d_height);
		
		mBtnCancel.setBounds(d_left, AngleSurfaceView.roHeight - d_height*1.4f, c_width * 0.45f, d_height);
		mBtnOk.setBounds(d_left+ d_width * 0.55f, AngleSurfaceView.roHeight - d_height*1.4f, c_width * 0.45f, d_height);

		// Cancel is always drawn at full alpha; Done stays at half alpha until checkOkEnabled
		// turns it on.
		mBtnCancel.enabled = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Children get the event first; only touches none of them consumed reach the checks below.
		if(super.onTouchEvent(event)) return true;
		// An unconsumed lift of the finger closes the dialog while max_height is below the screen
		// height.
		if(max_height < AngleSurfaceView.roHeight) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				hide();
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP
		||event.getAction() == MotionEvent.ACTION_DOWN){
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE){
			relayout();
		}
		return true;
	}
	public static void show()
	{
		if(mInstance == null){
			mInstance = new AgeSelectDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
			mInstance.init();
		}
		// hide() removes the dialog from its parent, so each show re-adds it; init must run before
		// relayout because relayout dereferences the controls it creates.
		mInstance.m_parent.addObject(mInstance);
		mInstance.setVisible(true);
		mInstance.relayout();
	}
	private void init() {
		// Ids 1 to 4 select the branches of itemPressed; the colour calls replace the seeded
		// default stripe colour.
		mBtnMale = new DialogButton(1, Game.r.getString(R.string.info_male),this, this);
		mBtnMale.color(0.4f, 0.6f, 1);
		addObject(mBtnMale);
		mBtnFemale = new DialogButton(2, Game.r.getString(R.string.info_female),this, this);
		mBtnFemale.color(1,0.57f,0.47f);
		addObject(mBtnFemale);
		mBtnOk = new DialogButton(3, Game.r.getString(R.string.done), this, this);
		mBtnOk.color(0.8f, 0.8f, 0.2f);
		addObject(mBtnOk);
		mBtnCancel = new DialogButton(4, Game.r.getString(R.string.cancel), this, this);
		mBtnCancel.color(1, 0.3f,0.2f);
		addObject(mBtnCancel);
		mSliderAge = new DialogSlider(3, Game.r.getString(R.string.info_age), this);
		mSliderAge.color(0.47f,1,0.47f);
		addObject(mSliderAge);
	}
	public static void hide() {
		if(mInstance == null) return;
		mInstance.setVisible(false);
		mInstance.m_parent.removeObject(mInstance);
	}


	@Override
	public void surfaceChanged() {
		if(isVisible() && getParent() != null) {
			relayout();
		}
		super.surfaceChanged();
	}
	
	/**
	 * A tappable row with a coloured stripe at its left; its default colour comes from a Random
	 * seeded with the id, so it is the same on every run until color() overrides it.
	 */
	class DialogButton extends ScreenObject {
		public DialogButton(int id, String text, ScreenObject n_parent, IPressButton listener) {
			aText = new AngleString(Game.mainFont,text,0,0,0);
			_listener = listener;
			_parent = n_parent;
			_id = id;
			Random r = new Random(id);
			rr = r.nextFloat();
			rg = r.nextFloat();
			rb = r.nextFloat();
		}
		public void color(float r, float g, float b)
		{
			rr = r;
			rg = g;
			rb = b;
		}
		ScreenObject _parent;
		IPressButton _listener;
		AngleString aText;
		int _id;
		boolean pressed;
		/**
		 * For the sex buttons this means "chosen"; for Done it means "may be pressed". draw shows
		 * it through alpha.
		 */
		boolean enabled;
		float s_y;
		float rr,rg,rb;
		public boolean onTouchEvent(android.view.MotionEvent event) {
			doDraw = true;
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				s_y = event.getY();
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// A lift within 20*rScaleX of the press height counts as a tap; a longer vertical
				// drag returns false, so no press is reported.
				if(Math.abs(event.getY()-s_y) < AngleSurfaceView.rScaleX*20) {
					_listener.itemPressed(_id, null);
				} else return false;
			}
			// DOWN and UP are consumed; MOVE returns false.
			if(event.getAction() != MotionEvent.ACTION_MOVE) {
				return true;
			}
			return false;	
		};
		/**
		 * Layers in order: light face, a darker overlay while pressed, shadow strip and 2-pixel
		 * line at the bottom, a coloured stripe 2% of the width on the left, then the label inset
		 * by 35*rScaleX.
		 */
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);
			float alpha = enabled ? 1f : 0.5f;
			aText.color(0.3f,0.3f,0.3f, alpha);
			gl.glColor4f(0.97f,0.97f,0.97f, alpha);
			G.draw(gl, _paint,rx(),ry(),getWidth(), getHeight());
			if(pressed) {
				gl.glColor4f(0.9f,0.9f,0.9f, alpha);
				G.draw(gl, _paint,rx(),ry(),getWidth(), getHeight());
			}
			float shadow_h = AngleSurfaceView.rScaleInch * 12;
			
			gl.glColor4f(1f,1f,1f, 0.6f*alpha);
			G.draw(gl, _shadow_v,rx(),ry()+getHeight()-1,getWidth(),shadow_h);
			gl.glColor4f(0.78f,0.78f,0.78f, alpha);
			G.draw(gl, _paint,rx(),ry()+getHeight()-2,getWidth(),2);
			gl.glColor4f(rr,rg,rb, alpha);
			G.draw(gl, _paint,rx(),ry(),getWidth()*0.02f,getHeight());
			aText.mPosition.set(rx() + AngleSurfaceView.rScaleX*35, ry() + getHeight()/2 - aText.getHeight()/2);
			aText.draw(gl);
			doDraw = false;
			super.draw(gl);
		}
	}
	
	@Override
	public void itemPressed(int id, SButton btn) {
		// Ids 0 and 4 both close without saving; choosing one sex dims the other.
		if(id == 0 ) {
			hide();
		} else if(id == 1 ) {
			mBtnMale.enabled = true;
			mBtnFemale.enabled = false;
			checkOkEnabled();
			mSliderAge.sex = 1;
		} else if(id == 2 ) {
			mSliderAge.sex = 2;
			mBtnMale.enabled = false;
			mBtnFemale.enabled = true;
			checkOkEnabled();
		} else if(id == 3 && mBtnOk.enabled) {
			hide();
			CoinsDialog.mInstance.addCoinsForInfo();
		} else if(id == 4 ) {
			hide();
		}
		doDraw = true;
	}
	
	/**
	 * Only ever switches Done on; later choices cannot switch it back off.
	 */
	private void checkOkEnabled() {
		if((mBtnFemale.enabled || mBtnMale.enabled)&& mSliderAge.enabled) mBtnOk.enabled = true;
	}
	

	
	class DialogSlider extends ScreenObject {
		public DialogSlider(int id, String text, ScreenObject n_parent) {
			aText = new AngleString(Game.mainFont,text,0,0,0);
			aAge = new AngleString(Game.mainDigitFont,"40",0,0,0);
			_parent = n_parent;
			_id = id;
			Random r = new Random(id);
			rr = r.nextFloat();
			rg = r.nextFloat();
			rb = r.nextFloat();
		}
		public void color(float r, float g, float b)
		{
			rr = r;
			rg = g;
			rb = b;
		}
		ScreenObject _parent;
		AngleString aText;
		AngleString aAge;
		int _id;
		boolean pressed;
		boolean enabled;
		float s_y, s_x;
		/**
		 * -1 means never touched; draw replaces it with the middle of the track.
		 */
		float slider = -1;
		float rr,rg,rb;
		float start_slider;
		/**
		 * Matches the initial "40" text shown in aAge, so an untouched slider still reports 40.
		 */
		int age = 40;
		int sex;
		public boolean removing;
		public boolean onTouchEvent(android.view.MotionEvent event) {
			doDraw = true;
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				s_y = event.getY();
				s_x = event.getX();
				start_slider = slider;
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// Even a plain tap without dragging marks the age as chosen.
				enabled = true;
				AgeSelectDialog.this.checkOkEnabled();
			}
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// The knob follows the finger's horizontal offset from where the press began,
				// clamped to the track. Example: width 700 gives a 140-wide knob and range 560;
				// slider 280 gives age (int)(5+95*0.5) = 52, 0 gives 5, and 560 gives 100.
				slider = start_slider + (event.getX() - s_x);
				slider = slider < 0 ? 0 : slider;
				float slider_width = getWidth()*0.2f;
				float slider_range = getWidth()-slider_width;
				slider = slider > slider_range ? slider_range : slider;
				age = (int)(5+95*(slider/slider_range));
				aAge.set(""+age);
				enabled = true;
			}
			return true;	
		};
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);
			float slider_width = getWidth()*0.2f;
			float slider_height = getHeight();
			float slider_range = getWidth()-slider_width;
			aAge.color(1,1,1,enabled ? 1f : 0.2f);
			aText.color(0.3f,0.3f,0.3f, 1);
			gl.glColor4f(0.2f,0.2f,0.2f, 1);
			G.draw(gl, _paint,rx(),ry(),getWidth(), getHeight());
			// an untouched slider starts in the middle
			slider = slider == -1 ? slider_range/2 : slider;
			float slide = slider/slider_range;
			gl.glColor4f(0.97f,0.97f,0.97f, 1);
			G.draw(gl, _paint,rx()+slider_range*slide,ry(),slider_width, slider_height);
			if(pressed) {
				gl.glColor4f(0.9f,0.9f,0.9f, 1);
				G.draw(gl, _paint,rx()+slider_range*slide,ry(),slider_width, slider_height);
			}
			gl.glColor4f(rr,rg,rb, 1);
			G.draw(gl, _paint,rx()+slider_range*slide,ry(),getWidth()*0.01f,slider_height);
			G.draw(gl, _paint,rx()+slider_range*slide+slider_width-getWidth()*0.01f,ry(),getWidth()*0.01f,slider_height);
			// The "age" label rides on the knob, and the number is centred above the track, about
			// one row higher.
			aText.mPosition.set(rx() + slider_range*slide+slider_width/2-aText.getWidth()/2,
					ry() + slider_height/2 - aText.getHeight()/2);
			aText.draw(gl);
			aAge.mPosition.set(rx() + getWidth()/2-aAge.getWidth()/2,
					ry() - getHeight() + getHeight()/2 - aAge.getHeight()/1.8f);
			
			aAge.draw(gl);
			doDraw = false;
			super.draw(gl);
		}
		public int getAge() {
			return age;
		}
		public int getSex() {
			return sex;
		}
	}
	/**
	 * Both need show() to have run at least once, and return the last slider state even if the
	 * dialog was cancelled.
	 */
	public static int age() {
		return mInstance.mSliderAge.getAge();
	}
	public static int sex() {
		return mInstance.mSliderAge.getSex();
	}
};
