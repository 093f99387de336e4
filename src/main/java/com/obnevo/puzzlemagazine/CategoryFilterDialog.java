/*
 * Shows a full-screen, dimmed, scrollable list of category filter buttons drawn with OpenGL, kept
 * as one shared instance that init or show creates. show makes it visible and builds the buttons
 * through initMenu. step then counts three timers down from ANIMATE_TIME and calls relayout each
 * time, so buttons slide in, slide out, or fade while being replaced. A tap on a button reaches
 * itemPressed through IPressButton, which logs the choice, applies the filter on the magazine UI
 * and starts the closing timer. When that timer runs out, step hides the dialog, detaches it from
 * its parent and clears the shared instance, so the next show builds a new one.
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

public class CategoryFilterDialog extends ScreenObject implements IPressButton {

	Context mContext;
	ArrayList<DialogButton> mButtons = new ArrayList<>();
	/**
	 * Holds old buttons replaced by a later initMenu call; they stay attached and are laid out and
	 * faded by animate_change until step detaches them once that timer drops below zero.
	 */
	ArrayList<DialogButton> mButtonsRemove = new ArrayList<>();
	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	
	/**
	 * Last chosen category id: 0 for all sets, 9999 for the extra option, otherwise an index into
	 * category_names.
	 */
	private int filter_category;
	/**
	 * Drag anchor: the touch y where the current scroll drag began (0 means no drag in progress)
	 * and the shift value at that moment.
	 */
	private float saved_y;
	private float saved_shift;
	
	/**
	 * _paint is the array passed with every filled rectangle in both draw methods; _shadow_v is
	 * passed only for the strip under each button.
	 */
	protected int[] _paint = new int[] { 8*86, 8*2 + 7, 16, -16 };
	protected int[] _shadow_v = new int[] { 216, 8*24+4, 2, -8 };
	
    /**
     * Countdown timers for opening, closing and replacing buttons, in the units of step's
     * timeDelta and running from ANIMATE_TIME to 0; animate_start already starts at 0.3, so a
     * fresh dialog opens with the fade-in.
     */
    private float animate_start = 0.3f;
    private float animate_end;
    private float animate_change;

    private static final float ANIMATE_TIME = 0.3f;
	
	/**
	 * max_height is the total height of the laid-out list and decides whether touches scroll or
	 * close; shift is the vertical scroll offset, kept between roHeight - max_height and 0.
	 */
	private float max_height; 
	private float shift;  
	
	String[] category_names;
	
	public CategoryFilterDialog(AngleSurfaceView glSurfaceView, Context context, AngleObject parent) {
		mContext = context;
		this.mGLSurfaceView = glSurfaceView;
		m_parent = parent;
		setVisible(false);
		
		// Index 0 is an empty placeholder, so button ids 1 to 7 index this array directly;
		// itemPressed relies on that.
		if(category_names == null){
			category_names = new String[]{"",
				Game.r.getString(R.string.cat_crosswords),
				Game.r.getString(R.string.cat_keywords),
				Game.r.getString(R.string.cat_numbers),
				Game.r.getString(R.string.cat_nonograms),
				Game.r.getString(R.string.cat_linkapix),
				Game.r.getString(R.string.cat_words),
				Game.r.getString(R.string.cat_logic)};
		}
		
		m_parent.addObject(this);
	}
	
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if(!isVisible()) return;
				
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float transp = 1.0f;
		// Transparency follows whichever timer is running: opening uses 1 - start/ANIMATE_TIME
		// (0.15 left gives 0.5), and closing uses end/ANIMATE_TIME, fading to 0.
		if(animate_start > 0 || animate_end > 0){
			if(animate_start > 0){
				transp = 1f - animate_start/ANIMATE_TIME;
			}else{
				transp = animate_end/ANIMATE_TIME;
			}
		}
		gl.glColor4f(0f, 0f, 0f, 0.6f*transp);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		super.draw(gl);
	}
	
	private void initMenu(){
		// When called again while buttons exist, the old ones are flagged and moved to
		// mButtonsRemove so they slide out as the new set appears, instead of vanishing.
		if(mButtons.size() > 0){
			for(DialogButton db:mButtons){
				db.removing = true;
				mButtonsRemove.add(db);
			}
			mButtons.clear();
			animate_change = ANIMATE_TIME;
		}
		
		
		filter_category = 0;
		DialogButton db = new DialogButton(0, Game.r.getString(R.string.all_sets), this, this);
		mButtons.add(db);

		// The extra option exists only with Game.lang_ru and uses id 9999 so it cannot clash with
		// the category indices handled in itemPressed.
		if(Game.lang_ru) {
			db = new DialogButton(9999, Game.r.getString(R.string.words_magic), this, this);
			mButtons.add(db);
		}
		
		for(int i = 1; i < CategoryFilterDialog.this.category_names.length; i++){
			db = new DialogButton(i, CategoryFilterDialog.this.category_names[i], this, this);
			mButtons.add(db);
		}

		
		// Buttons enter the scene in reverse list order, while mButtons keeps top-to-bottom order
		// for relayout.
		for(int i = mButtons.size() - 1; i >= 0; i--){
			addObject(mButtons.get(i));
		}
		
        // Restarting the opening timer makes relayout pull the list down from above and makes draw
        // fade in.
        animate_start = ANIMATE_TIME;
		
		added();
	}
	
	@Override
	public void added(){
		// Lays the buttons out first, so they already have bounds when the base class handles
		// being added.
		relayout();
		super.added();
	}
	
	private void relayout2(){
		float click_button_width = 0.7f*AngleSurfaceView.roWidth;
		float click_button_height = 150*AngleSurfaceView.rScaleX;
		float click_button_y = shift + 0.5f*click_button_height;
		for(DialogButton db:mButtons){
			db.setBounds(AngleSurfaceView.roWidth/2-click_button_width/2, click_button_y, click_button_width, click_button_height);
			click_button_y += 1.2f*click_button_height;
		}
		max_height = click_button_y - shift;
	}


	/**
	 * Makes each button 70 percent of the screen width, centred, and 135*rScaleX tall, with tops
	 * 1.2 heights apart starting half a height below shift; with rScaleX 1 and shift 0 the tops
	 * are 67.5, 229.5, 391.5 and so on. The opening timer pulls buttons toward the first slot,
	 * while the closing and replacing timers push x leftward.
	 */
	private void relayout(){
		float click_button_width = 0.7f * AngleSurfaceView.roWidth;
		float click_button_height = 135 * AngleSurfaceView.rScaleX;
		float click_button_y = shift + 0.5f * click_button_height;
		float move_right = AngleSurfaceView.roWidth / 2 - click_button_width / 2;

		// Opening offset: halfway through (fraction 0.5) the first top becomes shift - 0.5h, and
		// the pull inside the loop then moves it to shift.
		if (animate_start > 0) {
			click_button_y -= 2 * click_button_height * (animate_start / ANIMATE_TIME);
		}

		float x = move_right;
		for (int i = 0; i < mButtons.size(); i++) {
			// While closing, every button moves left; buttons nearer the top get the larger
			// multiplier (size - i + 1) and travel further.
			if (animate_end > 0) {
				x = move_right - (click_button_width + move_right) * ((mButtons.size() - i + 1) * ANIMATE_TIME) * (1 - animate_end / ANIMATE_TIME);
			}

			if(animate_start > 0){
				click_button_y -= (click_button_y - (shift + 0.5f*click_button_height))*(animate_start/ANIMATE_TIME);
			}

			DialogButton db = mButtons.get(i);
			db.setBounds(x, click_button_y, click_button_width, click_button_height);
			click_button_y += 1.2f * click_button_height;
		}

		// Buttons being removed slide out from the top of the list
		float remove_y = shift + 0.5f * click_button_height;
		for (int i = 0; i < mButtonsRemove.size(); i++) {
			if (animate_change > 0) {
				x = move_right - (click_button_width + move_right) * ((mButtonsRemove.size() - i + 1) * ANIMATE_TIME) * (1 - animate_change / ANIMATE_TIME);
			}
			DialogButton db = mButtonsRemove.get(i);
			db.setBounds(x, remove_y, click_button_width, click_button_height);
			remove_y += 1.2f * click_button_height;
		}

		// With no timer running, this equals 0.5h + n*1.2h, for example 1525.5 for nine buttons at
		// h 135.
		max_height = click_button_y - shift;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(super.onTouchEvent(event)) return true;
		// Touches the base handler did not consume are swallowed during opening or closing, so
		// nothing is chosen or scrolled mid-animation.
		if(animate_end > 0 || animate_start > 0) return true;
		// When the whole list fits on screen, lifting a finger anywhere closes the dialog;
		// otherwise the touch drives scrolling.
		if(max_height < AngleSurfaceView.roHeight) {
			if(event.getAction() == MotionEvent.ACTION_UP){
				hide();	
			}
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN){
			// Down and up reset the anchor, so the next move starts a fresh drag.
			saved_y = 0;
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			if(saved_y == 0){
				saved_y = event.getY();
				saved_shift = shift;
			}
			// The drag offset is added to the shift saved at drag start and then clamped to
			// [roHeight - max_height, 0]; for example, max_height 2000 on a 1200-high screen
			// allows shift from -800 to 0.
			shift = saved_shift + (event.getY() - saved_y);
			if(shift > 0) shift = 0;
			if(shift < -max_height + AngleSurfaceView.roHeight) shift = -max_height + AngleSurfaceView.roHeight;
			relayout();
		}
		return true;
	}

	
	/**
	 * One row of the list; it reports taps to its listener and reads the dialog's timers when
	 * drawing.
	 */
	class DialogButton extends ScreenObject {		
		AngleString aText;
		float ra, rg, rb, s_y;
		ScreenObject _parent;
		IPressButton _listener;
		int _id;
		boolean pressed;
        public boolean removing;
		
		public DialogButton(int id, String title, ScreenObject parent, IPressButton listener) {
			aText = new AngleString(Game.mainFont, title, 0, 0, 0);
			_parent = parent;
			_listener = listener;
			_id = id;
			// Seeding with the id gives each id the same stripe colour every time the list is
			// built.
			Random r = new Random(id);
			ra = r.nextFloat();
			rg = r.nextFloat();
			rb = r.nextFloat();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if(event.getAction() == MotionEvent.ACTION_DOWN)	{
				pressed = true;
				s_y = event.getY();
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				pressed = false;
				float dy = event.getY() - s_y;
				// Counts as a tap only if the finger moved less than 20*rScaleX vertically between
				// down and up; longer travel returns false, leaving the touch unconsumed.
				if(Math.abs(dy) < 20*AngleSurfaceView.rScaleX){
					_listener.itemPressed(_id, null);
				}else{
					return false;
				}
			}
			// Moves are never consumed, so dragging over a button stays available for scrolling.
			if(event.getAction() == MotionEvent.ACTION_MOVE)	{
				return false;
			}
			return true;
		}
		
		@Override
		public void draw(GL10 gl) {
            float transp = 1.0f;
            if(animate_end > 0){
                transp = animate_end/ANIMATE_TIME;
            }
            // Removing buttons follow the replace timer rather than the closing one.
            if(removing){
                transp = animate_change/ANIMATE_TIME;
            }
			// Layers from bottom to top: light face, darker face while pressed, a strip just below
			// the button, a 2-unit line along its bottom edge, the id-coloured stripe over the
			// left 2 percent, and the title inset 35*rScaleX and centred vertically.
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aText.color(0.3f, 0.3f, 0.3f, transp);
			gl.glColor4f(0.97f, 0.97f, 0.97f, transp);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if(pressed){
			    gl.glColor4f(0.9f, 0.9f, 0.9f, transp);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            gl.glColor4f(1f, 1f, 1f, 0.6f*transp);
            G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12*AngleSurfaceView.rScaleInch);
            gl.glColor4f(0.78f, 0.78f, 0.78f, transp);
            G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
            gl.glColor4f(ra, rg, rb, transp);
			G.draw(gl, _paint, rx(), ry(), getWidth()*0.02f, getHeight());
			aText.mPosition.set(rx() + 35*AngleSurfaceView.rScaleX, ry() + getHeight()/2 - aText.getHeight()/2);
			aText.draw(gl);

            doDraw = false;
            super.draw(gl);
		}
	}

	/**
	 * Shared instance used by the static show and hide; it is null after closing completes.
	 */
	static CategoryFilterDialog mInstance;
	
	public static void init(AngleSurfaceView surfaceView, Context context, AngleObject parent) {
		mInstance = new CategoryFilterDialog(surfaceView, context, parent);
	}
	
	/**
	 * Creates the dialog against the game's surface and magazine UI if none exists, then rebuilds
	 * the buttons and starts the opening animation.
	 */
	public static void show() {
		if(mInstance == null) 
			mInstance = new CategoryFilterDialog(Game.Instance.mGLSurfaceView, Game.Instance,  Game.mMagazineUI);
		mInstance.setVisible(true);
		mInstance.initMenu();
	}
	
	/**
	 * Only starts the closing timer; step does the hiding and detaching once it runs out. Does
	 * nothing when no dialog exists.
	 */
	public static void hide() {
		if(mInstance != null) mInstance.animate_end = ANIMATE_TIME;
	}

	@Override
	public void step(float timeDelta){
		if(animate_start > 0){
			animate_start -= timeDelta;
			// The opening timer is clamped at 0, so draw and relayout see the finished state.
			animate_start = animate_start<0?0:animate_start;
			relayout();
		}
		if(animate_end > 0){		
			animate_end -= timeDelta;
			relayout();
			// Teardown waits until the counter reaches zero, after a final relayout.
			if(animate_end <= 0){
				animate_end = 0;		
				setVisible(false);
				this.m_parent.removeObject(mInstance);
				mInstance = null;
			}
		}
        if(animate_change > 0){
            animate_change -= timeDelta;
            relayout();
            // Removed buttons are detached only after the timer passes below zero, so they stay
            // drawn through the whole slide-out.
            if(animate_change < 0){
                for(DialogButton db:mButtonsRemove){
                    removeObject(db);
                }
                mButtonsRemove.clear();
            }
        }
		super.step(timeDelta);
	}

	@Override
	public void itemPressed(int index, SButton button) {
		filter_category = index;
		// Ids 9999 and 0 have no entry in category_names, so they get fixed labels; every other id
		// indexes the array.
		if(filter_category == 9999){
			Game.sendTrackAdEvent("Фильтр", Game.r.getString(R.string.words_magic), "Фильтр: " + filter_category, filter_category);
		}else if(filter_category == 0){
			Game.sendTrackAdEvent("Фильтр", "Все Издания", "Фильтр: " + filter_category, filter_category);
		}else {
			Game.sendTrackAdEvent("Фильтр", category_names[filter_category], "Фильтр: " + filter_category, filter_category);
		}
		Game.mMagazineUI.setCategoryFilter(filter_category, true);
		hide();
	}
}
