/*
 * Shows a dimmed, scrollable overlay with a two-level choice list: first vendors, then the sets of
 * the chosen vendor, and passes the choice to Game.mMagazineUI.setFilter. A single static instance
 * is built lazily by show and opened at level 0, and hide only starts a fade-out. step counts down
 * three timers (appear, close, level change) and calls relayout each frame, which places rows from
 * the scroll offset and those timers. Touches go to the row buttons first; whatever they do not
 * consume either scrolls a tall list or closes a short one.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class FilterDialog extends ScreenObject implements IPressButton {


	/**
	 * Length of each animation, in the same units as the delta passed to step.
	 */
	private static final float ANIMATE_TIME = .3f;

	/**
	 * Texture crop rectangle passed to G.draw for the flat fills here and in the row buttons.
	 */
	protected int[] _paint = {688, 23, 16, -16};
	AngleSurfaceView mGLSurfaceView;
	Context mContext;
	AngleObject m_parent;
	/**
	 * Shared dialog; step sets it to null once the close animation ends, so the next show builds a
	 * fresh one.
	 */
	static FilterDialog mInstance;
	private int menu_level;
	/**
	 * animate_start begins at full length, so a new dialog starts in its appear animation;
	 * animate_end stays 0 until hide.
	 */
	private float animate_start = ANIMATE_TIME, animate_end;	
	ArrayList<DialogButton> mButtons = new ArrayList<DialogButton>();
	/**
	 * Rows of the previous level, still children while they slide out, until animate_change runs
	 * out.
	 */
	ArrayList<DialogButton> mButtonsRemove = new ArrayList<DialogButton>();
	/**
	 * Height of the whole column as last laid out; it decides between tap-to-close and
	 * drag-to-scroll.
	 */
	private float max_height;
	/**
	 * Vertical scroll offset, kept between roHeight - max_height and 0.
	 */
	private float shift;
	private float saved_shift;
	/**
	 * 0 means no drag is in progress; the first move event records the start point.
	 */
	private float saved_y;
	private int filter_vendor;
	private float animate_change;
	

	public FilterDialog(AngleSurfaceView view, Context context, AngleObject parent) {
		mContext = context;
		mGLSurfaceView = view;
		m_parent = parent;
		setVisible(false);
		m_parent.addObject(this);
	}
	@Override
	public void draw(GL10 gl) {
		// Background alpha rises during the appear animation and falls during the close one; for
		// example animate_start 0.15 of 0.3 gives 1 - 0.5 = 0.5, and the overlay is drawn at 0.6
		// of that before the child rows.
		this.doDraw = false;
		if(!isVisible())
			return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float alpha = 1;
		if(animate_start > 0 || animate_end > 0) {
			alpha = animate_start > 0 ? 1 - animate_start/ANIMATE_TIME : animate_end / ANIMATE_TIME;
		}
		gl.glColor4f(0, 0, 0, alpha * .6f);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		super.draw(gl);
	}
	

	/**
	 * Any current rows are marked as removing and moved to mButtonsRemove so they can slide out
	 * while the new level appears.
	 */
	private void initMenu(int level) {
		if(mButtons.size() > 0) {
			for(DialogButton button : mButtons) {
				button.removing = true;
				mButtonsRemove.add(button);
			}
			mButtons.clear();
			animate_change = ANIMATE_TIME;
		}
		if(level == 0) {
			// Resetting the vendor makes the "all vendors" row (id 0) apply vendor 0 with set 0.
			filter_vendor = 0;
			DialogButton button = new DialogButton(0, Game.r.getString(R.string.all_vendors), this, this);
			mButtons.add(button);
			
			for(Iterator<Vendor> i = Game.mMagazineUI._vendors.values().iterator(); i.hasNext();) {
				Vendor vendor = i.next();
				button = new DialogButton(vendor.id, vendor.name, this, this);
				mButtons.add(button);
			}
		} else if(level == 1) {

			DialogButton button = new DialogButton(0, Game.r.getString(R.string.all_sets), this, this);
			mButtons.add(button);
			// Finds the chosen vendor by a linear search; if no id matches, only the "all sets"
			// row is shown.
			Vendor vendor2 = null;
			for(Iterator<Vendor> i = Game.mMagazineUI._vendors.values().iterator(); i.hasNext();) {
				Vendor vendor = i.next();
				if(vendor.id == filter_vendor) {
					vendor2 = vendor;
					break;
				}
			}
			if(vendor2 != null) {
				for(Iterator<BookSet> i = vendor2.sets.values().iterator(); i.hasNext();) {
					BookSet set = i.next();
					button = new DialogButton(set.id, set.name, this, this);
					mButtons.add(button);
				}
			}
		}
		for(int i = mButtons.size() - 1; i >= 0; --i) {
			this.addObject(mButtons.get(i));
		}
		// Scroll returns to the top and the appear animation restarts; added() then lays out the
		// new rows.
		menu_level = level;
		shift = 0;
		animate_start = ANIMATE_TIME;
		added();
	}
	
	@Override
	public void added() {
		relayout();
		super.added();
	}

	private void relayout2() {
		float width = AngleSurfaceView.roWidth * .7f;
		float height = AngleSurfaceView.rScaleX * 150;
		float offset_y = shift + height * .5f ;
		for(DialogButton button : mButtons) {
			button.setBounds(AngleSurfaceView.roWidth/2 - width/2, offset_y, width, height);
			offset_y += height * 1.2f;
		}
		max_height = offset_y - shift;
	}

	/**
	 * Rows are 70% of the screen width, centred, 150 * rScaleX tall and 1.2 heights apart. With no
	 * animation running they sit at shift + h/2, + 1.2h, + 2.4h and so on.
	 */
	private void relayout() {
		float width = AngleSurfaceView.roWidth * .7f;
		float height = AngleSurfaceView.rScaleX * 150;
		float offset_y = shift + height * .5f ;
		float offset_x = AngleSurfaceView.roWidth/2 - width/2;
		// During the appear animation the column starts up to two row heights higher.
		if(animate_start > 0)
			offset_y -= animate_start/ANIMATE_TIME* height * 2;
		for(int i = 0; i < mButtons.size(); ++i) {
			if(animate_end > 0) {
				// Closing slides every row left, and lower indexes get a larger factor. With three
				// rows, row 0 moves 1.2 times its right edge and row 2 moves 0.6 times, so the top
				// rows leave first.
				offset_x = AngleSurfaceView.roWidth/2 - width/2 - (width + AngleSurfaceView.roWidth/2 - width/2) * (mButtons.size() - i + 1)*.3f * (1 - animate_end / ANIMATE_TIME);
			}
			if(animate_start > 0) {
				// Each row's distance from the top is shrunk by the remaining fraction, so the
				// rows start bunched and fan out as the timer reaches 0.
				offset_y -= (animate_start/ANIMATE_TIME) * (offset_y - (shift + height * .5f ));
			}
			mButtons.get(i).setBounds(offset_x, offset_y, width, height);
			offset_y += height * 1.2f;
		}
		// Outgoing rows keep a plain stack from the top and slide left under animate_change with
		// the same staggered formula.
		float remove_y = shift + height * .5f ;
		
		for(int i = 0; i < mButtonsRemove.size(); ++i) {
			if(animate_change > 0) {
				offset_x = AngleSurfaceView.roWidth/2 - width/2 - (width + AngleSurfaceView.roWidth/2 - width/2) * (mButtonsRemove.size() - i + 1)*.3f * (1 - animate_change / ANIMATE_TIME);
			}
			mButtonsRemove.get(i).setBounds(offset_x, remove_y, width, height);
			remove_y += height * 1.2f;
		}
		max_height = offset_y - shift;
	}

	/**
	 * A touch that no row consumed is swallowed during appear or close. It closes the dialog on
	 * release if the list fits the screen, and otherwise drags the list. This always returns true,
	 * so nothing behind the dialog sees the touch.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if(!super.onTouchEvent(event)) {
			if(animate_end > 0 || animate_start > 0)
				return true;
			if(max_height < AngleSurfaceView.roHeight) {
				if(event.getAction() == MotionEvent.ACTION_UP) {	
					hide();
				}
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
					saved_y = 0;
				} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
					if(saved_y == 0) {
						saved_y = event.getY();
						saved_shift = shift;
					}
					shift = saved_shift + (event.getY() - saved_y);
					// Clamps the scroll. For example, max_height 1500 and roHeight 1000 allow
					// shift from -500 to 0.
					shift = shift > 0 ? 0 : shift < -max_height + AngleSurfaceView.roHeight ? -max_height + AngleSurfaceView.roHeight : shift;
					relayout();
				}
			}
		}		
		return true;
	}

	public static void init(AngleSurfaceView mGLSurfaceView, Context mContext, AngleObject parentScreen) {
		mInstance = new FilterDialog(mGLSurfaceView, mContext, parentScreen);
	}
	public static void show() {
		// This also covers show after a finished hide, because step has set mInstance to null.
		if(mInstance == null) 
			mInstance = new FilterDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		mInstance.setVisible(true);
		mInstance.initMenu(0);
	}
	
	public static void hide() {
		if(mInstance != null) {
			// Removal happens later in step, when this timer expires.
			mInstance.animate_end = ANIMATE_TIME;
		}
	}

	@Override
	public void step(float delta) {
		if(animate_start > 0) {
			animate_start -= delta;
			animate_start = animate_start < 0 ?  0 : animate_start;
			relayout();
		}
		if(animate_end > 0) {
			animate_end -= delta;
			relayout();
			// On expiry the dialog is hidden, detached from its parent and the static reference is
			// cleared.
			if(animate_end <= 0) {
				animate_end = 0;
				setVisible(false);
				m_parent.removeObject(mInstance);
				mInstance = null;
			}
		}
		if(animate_change > 0) {
			animate_change -= delta;
			relayout();
			// Outgoing rows are removed only once the timer goes below 0, after their last faded
			// frame.
			if(animate_change < 0) {
				for(DialogButton i : mButtonsRemove) {
					removeObject(i);
				}
				mButtonsRemove.clear();
			}
		}
		super.step(delta);
	}

	@Override
	public void itemPressed(int id, SButton button) {
		// Id 0 is the "all" row at either level. At level 0 filter_vendor was reset to 0, so it
		// applies (0, 0); at level 1 it applies the chosen vendor with set 0.
		if(id == 0) {
			Game.mMagazineUI.setFilter(filter_vendor, 0, true);
			hide();
			return;
		}
		switch (menu_level) {
		case 0:
			filter_vendor = id;
			initMenu(1);
			break;
		case 1:
			Game.mMagazineUI.setFilter(filter_vendor, id, true);
			hide();
			break;

		default:
			break;
		}
		
	}


	/**
	 * One list row: a light bar with text, a coloured stripe on the left, a shadow and a divider
	 * line, reporting taps to the listener by id.
	 */
	class DialogButton extends ScreenObject {

		boolean pressed;
		ScreenObject _parent;
		IPressButton _listener;
		AngleString aText;
		int _id;
		float pressStartY;
		public boolean removing;
		float redTint, greenTint, blueTint;

		public DialogButton(int id, String name, ScreenObject parent, IPressButton listener) {
			aText = new AngleString(Game.mainFont, name, 0, 0, 0);
			_parent = parent;
			_listener = listener;
			_id = id;
			// Seeding with the id gives the same stripe colour to the same id every time.
			Random rnd = new Random(id);
			redTint = rnd.nextFloat();
			greenTint = rnd.nextFloat();
			blueTint = rnd.nextFloat();
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				pressStartY = event.getY();
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// A release counts as a tap only if the finger moved less than 20 * rScaleX
				// vertically (30 at rScaleX 1.5). Otherwise the row returns false so the dialog
				// treats the touch as a drag.
				if(Math.abs(event.getY() - pressStartY) < 20*AngleSurfaceView.rScaleX)
					_listener.itemPressed(_id, null);
				else 
					return false;
			}
			// Move events return false so they reach the dialog's scrolling code.
			return (event.getAction() == MotionEvent.ACTION_MOVE) ? false : true;
		}
		
		public void draw(GL10 gl) {
			float alpha = 1;
			if(animate_end > 0) {
				alpha = animate_end / ANIMATE_TIME;
			}
			// Outgoing rows fade with the level-change timer, which overrides the close fade.
			if(removing) {
				alpha = animate_change / ANIMATE_TIME;
			}
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aText.color(.3f, .3f, .3f, alpha);
			gl.glColor4f(.97f, .97f, .97f, alpha);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			if(pressed) {
				gl.glColor4f(.9f, .9f, .9f, alpha);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(1, 1, 1, alpha * .6f);
			G.draw(gl, _shadow_v, rx(), ry() + getHeight() -1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
			gl.glColor4f(.78f, .78f, .78f, alpha);
			G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
			gl.glColor4f(redTint, greenTint, blueTint, alpha);
			// The tint stripe takes 2% of the row width; the text is inset by 35 * rScaleX and
			// centred vertically.
			G.draw(gl, _paint, rx(), ry(), getWidth() * .02f, getHeight());

			aText.mPosition.set(rx() + AngleSurfaceView.rScaleX * 35, ry() + getHeight()/2  -aText.getHeight()/2);
			aText.draw(gl);
			doDraw = false;
			super.draw(gl);
		}
	}
	/**
	 * Crop rectangle for the shadow strip drawn under each row.
	 */
	protected int[] _shadow_v = {216, 196, 2, -8};
	
}
