/*
 * Shows a magazine as a modal OpenGL dialog: a dark veil, the cover enlarged from its shelf
 * rectangle, info tabs and action buttons. Static show() fills the shared instance with a book,
 * its shelf rectangle and cover crop, then runs initControls() to build the tabs and pick which
 * buttons are visible. step() counts animate_start down for the opening and animate_end down for
 * the closing, and draw() derives every position, size and alpha from those counters each frame. A
 * button release reaches itemPressed(), which acts on the book and then calls doHide() to remove
 * the dialog and free the cover texture. The book field is guarded by mSync between
 * show()/doHide() and draw().
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import com.angle.AngleBitmapTexture;
import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.Magazine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.microedition.khronos.opengles.GL10;

public class BuyOpenDialog extends ScreenObject implements IPressButton {
	/**
	 * Seconds left of the opening animation. The constructor sets it to ANIMATE_TIME and step()
	 * counts it down to 0.
	 */
	private float animate_start;
	/**
	 * Seconds left of the closing fade. It stays 0 while the dialog is open, hide() sets it to
	 * ANIMATE_TIME, and step() calls doHide() when it runs out.
	 */
	private float animate_end;
    private static final float ANIMATE_TIME = 0.3f;
	/**
	 * Cover texture loaded by show() when memory allows. draw() binds it in place of book.mTexture
	 * and _crop, and doHide() deletes it. It is static, so it is shared by every instance.
	 */
	static AngleBitmapTexture aBitmapTexture;
	/**
	 * Instance used by the static show()/hide(). It is created by init() or lazily by show(), and
	 * doHide() clears it so the next show() builds a new dialog.
	 */
	static BuyOpenDialog mInstance;
    /**
     * Formats the magazine date as day.month.year for the right side of the name tab.
     */
    private static DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Shelf rectangle of the cover, set by show(). Entries 0 and 1 are the point the cover
	 * animates from or to, and entry 2 is the shelf width used to scale it.
	 */
	private int[] book_pos;
	
	Context mContext;
	ShopView.Book book;
	DialogButton mBtnSubscribe;
	DialogButton mBtnBuy;
	DialogButton mBtnFree;
	
	DialogButton mBtnOpen;
    DialogButton mBtnArchive;

    DialogButton mBtnOpenLink;
    DialogButton mBtnCancel;

	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	
	/**
	 * Held while book is set or cleared and while draw() reads it, so a frame never uses a book
	 * whose tabs are half built.
	 */
	private static final Object mSync = new Object();
	
	/**
	 * Atlas rectangle in Game.mGameTexture for the shadow strip drawn under the buttons, tabs and
	 * cover.
	 */
	protected int[] _shadow_v = {216, 196, 2, -8};
	/**
	 * Atlas rectangle tinted by glColor4f and used as a plain fill for the veil, panels, borders,
	 * stripes and pressed state.
	 */
	protected int[] _paint = {688, 23, 16, -16};
	
	/**
	 * Copy of book._crop_img, used to draw the cover from book.mTexture when aBitmapTexture is
	 * null.
	 */
	int[] _crop;
	
	/**
	 * Name, score and solved-count rows. initControls() builds them anew for each book.
	 */
	InfoTab mTabName;
	InfoTab mTabScore;
	InfoTab mTabSolved;

	/**
	 * animate_start starts at ANIMATE_TIME so the first frames play the opening. The dialog joins
	 * the parent's tree here but stays invisible until show() sets it visible.
	 */
	public BuyOpenDialog(AngleSurfaceView glSurfaceView, Context context, AngleObject parent) {
		this.animate_start = ANIMATE_TIME;
		this.mContext = context;
		this.mGLSurfaceView = glSurfaceView;
		m_parent = parent;
		setVisible(false);
		
		// The ids are what itemPressed() switches on: 1 buy, 2 free, 3 subscribe, 4 open, 5
		// archive, 7 cancel, 8 link. Id 7 has no case there, so cancel only closes the dialog.
		mBtnSubscribe = new DialogButton(3, Game.r.getString(R.string.subscribe), this, this);
		
		mBtnBuy = new DialogButton(1, Game.r.getString(R.string.purchase), this, this);
		mBtnFree = new DialogButton(2, Game.r.getString(R.string.free_ad), this, this);
        mBtnOpenLink = new DialogButton(8, Game.r.getString(R.string.join), this, this);
        mBtnCancel = new DialogButton(7, Game.r.getString(R.string.join_back), this, this);

		
		mBtnOpen = new DialogButton(4, Game.r.getString(R.string.open), this, this);
        mBtnArchive = new DialogButton(5, Game.r.getString(R.string.to_archive), this, this);

		addObject(mBtnSubscribe);
		addObject(mBtnBuy);
		addObject(mBtnFree);
		addObject(mBtnOpen);
        addObject(mBtnArchive);

        addObject(mBtnOpenLink);
        addObject(mBtnCancel);

        // The link, cancel, open and archive buttons start hidden. initControls() reveals one pair
        // depending on the book.
        mBtnOpenLink.setVisible(false);
        mBtnCancel.setVisible(false);
        mBtnOpen.setVisible(false);
        mBtnArchive.setVisible(false);

        m_parent.addObject(this);
	}
	
	/**
	 * One row with a grey label on the left and an orange value on the right, drawn on a dark
	 * panel with a white border.
	 */
	class InfoTab extends ScreenObject {
		AngleString aTextLeft;
		AngleString aTextRight;
		
		ScreenObject _parent;
		int _id;
		IPressButton _listener;
		boolean pressed;
		
		String ltext;

		public InfoTab(String text_left, String text_right, ScreenObject parent) {
			ltext = text_left;
			aTextLeft = new AngleString(Game.mainFont, text_left, 0, 0, 0);
			aTextRight = new AngleString(Game.mainFont, text_right, 0, 0, 2);
			
			this._parent = parent;
		}

		@Override
		public void draw(GL10 gl) {
			if (!isVisible()) {
				return;
			}
			// When closing, animate_end / ANIMATE_TIME falls from 1 to 0, so the tab fades out.
			// During the opening it stays opaque and slides in through aRightShift in the dialog's
			// draw().
			float alpha;
			if (BuyOpenDialog.this.animate_end > 0) {
				alpha = BuyOpenDialog.this.animate_end / ANIMATE_TIME;
			} else {
				alpha = 1f;
			}
			
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aTextLeft.color(0.83f, 0.83f, 0.83f, alpha);
			aTextRight.color(1f, 0.73f, 0f, alpha);
			
			gl.glColor4f(0.0f, 0.f, 0f, 0.9f * alpha);
			
			G.draw(gl, BuyOpenDialog.this._paint, rx() + 2f, ry() + 2f, getWidth() - 4f, getHeight() - 4f);

			gl.glColor4f(1.0f, 1.0f, 1f, alpha);
			// left border
			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry(), 2f, getHeight());
			// top border
			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry(), getWidth(), 2f);
			// right border
			G.draw(gl, BuyOpenDialog.this._paint, rx() + getWidth() - 2f, ry(), 2f, getHeight());
			// bottom border
			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry() + getHeight() - 2f, getWidth(), 2f);
			
			gl.glColor4f(1.0f, 1.0f, 1f, alpha * 0.6f);
			G.draw(gl, BuyOpenDialog.this._shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
			
			
			float text_left_x = rx() + 30 * AngleSurfaceView.rScaleX;
			float text_left_y = ry() + getHeight() / 2 - aTextLeft.getHeight() / 2;
			
			
			float text_right_x = rx() + getWidth() - 30 * AngleSurfaceView.rScaleX;
			float text_right_y = ry() + getHeight() / 2 - aTextRight.getHeight() / 2;
			
			// If the label would reach into the value, it is cut to fit and given "...". The cut
			// uses the average letter width of the untrimmed ltext. Example: a 20-letter label 400
			// wide gives 20 per letter. With 250 available after the value and the 30+30+40 scaled
			// padding, 12 letters remain and the label becomes the first 12 plus "...". It is only
			// cut when between 1 and length-1 letters fit.
			if (aTextLeft.getWidth() + 30 * AngleSurfaceView.rScaleX > getWidth() - 30 * AngleSurfaceView.rScaleX - aTextRight.getWidth()) {
				float width_letter = aTextLeft.getWidth() / (float)ltext.length();
				float available_width = getWidth() - 30 * AngleSurfaceView.rScaleX - aTextRight.getWidth() - 30 * AngleSurfaceView.rScaleX - 40 * AngleSurfaceView.rScaleX;
				int letters_available = (int)(available_width / width_letter);
				if (letters_available > 0 && letters_available < ltext.length()) {
					String newText = ltext.substring(0, letters_available);
					newText += "...";
					aTextLeft.set(newText);
				}
			}
			
			aTextLeft.mPosition.set(text_left_x, text_left_y);
			aTextLeft.draw(gl);
			
			aTextRight.mPosition.set(text_right_x, text_right_y);
			aTextRight.draw(gl);
			
			this.doDraw = false;
			super.draw(gl);
		}
	}
	
	/**
	 * Labelled button with a coloured stripe on its left edge. It reports its id to the listener
	 * when the touch is released.
	 */
	class DialogButton extends ScreenObject {
		
		AngleString aText;
		boolean pressed;
		ScreenObject _parent;
		int _id;
		IPressButton _listener;
		
		public DialogButton(int id, String text, ScreenObject parent, IPressButton listener) {
			aText = new AngleString(Game.mainFont, text, 0, 0, 0);
			
			_parent = parent;
			_listener = listener;
			_id = id;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A hidden button returns false, so the dialog's own handler can treat the touch as
			// falling outside the buttons.
			if (!isVisible()) {
				return false;
			}
			this.doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.pressed = true;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				this.pressed = false;
				// The listener is the dialog, whose itemPressed() always ends in doHide(), so
				// releasing any visible button closes the dialog.
				_listener.itemPressed(_id, null);
			}
			
			return true;
		}

		@Override
		public void draw(GL10 gl) {
			if (!isVisible()) {
				return;
			}
			float alpha;
			
			if (BuyOpenDialog.this.animate_end > 0) {
				alpha = BuyOpenDialog.this.animate_end / ANIMATE_TIME;
			} else {
				alpha = 1f;
			}
			
			
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
			aText.color(0.3f, 0.3f, 0.3f, alpha);
			gl.glColor4f(0.97f, 0.97f, 0.97f, alpha);

			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, alpha);
				G.draw(gl, BuyOpenDialog.this._paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(0.78f, 0.78f, 0.78f, alpha);
			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry() + getHeight() - 2f, getWidth(), 2f);
			
			// Stripe colour by id. Ids 6 and 8 share a green. Free (2), cancel (7) and any other
			// id take the default yellow.
			if (_id == 1) {
				gl.glColor4f(0.0f, 0.584f, 0.53f, alpha);
			} else if (_id == 3) {
				gl.glColor4f(0.2f, 0.44f, 0.78f, alpha);
			} else if (_id == 4) {
				gl.glColor4f(0.36f, 0.96f, 0f, alpha);
			} else if (_id == 5) {
				gl.glColor4f(0.96f, 0.2f, 0.2f, alpha);
			} else if (_id == 6) {
				gl.glColor4f(0.56f, 0.96f, 0.2f, alpha);
			} else if (_id == 8) {
				gl.glColor4f(0.56f, 0.96f, 0.2f, alpha);
			} else {
				gl.glColor4f(0.96f, 0.76f, 0.22f, alpha);
			}
			
			// The stripe is 20 scaled units wide. The text starts at 40 so it stays clear of the
			// stripe.
			G.draw(gl, BuyOpenDialog.this._paint, rx(), ry(), 20 * AngleSurfaceView.rScaleX, getHeight());
			
			gl.glColor4f(1f, 1f, 1f, alpha * 0.6f);
			G.draw(gl, BuyOpenDialog.this._shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
			
			aText.mPosition.set(rx() + 40 * AngleSurfaceView.rScaleX, ry() + getHeight()/2 - aText.getHeight()/2);
			
			aText.draw(gl);
			
			this.doDraw = false;
			super.draw(gl);
		}
	}
	
	/**
	 * Reads the magazine's progress from a SharedPreferences file named after its id. Keys
	 * "puzzles", "puzzle_solved" and "score_earn" default to 0. With a date, the name tab shows
	 * the formatted date, and score and solved (for example "3/10") show only when puzzles > 0.
	 */
	private void initControls() {
		if (book == null) {
			return;
		}
        SharedPreferences p = Game.Instance.getSharedPreferences("" + book._mi.id, Context.MODE_PRIVATE);
		int puzzles = p.getInt("puzzles", 0);
		int puzzles_solved = p.getInt("puzzle_solved", 0);
        int score = p.getInt("score_earn", 0);
		
		if (book._mi.date != null) {
            mTabName = new InfoTab(book._mi.name, df.format(book._mi.date), this);
            mTabScore = new InfoTab(Game.r.getString(R.string.score_earned), "" + score, this);
            mTabSolved = new InfoTab(Game.r.getString(R.string.puzzle_solved), puzzles_solved + "/" + puzzles, this);

            mTabScore.setVisible(puzzles > 0);
            mTabSolved.setVisible(puzzles > 0);
        } else {
            mTabName = new InfoTab(book._mi.name, "", this);
            // Empty tabs are kept hidden rather than left null, because draw() sets bounds on all
            // three tabs without null checks.
            mTabScore = new InfoTab(null, null, this);
            mTabSolved = new InfoTab(null, null, this);

            mTabName = new InfoTab(book._mi.name, "", this);
            mTabScore.setVisible(false);
            mTabSolved.setVisible(false);
        }
		addObject(mTabName);
		addObject(mTabScore);
		addObject(mTabSolved);

        // A web link shows only the link/cancel pair, and a free-to-open book shows only
        // open/archive. Otherwise visibility is not changed here, so the purchase buttons stay as
        // the constructor set them, and show() then decides on subscribe.
        if (book._mi.http_link != null) {
            mBtnOpenLink.setVisible(true);
            mBtnCancel.setVisible(true);

            mBtnOpen.setVisible(false);
            mBtnArchive.setVisible(false);

            mBtnSubscribe.setVisible(false);
            mBtnBuy.setVisible(false);
            mBtnFree.setVisible(false);
        } else if (book.isFreeToOpen()) {
            mBtnOpen.setVisible(true);
            mBtnArchive.setVisible(true);

            mBtnSubscribe.setVisible(false);
            mBtnBuy.setVisible(false);
            mBtnFree.setVisible(false);

            mBtnOpenLink.setVisible(false);
            mBtnCancel.setVisible(false);
        }
	}

	@Override
	public void draw(GL10 gl) {
		this.doDraw  = false;
		if (!isVisible()) {
			return;
		}
		
		// share of the opening animation still left
		float alpha = animate_start/ANIMATE_TIME;		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		if (animate_start > 0 || animate_end > 0) {
			float overlay;
			if (animate_start > 0) {
				overlay = 1 - alpha;
			} else {
				overlay = animate_end / ANIMATE_TIME;
			}
			gl.glColor4f(0f, 0f, 0f, overlay * 0.6f);
		} else {
			gl.glColor4f(0f, 0f, 0f, 0.6f);
		}
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		
		synchronized (mSync) {
			if (book != null && book.mTexture != null) {
				gl.glColor4f(1f, 1f, 1f, 1f);
				
				if (aBitmapTexture != null) {
					G.bindTexture(aBitmapTexture, gl, GL10.GL_LINEAR);
				} else {
					G.bindTexture(book.mTexture, gl, GL10.GL_LINEAR);
				}
				
				// Portrait layout: buttons stacked under the cover, tabs on the right. aTop pushes
				// the buttons down while opening and shrinks to 0. aLeftShift grows from 0 to
				// 600*rScaleInch while closing. aRightShift pushes the tabs right while opening.
				// Multiplying by 1, 2 and 3 staggers the rows so lower rows travel farther.
				// Example: with animate_start at 0.15, alpha is 0.5, aTop is 150*rScaleInch, and
				// Buy sits 300*rScaleInch low.
				if (AngleSurfaceView.portrait) {
					float aTop = 0;
					if (animate_start > 0) {
 						aTop = 300f * AngleSurfaceView.rScaleInch * alpha;
					}
					float aLeftShift = 0;
					if (animate_end > 0) {
						aLeftShift = 2 * 300f * AngleSurfaceView.rScaleInch * (1 - animate_end / ANIMATE_TIME);
					}
					
					float aRightShift = 0;
					if (animate_start > 0) {
						aRightShift = 2 * 300f * AngleSurfaceView.rScaleInch * (animate_start / ANIMATE_TIME);
					}

					float aButton_x = 650 * AngleSurfaceView.rScaleX;
					float aButton_y = 120 * AngleSurfaceView.rScaleX;
					float aButton_space = 0.4f * aButton_y;
					
					mBtnSubscribe.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2 - aLeftShift, AngleSurfaceView.roHeight - (4 * aButton_y) + aTop, aButton_x, aButton_y);
					mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2 - aLeftShift * 2, AngleSurfaceView.roHeight - (3 * aButton_y) + aButton_space + aTop * 2, aButton_x, aButton_y);
					mBtnFree.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2 - aLeftShift * 3, AngleSurfaceView.roHeight - (2 * aButton_y) + aButton_space * 2 + aTop * 3, aButton_x, aButton_y);
					
					// When subscribe is hidden, buy and free move up into its slot.
					if (!mBtnSubscribe.isVisible()) {
						mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2 - aLeftShift, AngleSurfaceView.roHeight - (4 * aButton_y) + aButton_space + aTop, aButton_x, aButton_y);
						mBtnFree.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2 - aLeftShift * 2, AngleSurfaceView.roHeight - (2.5f * aButton_y) + aButton_space * 2 + aTop * 2, aButton_x, aButton_y);
					}
					
					float aTabsWidth = 800 * AngleSurfaceView.rScaleX;
					float aTabsHeight = 100 * AngleSurfaceView.rScaleX;
					
					// The cover is 1200 scaled units high with width 0.7 of that. It is centred
					// horizontally and vertically centred in the space above four button rows.
					float aBookHeight = AngleSurfaceView.rScaleY * 1200f;
					float aBookWidth = aBookHeight * 0.7f;
					float aBookX = (AngleSurfaceView.roWidth - aBookWidth) / 2;
					float aBookY = (AngleSurfaceView.roHeight - 4 * aButton_y) / 2 - aBookHeight / 2;
					float aBookHeightOriginal = aBookHeight;
					float aBookWidthOriginal = aBookWidth;

					
					
					// Ratio of shelf width to full cover width. aCoef blends the drawn size
					// between this ratio and 1. Example: a 200-wide shelf cover against 700 gives
					// 0.286. At the opening midpoint, aCoef = 0.286 + 0.714 * 0.5 ≈ 0.643.
					float aBookFromWidthScale = book_pos[2] / aBookWidth;
					float aBookAlpha = alpha;
					if (animate_end > 0) {
						aBookAlpha = animate_end / ANIMATE_TIME;
					} 
					
					mTabName.setBounds(AngleSurfaceView.roWidth - aTabsWidth + aRightShift + aLeftShift + 4, aBookY + aBookHeight - aTabsHeight * 4.2f, aTabsWidth, aTabsHeight);
					mTabScore.setBounds(AngleSurfaceView.roWidth - aTabsWidth + aRightShift * 2 + aLeftShift * 2 + 4, aBookY + aBookHeight - aTabsHeight * 3, aTabsWidth, aTabsHeight);
					mTabSolved.setBounds(AngleSurfaceView.roWidth - aTabsWidth + aRightShift * 3 + aLeftShift * 3 + 4, aBookY + aBookHeight - aTabsHeight * 1.8f, aTabsWidth, aTabsHeight);
					// While closing, aBookAlpha falls from 1 to 0, so the cover moves from the
					// centre back to book_pos and shrinks to shelf size. While opening, aBookAlpha
					// is alpha, also falling from 1 to 0, so the cover moves the other way, from
					// book_pos to the centre.
					if (animate_end > 0) {
						float x_step = book_pos[0] - aBookX;
						float y_step = book_pos[1] - aBookY;
						
						x_step *= (1 - aBookAlpha);
						y_step *= (1 - aBookAlpha);
						
						aBookX += x_step;
						aBookY += y_step;
						
						
						float aCoef = aBookFromWidthScale + (1 - aBookFromWidthScale) * aBookAlpha;

						aBookHeightOriginal = aBookHeight * aCoef;
						aBookWidthOriginal = aBookWidth * aCoef;
					} else if (animate_start > 0) {
						float x_step = (book_pos[0] - aBookX) * aBookAlpha;
						float y_step = (book_pos[1] - aBookY) * aBookAlpha;
						
						aBookX += x_step;
						aBookY += y_step;
						
						float aCoef = aBookFromWidthScale + (1 - aBookFromWidthScale) * (1 - aBookAlpha);
						
						aBookHeightOriginal = aBookHeight * aCoef;
						aBookWidthOriginal = aBookWidth * aCoef;
					}

                    // The cover is fully opaque except during the closing fade.
                    float a = animate_end > 0 ? animate_end / ANIMATE_TIME : 1f;

					gl.glColor4f(1f, 1f, 1f, a);
					if (aBitmapTexture != null) {
						G.draw(gl, aBitmapTexture.crop, aBookX, aBookY, aBookWidthOriginal, aBookHeightOriginal);
					} else {
						G.draw(gl, _crop, aBookX, aBookY, aBookWidthOriginal, aBookHeightOriginal);
					}
					
					G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
					gl.glColor4f(1f, 1f, 1f, a * 0.6f);
					G.draw(gl, _shadow_v, aBookX, aBookY + aBookHeightOriginal, aBookWidthOriginal, 12 * AngleSurfaceView.rScaleInch);
				} else {
					float aTop = 0;
					if (animate_start > 0) {
						aTop = 300f * AngleSurfaceView.rScaleInch * alpha;
					}
					float aLeftShift = 0;
					if (animate_end > 0) {
						aLeftShift = 2 * 300f * AngleSurfaceView.rScaleInch * (1 - animate_end / ANIMATE_TIME);
					}
					
					float aRightShift = 0;
					if (animate_start > 0) {
						aRightShift = 2 * 300f * AngleSurfaceView.rScaleInch * (animate_start / ANIMATE_TIME);
					}
					
					
					float aTabsWidth = 800 * AngleSurfaceView.rScaleX;
					float aTabsHeight = 100 * AngleSurfaceView.rScaleX;
					
							
					float tmp = AngleSurfaceView.roHeight * 0.85f;
					float aBookHeight = tmp;
					float aBookWidth = tmp / 1.45f;
					// the same margin is used on the left and at the top
					float aBookMargin = (AngleSurfaceView.roHeight - aBookHeight) / 2;
					float aBookX = aBookMargin;
					float aBookY = aBookMargin;
					float aBookHeightOriginal = aBookHeight;
					float aBookWidthOriginal = aBookWidth;
					
					float aButton_x = 650 * AngleSurfaceView.rScaleX;
					float aButton_y = 150 * AngleSurfaceView.rScaleX;
					
					float aBookFromWidthScale = book_pos[2] / aBookWidth;
					float aBookAlpha = alpha;
					if (animate_end > 0) {
						aBookAlpha = animate_end / ANIMATE_TIME;
					} 
					
					
					if (animate_end > 0) {
						float x_step = book_pos[0] - aBookX;
						float y_step = book_pos[1] - aBookY;
						
						x_step *= (1 - aBookAlpha);
						y_step *= (1 - aBookAlpha);
						
						aBookX += x_step;
						aBookY += y_step;
						
						
						float aCoef = aBookFromWidthScale + (1 - aBookFromWidthScale) * aBookAlpha;

						aBookHeightOriginal = aBookHeight * aCoef;
						aBookWidthOriginal = aBookWidth * aCoef;
					} else if (animate_start > 0) {
						float x_step = (book_pos[0] - aBookX) * aBookAlpha;
						float y_step = (book_pos[1] - aBookY) * aBookAlpha;
						
						aBookX += x_step;
						aBookY += y_step;
						
						float aCoef = aBookFromWidthScale + (1 - aBookFromWidthScale) * (1 - aBookAlpha);
						
						aBookHeightOriginal = aBookHeight * aCoef;
						aBookWidthOriginal = aBookWidth * aCoef;
					}
					
					float aButtonsSpace = 0.4f * aButton_y;
					// The button column is centred on the space right of the cover's margins plus
					// its animated width, so the buttons follow the cover as it grows or shrinks.
					float aBookAreaWidth = aBookMargin * 2 + aBookWidthOriginal;
					
					mBtnSubscribe.setBounds((AngleSurfaceView.roWidth - aBookAreaWidth) / 2 - aButton_x / 2 + aBookAreaWidth + aLeftShift, AngleSurfaceView.roHeight / 2 - aButtonsSpace - aButton_y * 1.5f + aTop, aButton_x, aButton_y);
					mBtnBuy.setBounds((AngleSurfaceView.roWidth - aBookAreaWidth) / 2 - aButton_x / 2 + aBookAreaWidth + aLeftShift * 2, AngleSurfaceView.roHeight / 2 - aButton_y / 2 + aTop * 2, aButton_x, aButton_y);
					mBtnFree.setBounds((AngleSurfaceView.roWidth - aBookAreaWidth) / 2 - aButton_x / 2 + aBookAreaWidth + aLeftShift * 3, AngleSurfaceView.roHeight / 2 + aButtonsSpace + aButton_y + aTop * 3, aButton_x, aButton_y);
					
					// The tabs here are anchored to the animated cover height
					// (aBookHeightOriginal), and their negative x offsets slide them off the left
					// edge.
					mTabName.setBounds(- aRightShift - aLeftShift - 4, aBookY + aBookHeightOriginal - aTabsHeight * 4.2f, aTabsWidth, aTabsHeight);
					mTabScore.setBounds(- aRightShift * 2 - aLeftShift * 2 - 4, aBookY + aBookHeightOriginal - aTabsHeight * 3, aTabsWidth, aTabsHeight);
					mTabSolved.setBounds(- aRightShift * 3 - aLeftShift * 3 - 4, aBookY + aBookHeightOriginal - aTabsHeight * 1.8f, aTabsWidth, aTabsHeight);

                    float a = animate_end > 0 ? animate_end / ANIMATE_TIME : 1f;
					gl.glColor4f(1f, 1f, 1f, a);
					
					if (aBitmapTexture != null) {
						G.draw(gl, aBitmapTexture.crop, aBookX, aBookY, aBookWidthOriginal, aBookHeightOriginal);
					} else {
						G.draw(gl, _crop, aBookX, aBookY, aBookWidthOriginal, aBookHeightOriginal);
					}
					
					G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
					gl.glColor4f(1f, 1f, 1f, a * 0.6f);
					G.draw(gl, _shadow_v, aBookX, aBookY + aBookHeightOriginal, aBookWidthOriginal, 12 * AngleSurfaceView.rScaleInch);
				}
				
				// Open/archive and link/cancel reuse the buy and free slots. initControls() makes
				// at most one of these pairs visible.
				mBtnOpen.setBounds(mBtnBuy.x, mBtnBuy.y, mBtnBuy.width, mBtnBuy.height);
				mBtnArchive.setBounds(mBtnFree.x, mBtnFree.y, mBtnFree.width, mBtnFree.height);
				mBtnOpenLink.setBounds(mBtnBuy.x, mBtnBuy.y, mBtnBuy.width, mBtnBuy.height);
				mBtnCancel.setBounds(mBtnFree.x, mBtnFree.y, mBtnFree.width, mBtnFree.height);

				// Rebinds the atlas so the children drawn by super.draw() below sample
				// Game.mGameTexture rather than the cover texture.
				G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			} 
		}
		super.draw(gl);
	}
	
	@Override
	public void added() {
		// Gives the purchase buttons bounds before the first draw.
		relayout();
		super.added();
	}
	
	/**
	 * Unanimated bottom stack for subscribe, buy and free. step() also calls it each frame of the
	 * closing.
	 */
	private void relayout() {
		float aButton_x = 650 * AngleSurfaceView.rScaleX;
		float aButton_y = 150 * AngleSurfaceView.rScaleX;
		mBtnSubscribe.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2, AngleSurfaceView.roHeight - 3 * aButton_y - 0.7f * aButton_y, aButton_x, aButton_y);
		mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2, AngleSurfaceView.roHeight - 2 * aButton_y - 0.7f * aButton_y, aButton_x, aButton_y);
		mBtnFree.setBounds(AngleSurfaceView.roWidth / 2 - aButton_x / 2, AngleSurfaceView.roHeight - 1 * aButton_y - 0.5f * aButton_y, aButton_x, aButton_y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Children get the event first. A release that no visible child took starts the fade-out.
		// Every path returns true, so the dialog consumes every touch.
		if (super.onTouchEvent(event)) {
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			hide();
		}
		
		return true;
	}
	
	public static void init(AngleSurfaceView glSurfaceView, Context context, AngleObject parent) {
		BuyOpenDialog.mInstance = new BuyOpenDialog(glSurfaceView, context, parent);
	}
	
	/**
	 * Does nothing unless book, book._mi and book._crop_img are all non-null. book is set and
	 * initControls() runs under mSync, so draw() sees the tabs and book together.
	 */
	public static void show(ShopView.Book book, int[] book_pos) {
		if (book == null || book._mi == null || book._crop_img == null) {
			return;
		}
		
		if (BuyOpenDialog.mInstance == null) {
			BuyOpenDialog.mInstance = new BuyOpenDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		}
		BuyOpenDialog.mInstance.book_pos = book_pos;
		synchronized (mSync) {
			BuyOpenDialog.mInstance.book = book;
			BuyOpenDialog.mInstance.initControls();
		}
		// Subscribe shows only when Game.HAS_SUBSCRIBE_80 is false and the book is not a web link.
		// When that flag is set, the free button is relabelled "open".
		BuyOpenDialog.mInstance.mBtnSubscribe.setVisible(!Game.HAS_SUBSCRIBE_80 && !BuyOpenDialog.mInstance.mBtnOpenLink.isVisible());
		if (Game.HAS_SUBSCRIBE_80) {
			BuyOpenDialog.mInstance.mBtnFree.aText.set(Game.r.getString(R.string.open));
		} else {
			BuyOpenDialog.mInstance.mBtnFree.aText.set(Game.r.getString(R.string.free_ad));
		}
		
		float w = 650*AngleSurfaceView.rScaleX;
		float h = 150*AngleSurfaceView.rScaleX;
		
		// Loads the full cover only if available memory exceeds w*h*24. At rScaleX 1 that is
		// 650*150*24 = 2,340,000. The cover is read from the file path when one is set or the
		// resource id is not positive, otherwise from the resource.
		if (DBUtil.getAvailableMemory() > w * h * 12 * 2) {
			if (book.path != null || book.resource_id <= 0) { 
				aBitmapTexture = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), book.path);
			} else {
				aBitmapTexture = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), DBUtil.initResourceBitmap(book.resource_id));
			}
		}

		// Copies the crop rather than keeping book._crop_img, then makes the dialog visible. The
		// opening animation plays from the animate_start value set in the constructor.
		if (BuyOpenDialog.mInstance != null && book._crop_img != null) {
			BuyOpenDialog.mInstance._crop = new int[4];
			BuyOpenDialog.mInstance._crop[0] = book._crop_img[0]; 
			BuyOpenDialog.mInstance._crop[1] = book._crop_img[1]; 
			BuyOpenDialog.mInstance._crop[2] = book._crop_img[2]; 
			BuyOpenDialog.mInstance._crop[3] = book._crop_img[3];
			BuyOpenDialog.mInstance.setVisible(true);
		}
	}
	
	/**
	 * Only starts the fade-out. Removal happens in step() once animate_end reaches zero, and
	 * only while a book is set.
	 */
	public static void hide() {
		if (BuyOpenDialog.mInstance != null) {
			BuyOpenDialog.mInstance.animate_end = ANIMATE_TIME;
		}
	}
	
	/**
	 * Clears book under mSync so draw() stops drawing the cover. It then detaches the dialog,
	 * clears the instance and deletes the static cover texture. Unlike hide(), this runs
	 * immediately with no fade.
	 */
	private void doHide() {
		setVisible(false);
		synchronized (mSync) {
			book = null;
		}
		m_parent.removeObject(BuyOpenDialog.mInstance);
		BuyOpenDialog.mInstance = null;
		
		if (aBitmapTexture != null) {
			Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(aBitmapTexture);
			aBitmapTexture = null;
		}
	}
	
	@Override
	public void step(float step) {
        // Both countdowns advance only while a book is set. At 0.016 per step, 0.3 runs out after
        // 19 steps.
        if (book != null) {
			if (animate_start > 0) {
				animate_start -= step;
				
				if (animate_start <= 0) {
                    // When the opening finishes, a how-to dialog is shown. For an old magazine the
                    // archived-open help is tried first, and the first-open help is shown only if
                    // that call returns false. A new magazine gets the first-open help directly.
                    if (!book._mi.isOld() || !Game.Instance.showHowToDialog(R.string.how_archived_open)) {
                        Game.Instance.showHowToDialog(R.string.how_first_open);
                    }
                }
				
				// Clamped at 0 so the alpha values in draw() never go negative.
				animate_start = (animate_start < 0) ? 0 : animate_start;
				this.doDraw = true;
			}
			
			if (animate_end > 0) {
				animate_end -= step;
				relayout();
				// doHide() runs once the countdown reaches or passes zero.
				if (animate_end <= 0) {
					animate_end = 0;
					doHide();
				}
				
				this.doDraw = true;
			}
		}
		
		super.step(step);
	}

	/**
	 * Acts on the current book for the pressed button id. Every id, including ones without a case,
	 * then falls through to doHide().
	 */
	@Override
	public void itemPressed(int id, SButton button) {
		switch (id) {
		case 1:
			if (book != null) {
				Game.iap.buyMagazine(book._mi);
			}
			break;
		case 2:
			
			if (book != null) {
				Game.mMagazineUI.loadMagazine(book._mi, true);
			}
			
			break;
		case 3:
			// When subscribe button pressed
			if (book != null) {
				// Android dialogs must be shown on the UI thread, so the subscription info dialog
				// is posted there with runOnUiThread.
				Game.Instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Game.Instance.showOldDialog(112, Game.r.getString(R.string.info), Game.r.getString(R.string.subscribe_info), null);
					}
					
				});
			}
			break;
		case 4:
			if (book != null) {
				Game.mMagazineUI.mShopView.loadMagazine(book);
			}
			break;
        case 5:
            if (book != null) {
                // Archives through the magazine's own preferences file and cover, marks it
                // should_load, then refreshes the shelf without a full reload.
                Magazine.doArchiveMagazine("" + book._mi.id, Game.Instance.getSharedPreferences("" + book._mi.id, Context.MODE_PRIVATE), book._mi.cover);
                book._mi.should_load = true;
                Game.mMagazineUI.mShopView.updateBooks(false);
            }
            break;
		case 6:
			if (book != null && Game.ads.ad_tapjoy_available) {
                Game.ads.tapjoyVideoPlay(3, book._mi);
			}
			break;
        case 8:
            if (book != null) {
                // Opens the magazine's http_link with the system ACTION_VIEW handler.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(book._mi.http_link));
                Game.Instance.startActivity(intent);
            }
            break;
		}
		// Runs after the action has used book, because doHide() clears book and mInstance.
		doHide();
	}
}
