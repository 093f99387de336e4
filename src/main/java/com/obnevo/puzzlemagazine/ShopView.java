/*
 * Renders the magazine shop screen with OpenGL: a scrollable grid of magazine covers, a slide-out
 * menu on the left with category and account buttons, a top bar, and a pull-down refresh
 * indicator. updateBooks turns the MagazineUI catalog lists into Book objects and points m_books
 * at the list that matches the selected menu button; ShelfPane then lays out and draws that list.
 * Cover textures are built and released away from the draw call: ShelfPane.step flags books that
 * are on screen or far off screen, and a polling thread started by the constructor acts on those
 * flags every 100 ms. mSync guards the book lists shared by these threads, and nearly every
 * handler sets doDraw to ask for another frame.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

/**
 * Root screen object that owns the shelf, menu, top bar and refresh indicator, plus the menu slide
 * state and the book lists they share.
 */
public class ShopView extends ScreenObject {
	private boolean lastOrientation;
	public static boolean first_run = false;
	public boolean IAPReceived;

	/**
	 * Crop rectangles in Game.mGameTexture that are passed to G.draw; ShelfPane.draw tiles the
	 * wall with _wall[2] as the tile width and -_wall[3] as the tile height, so the fourth entry
	 * is stored negated.
	 */
	protected int _paint[] = new int[] { 688, 23, 16, -16 };
	protected int _wall[] = new int[] { 0, 170, 100, -100 };
	protected int _shadow[] = new int[] { 217, 210, 8, -2 };
	protected int _shadow_v[] = new int[] { 216, 196, 2, -8 };
	protected int _wait_circle[] = new int[] { 465, 999, 128, -128 };

	/**
	 * How far the slide-out menu is pulled, in pixels: 0 means hidden and mButtonsPane width means
	 * fully open, because relayout places ButtonsPane at x = -menu_width + _slide_menu.
	 */
	float _slide_menu = 0;
	/**
	 * Value of _slide_menu when the current drag began; 0 means it has not been captured yet, and
	 * ACTION_UP resets it to 0 for the next drag.
	 */
	float _slide_menu_saved = 0;
	/**
	 * Pixels added to _slide_menu on each step until one end is reached; positive opens the menu,
	 * negative closes it, and 0 means no automatic slide.
	 */
	float _auto_slide_speed = 0;

	protected int _gp[] = new int[] { 0, 1009, 107, -107 };
	protected int _fb[] = new int[] { 107, 509, 107, -107 };
	protected int _vk[] = new int[] { 214, 509, 107, -107 };
	protected int _ok[] = new int[] { 321, 509, 107, -107 };
	protected int _bg[] = new int[] { 430, 509, 5, -128 };
	protected int _auth[] = new int[] { 290, 352, 108, -101 };

	/**
	 * Preferred menu row height before scaling; ButtonsPane.setBounds shrinks rows below this when
	 * they would not all fit.
	 */
	private float _menuButtonHeight = 100;

	/**
	 * Builds the panes before adding them, because setShopView below also moves the shelf list and
	 * updates mTopPane._btn.
	 */
	public ShopView(MagazineUI ui, ArrayList<MagazineInfo> books_info) {
		super();
		_ui = ui;

		mShelfPane = new ShelfPane();
		mButtonsPane = new ButtonsPane();
		mTopPane = new TopPane();
		mRefresh = new WaitRefreshAnimation(0, 0);

		addObject(mShelfPane);
		addObject(mButtonsPane);
		addObject(mRefresh);
		addObject(mTopPane);
		doDraw = false;
		// Restores the last saved category. ButtonsPane starts with the shop button selected, so a
		// saved 0 returns at once; any other mode swaps the list and calls showHideMenu, which
		// starts the menu sliding open.
		mButtonsPane.setShopView(Game.pref.getInt("shopview_mode", 0));

		// Starts the single texture worker here; it keeps polling until book_texture_interrupted
		// is set.
		bookTexturesThread();
	}

	/**
	 * Year 0 asks for a full shop update, and any other year asks for that yearly set only. Both
	 * requests are posted to the UI thread.
	 */
	public void synchFolders(final int year) {

		if (DBUtil.isOnline(Game.Instance)) {
			Game.Instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (year == 0)
						DBUtil.shopUpdate();
					else
						DBUtil.shopSetUpdate(year);
				}
			});
		} else {
			// When offline, the shelf is rebuilt from the local catalog only if it is still empty.
			// Both sync flags are then set, so ShelfPane.draw stops asking for a sync and the wait
			// overlay is hidden.
			if (mShelfPane.m_books == null || mShelfPane.m_books.size() == 0)
				updateBooks();
			syncFoldersDone = true;
			syncIAPDone = true;
			ToolWait.hide();

		}
	}

	/**
	 * Same as synchFolders but always requests the given yearly set when online; the offline
	 * branch behaves identically.
	 */
	public void syncSet(final int year) {
		if (DBUtil.isOnline(Game.Instance)) {
			Game.Instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DBUtil.shopSetUpdate(year);
				}
			});
		} else {
			if (mShelfPane.m_books == null || mShelfPane.m_books.size() == 0)
				updateBooks();
			syncFoldersDone = true;
			syncIAPDone = true;
			ToolWait.hide();

		}
	}

	/**
	 * Starts Game.iap.setup, marks the folder sync done and rebuilds every shelf from whatever the
	 * catalog lists now hold. toolwaitHide closes the overlay only if syncIAPDone is also set.
	 */
	public void updateBooksFailed() {
		Game.iap.setup();
		syncFoldersDone = true;
		updateBooks();
		toolwaitHide();
	}

	/**
	 * Shows dialog 111 on the UI thread only when both the shop and archive shelves are empty and
	 * no category filter is active. A filtered empty result stays silent.
	 */
	private void checkDownloadedData(int shop, int archive) {
		if (shop == 0 && archive == 0
				&& Game.mMagazineUI.filter_category == 0) {
			Game.Instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Game.Instance.showOldDialog(
							111,
							Game.r.getString(R.string.info),
							Game.r.getString(R.string.no_magazine_info));
				}
			});
		}
	}

	/**
	 * Set by setVisible when the view becomes visible after the orientation changed; step then
	 * calls mShelfPane.surfaceChanged, which clears it again.
	 */
	public boolean doSurfaceChange;

	/**
	 * lastOrientation is written by ShelfPane.surfaceChanged, so a rotation while hidden is
	 * detected the next time the view is shown.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		doSurfaceChange = visible
				&& lastOrientation != AngleSurfaceView.portrait
				&& mShelfPane != null;
	}

	/**
	 * Both flags must be true before toolwaitHide hides the wait overlay; while either is false,
	 * ShelfPane.draw shows the overlay again and calls synchFolders(0).
	 */
	public boolean syncIAPDone;
	public boolean syncFoldersDone;

	MagazineUI _ui;
	ShelfPane mShelfPane;
	ButtonsPane mButtonsPane;
	public TopPane mTopPane;
	WaitRefreshAnimation mRefresh;

	/**
	 * Full rebuild: every Book is created fresh, so all cover textures are requested again.
	 */
	public void updateBooks() {
		updateBooks(true);
	}

	/**
	 * With rebuild_all true, a new Book is made for each catalog entry and mAllBooks is replaced.
	 * With false, the existing Books (and their textures) are reused by id and any id not already
	 * in mAllBooks is dropped. On return the selected list is laid out again, the cover atlas is
	 * dropped and IAP setup starts.
	 */
	public void updateBooks(boolean rebuild_all) {
		try {

			// Set when the user tapped a book during a pull-to-refresh. This call only clears the
			// flag and returns from inside the try, so syncFoldersDone, manual_update and
			// toolwaitHide below are not reached.
			if (manual_update_interrupt) {
				manual_update_interrupt = false;
				return;
			}

			ToolWait.setText(Game.r.getString(R.string.open_market));

			_ui.updateCatalog();
			// The lists are cleared and refilled under mSync so the texture worker, findBook, step
			// and draw never walk a half-built list.
			synchronized (mSync) {

				// The lists are cleared in place rather than replaced, because m_books points at
				// one of them and must keep pointing at the same object.
				if (rebuild_all) {
					if (mShelfPane.mAllBooks != null)
						mShelfPane.mAllBooks.clear();
					mShelfPane.mAllBooks = new HashMap<Integer, Book>(_ui._catalog.size()
							+ _ui._archive.size() + _ui._set2014.size()
							+ _ui._set2015.size() + _ui._set2016.size()
							+ _ui._set2017.size());

					mShelfPane.mShopBooks.clear();
					mShelfPane.mSet2014Books.clear();
					mShelfPane.mSet2015Books.clear();
					mShelfPane.mSet2016Books.clear();
					mShelfPane.mSet2017Books.clear();
					mShelfPane.mSetChampionshipBooks.clear();
					mShelfPane.mArchiveBooks.clear();
					mShelfPane.mDownloadedBooks.clear();
					// Each loop puts its Book into mAllBooks by id, so a later list overwrites an
					// earlier entry with the same id. For example, an id in both the catalog and
					// the archive maps to the archive Book, while mShopBooks keeps its own copy.
					for (MagazineInfo mi : _ui._catalog) {
						Book book = new Book(mi);
						mShelfPane.mShopBooks.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					for (MagazineInfo mi : _ui._set2014) {
						Book book = new Book(mi);
						mShelfPane.mSet2014Books.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					for (MagazineInfo mi : _ui._set2015) {
						Book book = new Book(mi);
						mShelfPane.mSet2015Books.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					for (MagazineInfo mi : _ui._set2016) {
						Book book = new Book(mi);
						mShelfPane.mSet2016Books.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					for (MagazineInfo mi : _ui._set2017) {
						Book book = new Book(mi);
						mShelfPane.mSet2017Books.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					// Archive Books are put last among the main lists, so for a duplicated id
					// mAllBooks refers to the archive object.
					for (MagazineInfo mi : _ui._archive) {
						Book book = new Book(mi);
						mShelfPane.mArchiveBooks.add(book);
						mShelfPane.mAllBooks.put(mi.id, book);
					}
					// Championship entries reuse a Book already made for the same id, so one
					// object and its texture can sit on two shelves at once.
					for (MagazineInfo mi : _ui._setChampionships) {
						if (mShelfPane.mAllBooks.containsKey(mi.id)) {
							mShelfPane.mSetChampionshipBooks.add(mShelfPane.mAllBooks.get(mi.id));
						} else {
							Book book = new Book(mi);
							mShelfPane.mSetChampionshipBooks.add(book);
							mShelfPane.mAllBooks.put(mi.id, book);
						}
					}
					// A downloaded entry whose id is known reuses that Book. Otherwise the new
					// Book is held only by mDownloadedBooks and is not put into mAllBooks.
					for (MagazineInfo mi : _ui._downloaded) {
						Book book;
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							book = mShelfPane.mAllBooks.get(mi.id);
						else {
							book = new Book(mi);
						}

						mShelfPane.mDownloadedBooks.add(book);
					}
				} else {
					mShelfPane.mShopBooks.clear();
					mShelfPane.mArchiveBooks.clear();
					mShelfPane.mDownloadedBooks.clear();
					mShelfPane.mSet2014Books.clear();
					mShelfPane.mSet2015Books.clear();
					mShelfPane.mSet2016Books.clear();
					mShelfPane.mSet2017Books.clear();
					mShelfPane.mSetChampionshipBooks.clear();
					for (MagazineInfo mi : _ui._catalog) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mShopBooks.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._set2014) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mSet2014Books.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._set2015) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mSet2015Books.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._set2016) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mSet2016Books.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._set2017) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mSet2017Books.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._setChampionships) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mSetChampionshipBooks.add(mShelfPane.mAllBooks.get(mi.id));
					}

					for (MagazineInfo mi : _ui._archive) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mArchiveBooks.add(mShelfPane.mAllBooks.get(mi.id));
					}
					for (MagazineInfo mi : _ui._downloaded) {
						if (mShelfPane.mAllBooks.containsKey(mi.id))
							mShelfPane.mDownloadedBooks.add(mShelfPane.mAllBooks.get(mi.id));
					}
				}
				// m_books follows the selected menu button. setShopView keeps exactly one of them
				// selected, and the shop list is the fallback.
				if (mButtonsPane.btnDownloaded.selected)
					mShelfPane.m_books = mShelfPane.mDownloadedBooks;
				else if (mButtonsPane.btnArchive.selected)
					mShelfPane.m_books = mShelfPane.mArchiveBooks;
				else if (mButtonsPane.btnSet2014.selected)
					mShelfPane.m_books = mShelfPane.mSet2014Books;
				else if (mButtonsPane.btnSet2015.selected)
					mShelfPane.m_books = mShelfPane.mSet2015Books;
				else if (mButtonsPane.btnSet2016.selected)
					mShelfPane.m_books = mShelfPane.mSet2016Books;
				else if (mButtonsPane.btnSet2017.selected)
					mShelfPane.m_books = mShelfPane.mSet2017Books;
				else if (mButtonsPane.btnChampionships.selected)
					mShelfPane.m_books = mShelfPane.mSetChampionshipBooks;
				else
					mShelfPane.m_books = mShelfPane.mShopBooks;
				// Recomputes grid positions and max_scroll for the list just chosen; the Books' x
				// and y are stale until this runs.
				mShelfPane.surfaceChanged();
			}

			// Runs after mSync is released; the dialog is posted to the UI thread.
			checkDownloadedData(mShelfPane.mShopBooks.size(),
					mShelfPane.mArchiveBooks.size());

			// The combined cover texture is released so it is not drawn against the new book set.
			if (mCoversTexture != null) {
				Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(
						mCoversTexture);
				mCoversTexture = null;
			}

			Game.iap.setup();
		} catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
		}
		syncFoldersDone = true;
		manual_update = false;
		toolwaitHide();

		// first_run is static, so the how-to dialog appears after the first completed update in
		// the process and not again.
		if (!first_run) {
			Game.Instance.showHowToDialog(R.string.how_start);
			first_run = true;
		}
	}

	/**
	 * The badge counter and the top-button flash are applied only while another shelf is showing.
	 * Exceptions are swallowed, for example when a pane is not built yet.
	 */
	public void setNewMagazines(int counter) {
		try {
			if (!mButtonsPane.btnMarket.selected) {
				mButtonsPane.btnMarket.counter = counter;
				mTopPane._btn.flash();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Releases GL-side resources: the cover atlas immediately, each Book on the current shelf
	 * through the worker's clear flag, and the signed-in user's picture. Books on other shelves
	 * keep their flags unchanged.
	 */
	public void pause() {

		if (mCoversTexture != null) {
			Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(
					mCoversTexture);
			mCoversTexture = null;
		}
		// Only the flag is set here; the texture worker deletes the texture on its next 100 ms
		// pass.
		synchronized (mSync) {
			for (Book book : mShelfPane.m_books) {
				book.setTextureClearRequired(true);
			}
		}

		if (mButtonsPane.btnLogin.mUserPicTexture != null) {
			Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(
					mButtonsPane.btnLogin.mUserPicTexture);
			mButtonsPane.btnLogin.mUserPicTexture = null;
		}
	}

	/**
	 * Combined cover texture built by createTexture and dropped by updateBooks and pause.
	 */
	CoverTexture mCoversTexture;
	/**
	 * Stops createTexture from starting a second builder thread while one is still running.
	 */
	private boolean preparing;
	/**
	 * Lock for every book list and for m_books iteration, shared by the UI, GL and texture
	 * threads.
	 */
	final Object mSync = new Object();

	/**
	 * Builds a CoverTexture for the current shelf on a new thread, then hides the wait overlay and
	 * requests a frame. The bw and bh arguments are not read.
	 */
	private void createTexture(int bw, int bh) {
		// A MAX_TEXTURE_SIZE of 0 is treated as not known yet, so nothing is built.
		if (AngleSurfaceView.MAX_TEXTURE_SIZE == 0 || preparing)
			return;
		preparing = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (mCoversTexture != null) {
					Game.Instance.mGLSurfaceView.getTextureEngine()
							.deleteTexture(mCoversTexture);
					mCoversTexture = null;
				}
				mCoversTexture = new CoverTexture(
						Game.Instance.mGLSurfaceView.getTextureEngine(),
						mShelfPane.m_books, mShelfPane.scale);
				if (ToolWait.mInstance.isVisible())
					ToolWait.hide();
				preparing = false;
				doDraw = true;
			}
		}).start();

	}

	/**
	 * Loop stop flag for the texture worker; it is reset to false when the worker starts.
	 */
	public boolean book_texture_interrupted;
	/**
	 * Static change flag that the Book setters and ShelfPane.step raise; the worker skips its pass
	 * while it is false.
	 */
	public static boolean book_texture_changed;

	/**
	 * Background worker that handles each Book's clear and create requests. Clearing runs first,
	 * so a Book flagged for both loses its old texture and then gets a new one.
	 */
	private void bookTexturesThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					book_texture_interrupted = false;
					// Polls every 100 ms instead of waiting on a signal; book_texture_changed is
					// cleared at the end of each pass.
					while (!book_texture_interrupted) {
						Thread.sleep(100);
						// Nothing to do until a flag is raised and updateBooks has built
						// mAllBooks.
						if (!book_texture_changed || mShelfPane.mAllBooks == null) {
							book_texture_changed = false;
							continue;
						}

						// Snapshot of all Books taken under mSync, so the slow texture work below
						// runs without holding the lock.
						ArrayList<Book> books = new ArrayList<ShopView.Book>(
								mShelfPane.mAllBooks.size());
						synchronized (mSync) {
							for (Book book : mShelfPane.mAllBooks.values()) {
								books.add(book);
							}
						}
						// Walks every known Book, not just the visible shelf, so books left on a
						// hidden shelf are also cleared.
						for (final Book book : books) {
							// The GL texture is deleted only when the surface and engine exist,
							// but the reference and the flag are always reset.
							if (book.isTextureClearRequired()) {
								doDraw = true;
								if (book.mTexture != null && Game.Instance != null && Game.Instance.mGLSurfaceView != null)
									Game.Instance.mGLSurfaceView
											.getTextureEngine().deleteTexture(
													book.mTexture);
								book.mTexture = null;
								book.setTextureClearRequired(false);
							}
							// create_in_progress keeps a second builder thread from starting for
							// the same Book. setTextureCreateRequired resets it when the build
							// ends.
							if (book.isTextureCreateRequired() && !book.create_in_progress) {
								book.create_in_progress = true;
								new Thread(new Runnable() {
									public void run() {
										try {
											doDraw = true;
											if (book.mTexture != null)
												Game.Instance.mGLSurfaceView
														.getTextureEngine()
														.deleteTexture(
																book.mTexture);
											// The cover is built at the shelf's bw, bh and scale
											// as they are when this thread runs.
											BookTexture mBookTexture = new BookTexture(
													Game.Instance.mGLSurfaceView
															.getTextureEngine(),
													book, mShelfPane.bw, mShelfPane.bh, mShelfPane.scale);
											book.setTexture(mBookTexture);
										} catch (Exception e) {
											Log.e(Game.TAG, e.getMessage(), e);
										}
										// Runs even after a failure. ShelfPane.step then sees a
										// visible Book with no texture and requests creation
										// again.
										book.setTextureCreateRequired(false);
									}
								}).start();
							}
						}
						// A flag raised during this pass is lost by this reset, but ShelfPane.step
						// raises it again for any visible Book still waiting.
						book_texture_changed = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Lays out the panes before the base class handles being added, so the children start with
	 * real bounds.
	 */
	protected void added() {
		relayout();
		super.added();
	}

	/**
	 * Layout only runs when the view is visible and attached; a hidden view is laid out again
	 * through doSurfaceChange when it is shown.
	 */
	public void surfaceChanged() {
		if (isVisible() && getParent() != null)
			relayout();
		super.surfaceChanged();
	}

	public void resume() {

	}

	/**
	 * NPOT support can only be queried with a live GL context, so the first draw of any screen
	 * that shares PageScreen._npotCall does it once.
	 */
	@Override
	public void draw(GL10 gl) {
		if (!PageScreen._npotCall) {
			PageScreen._npotCall = true;
			G.isNPOTSupported = G.isNPOTSupported(gl);
		}
		doDraw = false;
		super.draw(gl);
	}

	/**
	 * All sizes are screen pixels derived from the AngleSurfaceView scale factors. The menu
	 * overlaps the shelf instead of narrowing it. For example, with rScaleInch 1 and _slide_menu
	 * 150, the 600 px menu sits at x = -450 and 150 px of it show.
	 */
	private void relayout() {

		float menu_width = 600 * AngleSurfaceView.rScaleInch;

		mTopPane.setBounds(0, 0, AngleSurfaceView.roWidth,
				128 * AngleSurfaceView.rScaleInch);
		// The menu's x moves with _slide_menu; its height is the screen height below the top bar.
		mButtonsPane.setBounds(-menu_width + _slide_menu, mTopPane.getHeight(),
				menu_width, AngleSurfaceView.roHeight - mTopPane.getHeight());
		mShelfPane.setBounds(0, mTopPane.getHeight(),
				AngleSurfaceView.roWidth, AngleSurfaceView.roHeight
						- mTopPane.getHeight());

		// A square indicator as tall as the top bar, centred horizontally, tucked 20 scaled px
		// under the bar; ShelfPane moves its y while the shelf is pulled down.
		mRefresh.setBounds(AngleSurfaceView.roWidth / 2 - mTopPane.getHeight()
				/ 2, mTopPane.getHeight() - 20 * AngleSurfaceView.rScaleY,
				mTopPane.getHeight(), mTopPane.getHeight());

	}

	/**
	 * Drag state for the menu gesture: a value of 0 in start_t or start_x means not captured yet.
	 * max_scroll is written by ShelfPane.surfaceChanged and clamps the shelf scroll.
	 */
	private long start_t;
	private float start_x;
	private float touch_x;
	private float max_scroll;

	/**
	 * Handles the menu slide gesture, then always passes the event on to the children. While the
	 * menu is closed, only a press in the left 10% of the width below the top bar arms a drag.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		doDraw = true;
		// Setting _slide_menu to 0.1 opens the menu by a fraction of a pixel, which switches later
		// events into the drag branch below.
		if (_slide_menu == 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (event.getX() < AngleSurfaceView.roWidth * .1f
						&& event.getY() > mTopPane.getHeight())
					_slide_menu = .1f;
			}

		} else if (_slide_menu != 0) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// Press position, used on release to tell a tap on the shelf from a drag.
				touch_x = event.getX();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release: the speed is in pixels per millisecond, so moving 400 px in 100 ms
				// gives 4, which counts as a fling. If no MOVE event set start_t, the divisor is
				// the whole clock value and the speed is about 0, so the release is treated as
				// slow.
				_auto_slide_speed = 50 * AngleSurfaceView.rScaleX;
				// start_t, start_x and _slide_menu_saved are cleared next so the following drag
				// captures fresh values.
				float speed = (event.getX() - start_x)
						/ (System.currentTimeMillis() - start_t);
				start_t = 0;
				start_x = 0;
				_slide_menu_saved = 0;
				// A fling slides the menu in the direction of the finger, whatever its current
				// position.
				if (Math.abs(speed) > 3) {
					_auto_slide_speed = speed < 0 ? -_auto_slide_speed
							: _auto_slide_speed;
				} else {
					// A slow release closes the menu when less than half of it is showing, for
					// example at 250 of 600 px.
					if (_slide_menu < mButtonsPane.getWidth() / 2)
						_auto_slide_speed = -_auto_slide_speed;
					else if (event.getX() > mButtonsPane.getWidth()) {
						if (Math.abs(touch_x - event.getX()) < 20
								* AngleSurfaceView.rScaleInch) {
							showHideMenu();
							return true;
						}

					}
				}

				// Within 5 px of fully open, the menu is set fully open and any automatic slide is
				// stopped; the half-width check only matters for menus under 10 px wide.
				if (mButtonsPane.getWidth() - _slide_menu < 5) {
					if (_slide_menu < mButtonsPane.getWidth() / 2)
						_slide_menu = 0;
					else
						_slide_menu = mButtonsPane.getWidth();
					_auto_slide_speed = 0;
				}
				relayout();
				mShelfPane.surfaceChanged();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Drags count only while the finger is over the menu. The new position is the
				// saved position plus the finger's movement since the first MOVE, capped at the
				// menu width but not clamped below 0.
				if (event.getX() < mButtonsPane.getWidth()) {
					if (start_t == 0)
						start_t = System.currentTimeMillis();
					if (start_x == 0)
						start_x = event.getX();
					if (_slide_menu_saved == 0)
						_slide_menu_saved = _slide_menu;

					// start_x and _slide_menu_saved were taken on the first MOVE, so the menu
					// follows the finger relative to where the drag began.
					_slide_menu = _slide_menu_saved + event.getX() - start_x;

					_slide_menu = _slide_menu > mButtonsPane.getWidth() ? mButtonsPane
							.getWidth() : _slide_menu;
					relayout();
					mShelfPane.surfaceChanged();
				}
			}
		}
		// The children still get the event, so buttons and the shelf react to the same touch.
		return super.onTouchEvent(event);
	}

	/**
	 * Advances the automatic menu slide by a fixed amount per step, independent of micro_sec. For
	 * example, at 50 px per step a 600 px menu opens in 12 steps.
	 */
	@Override
	public void step(float micro_sec) {

		// The slide stops within 1 px of either end and snaps exactly to 0 or to the menu width.
		if (_auto_slide_speed != 0) {
			_slide_menu += _auto_slide_speed;

			if (mButtonsPane.getWidth() - _slide_menu < 1) {
				_slide_menu = mButtonsPane.getWidth();
				_auto_slide_speed = 0;
			} else if (_slide_menu < 1) {
				_slide_menu = 0;
				_auto_slide_speed = 0;
			}
			relayout();
			mShelfPane.surfaceChanged();
			doDraw = true;
		}

		// Applies a relayout that was deferred until the view became visible again after a
		// rotation.
		if (doSurfaceChange && mShelfPane != null)
			mShelfPane.surfaceChanged();

		super.step(micro_sec);
	}

	/**
	 * One cover on a shelf, built from one MagazineInfo. The shelf layout writes its grid position
	 * and size, the bounce animation uses by, and the texture flags are read by the texture
	 * worker.
	 */
	public class Book {
		public boolean create_in_progress;
		int resource_id;
		public int id;
		public MagazineInfo _mi;
		public int[] _crop;
		public int[] _crop_img;
		float x, y, w, h, by;
		/**
		 * Cover file path; it stays null when the issue has no cover, and ShelfPane then ignores
		 * presses on the cover's menu corner.
		 */
		String path;
		public boolean pressed;
		public boolean menu_pressed;
		BookTexture mTexture;
		private boolean should_create_texture;
		private boolean should_clear_texture;
		/**
		 * Fade state after a texture arrives: draw uses 1 - alpha_cover as the cover alpha, and
		 * step lowers it by 0.1, so the cover fades in over about 10 steps.
		 */
		float alpha_cover = 1;

		public Book(MagazineInfo mi) {
			_mi = mi;
			id = _mi.id;
			if (_mi.cover != null)
				path = DBUtil.DataPath + id + "/" + _mi.cover;
			if (_mi.cover_id > 0)
				resource_id = _mi.cover_id;
		}

		public void setSize(float w, float h) {
			this.w = w;
			this.h = h;

		}

		/**
		 * Each call also raises the static change flag and clears create_in_progress. Passing
		 * false when a build ends therefore makes the Book eligible for a later request.
		 */
		public void setTextureCreateRequired(boolean state) {
			should_create_texture = state;
			book_texture_changed = true;
			create_in_progress = false;
		}

		public boolean isTextureCreateRequired() {
			return should_create_texture;
		}

		/**
		 * Raises the change flag so the worker runs a pass and deletes the texture.
		 */
		public void setTextureClearRequired(boolean state) {
			should_clear_texture = state;
			book_texture_changed = true;
		}

		public boolean isTextureClearRequired() {
			return should_clear_texture;
		}

		/**
		 * State of the bounce animation: yspeed is the launch speed of the current arc, t is the
		 * time since that launch, acc is gravity, and collisiony marks the step right after a
		 * landing.
		 */
		private float newyspeed;
		private float yspeed = 10;
		private float t;
		private float acc = 10;
		private int startingypos = 0;
		private boolean collisiony;
		private boolean animate = false;

		/**
		 * by is set to 0 so the first move takes the landing branch and launches with newyspeed.
		 */
		public void jump() {
			by = 0;
			newyspeed = 30;
			collisiony = false;
			animate = true;
		}

		/**
		 * Each landing (by not above 0 and not just landed) starts a new arc at -0.75 times the
		 * speed the cover hit with, so every bounce keeps 75% of the speed. When a landing speed
		 * gives a new speed under 2, for example -2.4 giving 1.8, the animation ends and the
		 * magazine is opened.
		 */
		public void move() {
			if (!animate)
				return;
			if (!(by > 0) && !collisiony) {
				startingypos = -1;
				t = 0;
				yspeed = newyspeed * -.75f;

				by = startingypos + yspeed * t - acc * .5f * t * t;
				collisiony = true;
				// The bounce ends by opening the magazine through ShopView.loadMagazine, which
				// applies the version check.
				if (Math.abs(yspeed) < 2) {
					animate = false;
					ShopView.this.loadMagazine(Book.this);
					by = 0;
				}
			} else {
				newyspeed = yspeed - acc * t;
				by = startingypos + yspeed * t - acc * .5f * t * t;
				collisiony = false;
			}

			t += .4f;
		}

		public float x() {
			return x;
		}

		/**
		 * Fades the cover in; it sets doDraw on each step until alpha_cover reaches 0.
		 */
		public void step() {
			if (alpha_cover > 0) {
				alpha_cover -= .1f;
				doDraw = true;
			} else
				alpha_cover = 0;
		}

		/**
		 * The bounce offset is in unscaled units, so it is multiplied by the shelf scale; a
		 * positive by moves the cover toward smaller y.
		 */
		public float y() {
			return y - by * mShelfPane.scale;
		}

		/**
		 * Subscribers can open any issue that is neither old nor an advertisement. Otherwise the
		 * stored "<id>_details" preference is decrypted and its first comma-separated field
		 * decides: "1" or "2" opens.
		 */
		public boolean isFreeToOpen() {
			if (Game.HAS_SUBSCRIBE_80 && !_mi.isOld() && !_mi.isAdvertise())
				return true;
			// A missing preference leaves details null, and then the result is false even for free
			// issues.
			String details = PreferenceManager.getDefaultSharedPreferences(
					Game.Instance).getString(_mi.id + "_details", null);
			if (details!=null && details.length()>0) {
				details = DBUtil.decrypt(details);
				String[] data = details.split(",");
				details = data[0];
			}
			
			// An issue from vendor 1 whose price equals the localized free string also opens, but
			// only when a details entry is stored.
			boolean free = _mi.vendor_id == 1 &&  Game.r.getString(R.string.free).equalsIgnoreCase(_mi.price);
			return details != null
					&& (details.equalsIgnoreCase("1") || details.equalsIgnoreCase("2")
							|| free);
		}

		/**
		 * Restarts the fade-in so a new cover never pops in at full opacity.
		 */
		public void setTexture(BookTexture texture) {
			mTexture = texture;
			alpha_cover = 1;
		}
	}

	/**
	 * Issues that need a newer app version show dialog 101 on the UI thread instead of loading.
	 */
	public void loadMagazine(final Book book) {

		if (book._mi.min_version > Game.mVersion) {
			Game.Instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Game.Instance.showOldDialog(
							101,
							Game.r.getString(R.string.info),
							Game.r.getString(R.string.please_update));
				}
			});
		} else {
			// The second argument is false when Game.isRu() is true and true otherwise.
			_ui.loadMagazine(book._mi, Game.isRu() ? false : true);
		}
	}

	/**
	 * Adds a new Book to the archive shelf only. It is not put into mAllBooks, and the shelf is
	 * not laid out again here.
	 */
	public void addBookToArchive(MagazineInfo info) {
		mShelfPane.mArchiveBooks.add(new Book(info));
	}

	/**
	 * True while a pull-to-refresh started by ShelfPane is running; updateBooks clears it when the
	 * update completes.
	 */
	private boolean manual_update;
	/**
	 * Set when a book is tapped during a pull-to-refresh, so that the next updateBooks call is
	 * skipped.
	 */
	private boolean manual_update_interrupt;

	/**
	 * Static so other code can call it without a ShopView reference. It reaches the view through
	 * Game.mMagazineUI, and any exception, such as a null link in that chain, is ignored.
	 */
	public static void toolwaitHide() {
		try {
			if (Game.mMagazineUI.mShopView.syncFoldersDone && Game.mMagazineUI.mShopView.syncIAPDone)
				ToolWait.hide();
		} catch (Exception e) {
		}
	}

	/**
	 * Scrollable grid of covers. y_offset runs from 0 at the top to -max_scroll at the bottom, a
	 * fling sets mSpeed, which decays in step, and pulling past the top drives the refresh
	 * indicator.
	 */
	class ShelfPane extends ScreenObject {
		float _fps = 0;
		int _fps_val;
		int _fps_tries;
		public boolean isShopView() {
			return m_books == mShopBooks;
		}
		AngleVector mStartPos = new AngleVector();
		private long mStartTime;
		private float mSpeed;
		private float mMagnetSpeed;

		float book_spacing_height = .3f;
		/**
		 * Map from id to Book across every shelf; it is null until the first updateBooks and is
		 * the only set the texture worker visits.
		 */
		HashMap<Integer, Book> mAllBooks;
		/**
		 * Points at one of the lists below and is never a copy, so clearing that list also empties
		 * the visible shelf.
		 */
		ArrayList<Book> m_books;
		ArrayList<Book> mShopBooks = new ArrayList<ShopView.Book>();
		ArrayList<Book> mSet2014Books = new ArrayList<ShopView.Book>();
		ArrayList<Book> mSet2015Books = new ArrayList<ShopView.Book>();
		ArrayList<Book> mSet2016Books = new ArrayList<ShopView.Book>();
		ArrayList<Book> mSet2017Books = new ArrayList<ShopView.Book>();
		ArrayList<Book> mSetChampionshipBooks = new ArrayList<ShopView.Book>();
		ArrayList<Book> mArchiveBooks = new ArrayList<ShopView.Book>();
		ArrayList<Book> mDownloadedBooks = new ArrayList<ShopView.Book>();
		private boolean move_in_progress;
		/**
		 * Scroll offset added to each cover's y: 0 at the top and negative when scrolled down.
		 */
		private float y_offset;
		private float y_saved;
		private float y_saved_offset;
		private float y_sub_offset;
		private float y_shift;
		/**
		 * Cover width and height in pixels, and the factor from the 338 x 565 cover design size to
		 * pixels; set by surfaceChanged.
		 */
		private float bw, bh, scale;
		int _rows = 0;
		int _cols = 0;
		Book mPopupBook;

		PopUpMenuElement mMenuBuy;
		PopUpMenuElement mMenuOpen;
		PopUpMenuElement mMenuArchive;
		PopUpMenuElement mMenuDelete;

		int[] _book_bg_l = new int[] { 681, 30, 12, -12 };
		int[] _book_bg_m = new int[] { 705, 30, 12, -12 };
		int[] _book_bg_r = new int[] { 723, 30, 12, -12 };

		private Book mClickBook;
		private AngleVector mClickPosition = new AngleVector();
		private long mClickTime;

		private int _visibleRows;
		AngleString aFps = new AngleString(Game.mainFont, "", 0, 0, 1);
		/**
		 * A new shelf shows the shop list until updateBooks or setShopView points it elsewhere.
		 */
		ShelfPane() {

			aFps.color(0, 0, 0, 1);
			m_books = mShopBooks;
		}

		public void scrollUp() {
			y_offset = 0;
		}

		private boolean mouse_down;
		/**
		 * Children such as the popup items get the touch first. Any touch that reaches the shelf
		 * itself closes an open popup.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (super.onTouchEvent(event))
				return true;

			// The popup closes before the touch is handled, so a tap outside it still selects or
			// scrolls.
			if (isPopUpVisible())
				hidePopup();
			// The press is recorded for both tap detection and drag scrolling, and the touched
			// cover, if any, is marked pressed or menu_pressed.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mClickPosition.set(event.getX(), event.getY());
				mClickTime = System.currentTimeMillis();

				y_saved = event.getY();
				y_saved_offset = y_offset;
				mStartPos.set(event.getX(), event.getY());

				mStartTime = System.currentTimeMillis();
				move_in_progress = true;
				mouse_down = true;

				mClickBook = findBook(event.getX(), event.getY());
				if (mClickBook != null) {
					// Position of the press as a fraction of the cover size; for example 0.8, 0.9
					// falls in the corner area.
					float x_ = event.getX() - mClickBook.x;
					float y_ = event.getY() - mClickBook.y - y_offset;
					float x = x_ / bw;
					float y = y_ / bh;
					// the lower right corner of the cover opens the popup menu
					if (x > 0.7f &&  y > 0.82f && mClickBook.path != null) {
						mClickBook.menu_pressed = true;
					} else
						mClickBook.pressed = true;

				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				mouse_down = false;
				if (_slide_menu <= 0
						|| _slide_menu >= ShopView.this.mButtonsPane.getWidth()) {
					boolean menu_pressed = false;
					if (mClickBook != null) {
						mClickBook.pressed = false;
						menu_pressed = mClickBook.menu_pressed;
						mClickBook.menu_pressed = false;

						// A release more than 40 px from the press cancels the book tap. Between
						// 40 and 50 px it is still a tap with no book, so nothing opens and no
						// fling starts.
						if (mClickPosition.distance(event.getX(), event.getY()) > 40) {
							mClickBook = null;
						}

					}
					float dist = mClickPosition.distance(event.getX(),
							event.getY());
					long time_click = System.currentTimeMillis() - mClickTime;
					// A release within 50 px of the press is a tap and always consumes the event.
					if (dist < 50) {
						if (mClickBook != null) {
							// Tapping a book during a pull-to-refresh cancels it: the next
							// updateBooks call returns early.
							if (manual_update) {
								manual_update = false;
								manual_update_interrupt = true;
							}

							if (menu_pressed) {
								displayPopupMenu(mClickBook);
							} else {
								// A free issue opens on a tap shorter than 500 ms, and a longer
								// press shows the buy/open dialog. A paid issue shows the dialog
								// for presses under 1200 ms, and a longer press does nothing.
								if (mClickBook.isFreeToOpen()) {
									if (time_click < 500) {
										loadMagazine(mClickBook);
									} else {
										float y_ = mClickBook.y()
												+ y_offset + ry();
										// Screen rectangle of the cover (x, y, width, height),
										// used by the dialog.
										int values[] = new int[] {
												(int) (mClickBook.x() + rx()),
												(int) y_, (int) bw,
												(int) bh };
										BuyOpenDialog
												.show(mClickBook, values);

									}

								} else {
									// For an issue that is not free, a press held 1200 ms or
									// longer opens nothing.
									if (time_click < 1200) {
										float y_ = mClickBook.y()
												+ y_offset + ry();
										int values[] = new int[] {
												(int) (mClickBook.x() + rx()),
												(int) y_, (int) bw,
												(int) bh };
										BuyOpenDialog
												.show(mClickBook, values);

									}
								}
							}

							mClickBook = null;
						}
						return true;

					} else {
						// Drag release: from here on step applies mSpeed.
						move_in_progress = false;

						// A finger moving up gives sign -1, which lowers y_offset and scrolls
						// toward later rows.
						int sign_ = mStartPos.mY > event.getY() ? -1 : 1;
						float dist2 = mStartPos.distance(mStartPos.mX,
								event.getY());
						float time = System.currentTimeMillis() - mStartTime;
						if (time < 500) {
							// Only gestures shorter than 500 ms fling. For example, 200 px in 100
							// ms gives 20 px per step. A fling in the same direction adds to the
							// current speed, and a reversed one replaces it.
							float speed = sign_ * dist2 / time * 10;
							if ((mSpeed > 0 && speed < 0)
									|| (mSpeed < 0 && speed > 0))
								mSpeed = speed;
							else
								mSpeed += speed;

						} else {
							mSpeed = 0f;
						}
						// The refresh starts when the indicator was pulled further than its own
						// height and no manual update is running.
						if (!manual_update && mRefresh.isVisible()
								&& mRefresh.y > mRefresh.getHeight()) {
							mRefresh.start();
							manual_update = true;
							// Year 0 refreshes the whole shop. When the 2016 set is shown with
							// fewer than 200 books, only that set is requested.
							int year = 0;
							if (mButtonsPane.btnSet2016.selected 
									&& mShelfPane.mSet2016Books.size()<200)
								year =  2016;
							synchFolders(year);
						}
					}

				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (mClickBook != null) {
					mClickPosition.distance(event.getX(), event.getY());
				}

				if (_slide_menu <= 0
						|| _slide_menu >= ShopView.this.mButtonsPane.getWidth()) {
					float ay = event.getY();

					// The offset follows the finger relative to the press. It is clamped after the
					// refresh indicator has read any overshoot past the top.
					y_offset = y_saved_offset + (ay - y_saved);

					// A positive offset is a pull past the top. The indicator moves by sqrt(50 *
					// pull) to give resistance: a 200 px pull moves it 100 px.
					if (y_offset > 0) {
						if (!mRefresh.isVisible()) {
							mRefresh.setVisible(true);
							mRefresh.stop();
						}
						y_sub_offset = (float) Math.sqrt(50 * y_offset);
						mRefresh.y = y_sub_offset;
					}

					// The grid itself never moves past the top or beyond max_scroll.
					y_offset = y_offset > 0 ? 0 : y_offset;
					y_offset = y_offset < -max_scroll ? -max_scroll : y_offset;

				}
			}
			doDraw = true;
			return true;
		}

		/**
		 * Shows the per-cover menu below the tapped cover's corner. The four items are built once
		 * and share one listener that acts on mPopupBook, so reopening for another book only
		 * changes that field and the layout.
		 */
		private void displayPopupMenu(final Book book) {

			// Item ids: 1 buys, 2 opens (downloading first if needed), 3 archives and 4 deletes
			// the downloaded files. Every action then hides the popup.
			if (mMenuBuy == null) {
				IPressButton listener = new IPressButton() {
					@Override
					public void itemPressed(int id, SButton button) {
						switch (id) {
						case 1:
							Game.iap.buyMagazine(mPopupBook._mi);
							break;
						case 2:
							if (mPopupBook.isFreeToOpen())
								loadMagazine(mPopupBook);
							else
								_ui.loadMagazine(mPopupBook._mi,  true);
							break;
						case 3:
							Magazine.doArchiveMagazine("" + mPopupBook._mi.id,
									Game.Instance.getSharedPreferences("" + mPopupBook._mi.id, Context.MODE_PRIVATE),
									mPopupBook._mi.cover);
							// Archiving marks the issue as needing a new download, and the shelves
							// are refiltered without making new Books.
							mPopupBook._mi.should_load = true;
							updateBooks(false);
							break;
						case 4:
							// Deletion removes the issue's folder under
							// appFolder/.data/<lang>/<id>, refilters the shelves and records
							// "<id>_deleted" in the preferences.
							String path = DBUtil.appFolder(Game.Instance)
									+ File.separator + ".data/" + Game.lang
									+ "/" + mPopupBook._mi.id;
							File folder = new File(path);
							DBUtil.deleteRecursive(folder);
							updateBooks(false);
							SharedPreferences.Editor editor = Game.pref.edit();
							editor.putInt(mPopupBook._mi.id + "_deleted", 1);
							editor.apply();
							break;
						}
						hidePopup();
					}

				};
				// The color arrays are RGB values for the stripe drawn at each item's left edge.
				mMenuBuy = new PopUpMenuElement(1, Game.r.getString(R.string.purchase), this, listener, new float[] { 0, 0.584f, 0.53f });

				mMenuOpen = new PopUpMenuElement(2, Game.r.getString(R.string.open), this, listener, new float[] { 0.96f, 0.76f, 0.22f });

				mMenuArchive = new PopUpMenuElement(3, Game.r.getString(R.string.to_archive), this, listener, new float[] { 0.96f, 0.26f, 0.26f });

				mMenuDelete = new PopUpMenuElement(4, Game.r.getString(R.string.delete), this, listener, new float[] { 0.96f, 0f, 0f });

				addObject(mMenuBuy);
				addObject(mMenuOpen);
				addObject(mMenuArchive);
				addObject(mMenuDelete);
			}
			// mPopupBook is set after the items exist, because the shared listener reads it when
			// an item is pressed.
			mPopupBook = book;
			if (book._mi.should_load)
				mMenuOpen.setText(Game.r.getString(R.string.download_open));
			else
				mMenuOpen.setText(Game.r.getString(R.string.open));
			mMenuBuy.setVisible(true);
			mMenuOpen.setVisible(true);
			mMenuArchive.setVisible(true);
			mMenuDelete.setVisible(true);
			// The menu's top-left sits at 90% of the cover height and 20 scaled px in from the
			// cover's left edge, and is pulled left if it would pass the right edge of the screen.
			float y = book.y + y_offset + bh * .9f;
			float x = book.x() + 20 * AngleSurfaceView.rScaleX;

			float h = (70) * AngleSurfaceView.rScaleInch;
			float w = (bw);
			// Width is the wider of the Open and Archive labels plus 50 scaled px of padding.
			float wd = Math.max(mMenuOpen.aText.getWidth(),
					mMenuArchive.aText.getWidth())
					+ 50 * AngleSurfaceView.rScaleInch;
			if (x + wd > AngleSurfaceView.roWidth) {
				x = AngleSurfaceView.roWidth - wd - 20
						* AngleSurfaceView.rScaleInch;
			}

			// A free issue gets 2 rows with Buy hidden; otherwise 3 rows. Archive and Delete share
			// the same slot, and the block is moved up if it would run past the bottom.
			int rows = 3;
			if (book.isFreeToOpen()) {
				rows = 2;
				if (y + h * 2 > AngleSurfaceView.roHeight) {
					y = AngleSurfaceView.roHeight - h * 2 - 20
							* AngleSurfaceView.rScaleInch;
				}
				mMenuBuy.setVisible(false);
				mMenuOpen.setBounds(x, y, wd, h);
				mMenuArchive.setBounds(x, mMenuOpen.y() + mMenuOpen.height, wd,
						h);
				mMenuDelete.setBounds(x, mMenuOpen.y() + mMenuOpen.height, wd,
						h);

			} else {
				if (y + h * 3 > getHeight()) {
					y = getHeight() - h * 3 - 20 * AngleSurfaceView.rScaleInch;
				}
				mMenuBuy.setBounds(x, y, wd, h);
				mMenuOpen.setBounds(x, mMenuBuy.y() + mMenuBuy.height, wd, h);
				mMenuArchive.setBounds(x,
						mMenuOpen.y() + mMenuOpen.height, wd, h);
				mMenuDelete.setBounds(x,
						mMenuOpen.y() + mMenuOpen.height, wd, h);

			}
			// On the archive shelf the shared slot shows Delete; on every other shelf it shows
			// Archive.
			if (mButtonsPane.btnArchive.selected)
				mMenuArchive.setVisible(false);
			mMenuDelete.setVisible(!mMenuArchive.isVisible());
			// The RectF holds x, y, width and height rather than edges; ShelfPane.draw reads right
			// and bottom as the shadow size.
			rShadow = new RectF(x, y, wd, h * rows);
		}

		/**
		 * Only called after the items exist: isPopUpVisible checks mMenuArchive, and the listener
		 * runs only once they are built.
		 */
		private void hidePopup() {
			mMenuBuy.setVisible(false);
			mMenuOpen.setVisible(false);
			mMenuArchive.setVisible(false);
			mMenuDelete.setVisible(false);
			rShadow = null;
		}

		/**
		 * The shadow rectangle is non-null only between displayPopupMenu and hidePopup.
		 */
		private boolean isPopUpVisible() {
			return (rShadow != null && mMenuArchive != null && (mMenuArchive
					.isVisible() || mMenuOpen.isVisible()));
		}

		/**
		 * Linear hit test in shelf coordinates that includes the bounce offset and the scroll
		 * offset. It returns the first cover containing the point, or null in the gaps.
		 */
		private Book findBook(float x, float y) {
			synchronized (ShopView.this.mSync) {
				for (Book book : m_books) {
					if (x > book.x && x < book.x + bw) {
						if (y > book.y() + y_offset
								&& y < book.y() + y_offset + bh)
							return book;
					}
				}
			}
			return null;
		}

		/**
		 * Recomputes the grid: the column count depends on orientation and screen diagonal, and
		 * covers keep the 338 x 565 aspect. It also clears doSurfaceChange and records the
		 * orientation for setVisible.
		 */
		public void surfaceChanged() {
			doSurfaceChange = false;
			doDraw = true;
			// The border and row gap are 1.5% of the pane width.
			border_width = getWidth() * .015f;
			if (AngleSurfaceView.portrait)
				if (Game.diagonalInches < 3)
					_cols = 1;
				else if (Game.diagonalInches < 7)
					_cols = 2;
				else if (Game.diagonalInches < 9)
					_cols = 3;
				else
					_cols = 4;
			else if (Game.diagonalInches < 3)
				_cols = 2;
			else if (Game.diagonalInches < 6)
				_cols = 3;
			else if (Game.diagonalInches < 8)
				_cols = 4;
			else
				_cols = 6;
			lastOrientation = AngleSurfaceView.portrait;
			// Example: portrait, 6 inch diagonal, 1080 px width gives 2 columns, a 16.2 px border,
			// bw = (1080 - 48.6) / 2 = 515.7, scale of about 1.526 and bh of about 862.
			bw = ((getWidth() - border_width * (_cols + 1)) / _cols);
			scale = bw / 338;
			bh = 565 * scale;
			book_spacing_height = border_width;
			// With 9 books in 2 columns, ceil(4.5) gives 5 rows.
			_rows = (int) Math.ceil(m_books.size() / (float) _cols);
			_visibleRows = (int) Math.ceil(getHeight()
					/ (bh + book_spacing_height));
			// One row more than the hidden rows can be scrolled. For example, 5 rows with 2
			// visible allow 4 row heights of scrolling.
			max_scroll = (_rows - _visibleRows + 1) * (bh + book_spacing_height);
			for (int y = 0; y < _rows; y++) {
				for (int x = 0; x < _cols; x++) {
					int pos = _cols * y + x;
					if (pos < m_books.size()) {
						Book book = m_books.get(pos);
						// Covers fill rows left to right; each cell is offset by one border from
						// the pane's left and top.
						book.x = x * (bw + border_width) + border_width;
						book.y = y * (bh + book_spacing_height)
								+ book_spacing_height;
						book.w = bw;
						book.h = bh;
					}
				}
			}

			super.surfaceChanged();
		}

		RectF rShadow;
		private float border_width;

		/**
		 * Applies fling inertia, eases the refresh indicator back, and requests or releases cover
		 * textures by visibility.
		 */
		public void step(float micro_sec) {

			mMagnetSpeed = 0;
			if (mSpeed != 0) {
				doDraw = true;
				// While the finger is down, the speed is kept but not applied.
				if (!move_in_progress)
					y_offset += mSpeed;

				if (y_offset > 0) {
					y_offset = 0;
					mSpeed = 0;
				} else if (y_offset < -max_scroll) {
					y_offset = -max_scroll;
					mSpeed = 0;
				}
				// The speed decays by 3% per step and stops at 0.01. For example, 20 px per step
				// falls below 1 after about 100 steps.
				mSpeed *= 0.97f;
				if (Math.abs(mSpeed) <= 0.01) {
					mSpeed = 0;
				}
			}

			// After release the indicator slides up a tenth of its height per step. During a
			// manual update it stops just below its own height; otherwise it hides once above 0.
			float step = 0;
			if (!mouse_down && mRefresh.isVisible()) {
				step = mRefresh.getHeight() / 10;
				if (manual_update && mRefresh.y > mRefresh.getHeight() + step)
					mRefresh.y -= step;
				else if (!manual_update) {
					mRefresh.y -= mRefresh.getHeight() / 10;
					if (mRefresh.y < 0) {
						mRefresh.setVisible(false);
						mRefresh.stop();
					}

				}
			}
			// Each current-shelf Book steps its fade here. A visible cover with no texture asks
			// for one, and if it already asked, the change flag is raised again so the worker
			// picks it up.
			synchronized (mSync) {
				for (Book book : m_books) {

					book.step();
					float _y = book.y() + y_offset + ry();
					// Visible means the cover overlaps the pane vertically in screen coordinates.
					if (_y < getHeight() + y() && _y + bh >= 0) {
						if (book._crop == null || book.mTexture == null) {
							// Textures are released only for covers more than 1.1 cover heights
							// beyond either edge, so covers near the edges keep theirs during
							// small scrolls.
							if (!book.isTextureCreateRequired()) {
								book.setTextureCreateRequired(true);
							} else if (!book_texture_changed)
								book_texture_changed = true;
						}
					} else {
						// release covers that scrolled well out of sight
						if (!book.isTextureClearRequired()
								&& book.mTexture != null) {
							if (_y > getHeight() + y() + bh * 1.1
									|| _y < -bh * 1.1) {
								book.setTextureClearRequired(true);
							}

						}
					}
				}
			}

			super.step(micro_sec);
		}

		/**
		 * Index of the row at the top after scrolling: an offset of -900 with 878 px rows gives
		 * ceil(1.02) = 2.
		 */
		public int currentRow() {
			return (int) Math.ceil(-y_offset / (bh + book_spacing_height));
		}

		/**
		 * Draws the wallpaper, the covers of the current shelf, the dimming while the menu is open
		 * and the popup shadow, then the children.
		 */
		public void draw(GL10 gl) {
			if (!isVisible() || !ShopView.this.isVisible())
				return;
			// A bw of 0 means layout never ran, so it runs here before anything is drawn.
			if (bw == 0)
				surfaceChanged();
			doDraw = false;

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_NEAREST);
			gl.glColor4f(1, 1, 1, 1);
			// Tiling starts one partial tile up so the wallpaper scrolls with the shelf. For
			// example, a 100 px tile with y_offset -250 starts at h = -50.
			int h = -(int) Math.abs(y_offset % (-_wall[3]));

			while (h < getHeight()) {
				int w = 0;
				while (w < getWidth()) {
					G.draw(gl, _wall, rx() + w, ry() + h, _wall[2],
							-_wall[3]);
					w += (_wall[2]);

				}
				h += (-_wall[3]);
			}
			// Starts the initial sync from the first frame while either sync flag is false.
			// Showing the overlay first keeps this from repeating on each frame.
			if (!ToolWait.mInstance.isVisible()
					&& ShopView.this.isVisible()
					&& (!syncFoldersDone || !syncIAPDone)) {
				ToolWait.show();
				synchFolders(0);
			}
			synchronized (mSync) {
				for (Book book : m_books) {
					float _press = 0;
					// A pressed cover shrinks by 1% of its width on each side.
					if (book.pressed)
						_press = bw * .01f;

					// Covers that are not on screen are skipped.
					float y_ = book.y() + y_offset + ry() + _press;
					if (y_ < getHeight() + y() && y_ + bh >= 0) {
						// Issues that still need downloading are drawn at 60% opacity.
						float alpha = book._mi.should_load ? .6f : 1;
						gl.glColor4f(1, 1, 1, alpha);
						if (book.menu_pressed)
							gl.glColor4f(.95f, 1, .95f, alpha);
						G.bindTexture(Game.mGameTexture, gl,
								GL10.GL_LINEAR);

						// White card: its height leaves 12 px for the bottom strip, which is drawn
						// as left, middle and right 12 px pieces.
						int paint_w = (int) (bw - _press * 2);
						float paint_h = (int) (bh - _press * 2 - 12);
						G.draw(gl, _paint, book.x() + rx() + _press,
								y_, paint_w, paint_h);
						G.draw(gl, _book_bg_l, book.x() + rx() + _press,
								y_ + paint_h, 12, 12);
						G.draw(gl, _book_bg_r, book.x() + rx() + _press
								+ paint_w - 12, y_ + paint_h, 12, 12);
						G.draw(gl, _book_bg_m, book.x() + rx() + _press
								+ 12, y_ + paint_h, paint_w - 12 * 2, 12);

						// The cover image is inset 12 design units and sized 312 x 540 of the 338
						// x 565 card, and it fades in through alpha_cover.
						if (book._crop != null && book.mTexture != null) {
							gl.glColor4f(1, 1, 1, (1 - book.alpha_cover) * alpha);
							G.bindTexture(book.mTexture, gl,
									GL10.GL_LINEAR);

							G.draw(gl, book._crop, book.x() + scale * 12
									+ rx() + _press, y_ + scale * 12, scale
									* 312 - _press * 2,
									scale * 540 - _press * 2);

						} else {
							// Until the texture arrives a faint wait circle is drawn, and doDraw
							// keeps frames coming so the cover shows as soon as it is ready.
							gl.glColor4f(1, 1, 1, .3f);
							G.draw(gl, _wait_circle, book.x() + rx()
									+ bw / 2 - bw / 8, y_ + bh / 2 - bw / 4,
									bw / 4, bw / 4);
							doDraw = true;
						}
					}
				}
			}
			// Dims the shelf in proportion to how open the menu is, up to an alpha of 1 / 1.6 =
			// 0.625 when fully open.
			if (_slide_menu > 0) {
				G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

				gl.glColor4f(.0f, 0f, .0f, _slide_menu
						/ ShopView.this.mButtonsPane.getWidth() / 1.6f);

				G.draw(gl, _paint, rx() + -5, ry() + -5, getWidth() + 10,
						getHeight() + 10);
			}
			// Seven 20% black copies, offset from -2 to +4 px, give the popup a soft shadow.
			if (isPopUpVisible()) {
				G.bindTexture(Game.mGameTexture, gl, GL10.GL_NEAREST);
				gl.glColor4f(0, 0, 0, .2f);
				for (int i = 0; i < 7; i++) {

					G.draw(gl, _paint, rx() + rShadow.left + i
							- 2, ry() + rShadow.top + i - 2,
							rShadow.right, rShadow.bottom);
				}

			}

			super.draw(gl);
		}
	}

	/**
	 * One row of the per-cover popup menu, with a colored stripe at its left edge; it reports its
	 * id to the shared listener when released.
	 */
	class PopUpMenuElement extends ScreenObject {
		boolean pressed;
		float s_y;
		AngleString aText;
		ScreenObject _parent;
		IPressButton _listener;
		int _id;
		float ra;
		float rg;
		float rb;

		public PopUpMenuElement(int id, String text, ScreenObject parent, IPressButton listener, float[] color) {
			aText = new AngleString(Game.mainFont, text, 0, 0, 0);
			_parent = parent;
			_listener = listener;
			_id = id;
			new Random(id * id + 3424);
			ra = color[0];
			rg = color[1];
			rb = color[2];
		}

		public void setText(String text) {
			aText.set(text);
		}

		/**
		 * Hidden items return false so they never swallow touches meant for the shelf.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!isVisible())
				return false;
			doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				_listener.itemPressed(_id, null);
			}
			return true;
		}

		/**
		 * Layers: a white background, a grey overlay while pressed, a 2 px separator at the
		 * bottom, the colored stripe at 2% width, then the label inset 30 scaled px and centred
		 * vertically.
		 */
		@Override
		public void draw(GL10 gl) {
			doDraw = false;
			if (!isVisible())
				return;
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aText.color(.3f, .3f, .3f, 1);
			gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(.9f, .9f, .9f, 1);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(.8f, .8f, .8f, 1);
			G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
			gl.glColor4f(ra, rg, rb, 1);
			G.draw(gl, _paint, rx(), ry(), getWidth() * .02f, getHeight());
			aText.mPosition.set(rx() + 30 * AngleSurfaceView.rScaleInch,
					ry() + getHeight() / 2 - aText.getHeight() / 2);
			aText.draw(gl);
			super.draw(gl);
		}
	}

	/**
	 * Row in the slide-out menu with an icon, a label and an optional "+n" badge; its listener
	 * always receives id 0.
	 */
	class ShopButton extends ScreenObject {
		public boolean line;
		boolean pressed;
		boolean selected;
		int counter = -1;
		/**
		 * Menu position at the press, used to ignore presses that turned into a menu drag.
		 */
		float start_slide = 0;
		AngleString aText;
		AngleString aCount;
		String text;
		ScreenObject _parent;
		float[] clr;
		IPressButton _listener;
		int[] _crop;

		public ShopButton(String text, ScreenObject parent, float[] clr, int[] crop, IPressButton listener) {
			aText = new AngleString(Game.mainFont, text, 0, 0, 0);
			aCount = new AngleString(Game.mainFont, "", 0, 0, 0);
			this.text = text;
			_parent = parent;
			this.clr = clr;
			_listener = listener;
			_crop = crop;
		}

		/**
		 * Releases that come after the menu moved 30 scaled px or more since the press are not
		 * clicks; moving that far also removes the pressed highlight.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				start_slide = _slide_menu;
				pressed = true;
			}
			// pressed is cleared on every release, whether or not the listener fires.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// ignore the release when the menu was dragged
				if (Math.abs(start_slide - _slide_menu) < 30 * AngleSurfaceView.rScaleInch)
					_listener.itemPressed(0, null);
			}
			// The highlight is dropped as soon as the menu moves past the threshold, before the
			// finger is lifted.
			if (event.getAction() == MotionEvent.ACTION_MOVE && pressed
					&& Math.abs(start_slide - _slide_menu) > 30 * AngleSurfaceView.rScaleInch)
				pressed = false;
			return true;
		}

		public void setText(String text) {
			if (aText != null)
				aText.set(text);
		}

		/**
		 * The selected row is light grey, a pressed row is tinted blue, and line draws a 1 px rule
		 * along the row's top edge.
		 */
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			if (selected) {
				aText.color(0, 0, 0, 1);
				aCount.color(0, 0, 0, 1);
				gl.glColor4f(.92f, .92f, .92f, 1);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			} else {
				aText.color(.1f, .1f, .1f, 1);
				aCount.color(.1f, .1f, .1f, 1);
				gl.glColor4f(1, 1, 1, 1);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			if (pressed) {
				gl.glColor4f(.49f, .8f, .94f, 1);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			if (line) {
				gl.glColor4f(.78f, .78f, .78f, 1);
				G.draw(gl, _paint, rx(), ry(), getWidth(), 1);
			}
			// The icon is 60% of the row height, placed 0.6 icon widths in; the label starts at
			// 2.6 icon widths.
			float sz = getHeight() * .6f;
			if (_crop != null) {
				gl.glColor4f(.45f, .45f, .45f, 1);
				G.draw(gl, _crop, rx() + .6f * sz, ry() + getHeight() / 2 - sz / 2, sz, sz);
			}
			// The badge only shows for a positive counter; 0 and -1 hide it.
			if (counter > 0) {
				aCount.set("+" + counter);
				aCount.mPosition.set(rx() + getWidth() - 1.5f * sz,
						ry() + getHeight() / 2 - aCount.getHeight() / 2);
				aCount.draw(gl);
			}
			aText.mPosition.set(rx() + sz * 2.6f, ry() + getHeight() / 2 - aText.getHeight() / 2);
			aText.draw(gl);
			doDraw = false;
			super.draw(gl);
		}
	}

	/**
	 * Square icon button that reports its id on release; a null listener is allowed.
	 */
	class LoginIcon extends ScreenObject {
		boolean pressed;
		int[] _crop;
		IPressButton _listener;
		int _id;

		public LoginIcon(int[] crop, int id, float x, float y, float width, float height, IPressButton listener) {
			_crop = crop;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			_listener = listener;
			_id = id;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				if (_listener != null)
					_listener.itemPressed(_id, null);
			}
			return true;
		}

		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			// While pressed, the icon is drawn 10 scaled px smaller on each side.
			if (pressed) {
				float sx = AngleSurfaceView.rScaleX;
				G.draw(gl, _crop, rx() + 10 * sx, ry() + 10 * sx, getWidth() - 20 * sx,
						getHeight() - 20 * sx);
			} else {
				G.draw(gl, _crop, rx(), ry(), getWidth(), getHeight());
			}
			doDraw = false;
			super.draw(gl);
		}
	}

	/**
	 * The slide-out menu: a login header followed by a vertical stack of buttons. setShopView
	 * switches the shelf between the shop, archive, downloaded, yearly set and championship lists.
	 */
	class ButtonsPane extends ScreenObject {
		ShopButton btnGift, btnAchiv, btnQuests, btnSettings,
				btnLeader, btnSignOout, btn_Soc_OK, btn_Soc_VK;
		ShopLoginButton btnLogin;
		/**
		 * Switching to the shop also clears the new-magazines badge.
		 */
		ShopButton btnMarket = new ShopButton(Game.r.getString(R.string.shop),
				this, new float[] { 0, .55f, 1, 1 }, new int[] { 921, 112, 80,
						-80 }, new IPressButton() {

					@Override
					public void itemPressed(int id, SButton button) {
						if (!btnMarket.selected) {
							btnMarket.counter = 0;
							setShopView(0);
						}
					}
				});

		/**
		 * Mode codes: 0 shop, 1 archive, 2 downloaded, 2014 to 2017 yearly sets, 10000
		 * championships; TopButton.setId uses the same codes.
		 */
		private void setShopView(int mode) {
			// Choosing the shelf already shown does nothing: no scroll reset, menu toggle or save.
			if ((btnMarket.selected && mode == 0)
					|| (btnArchive.selected && mode == 1)
					|| (btnDownloaded.selected && mode == 2)
					|| (btnSet2014.selected && mode == 2014)
					|| (btnSet2015.selected && mode == 2015)
					|| (btnSet2016.selected && mode == 2016)
					|| (btnSet2017.selected && mode == 2017)
					|| (btnChampionships.selected && mode == 10000))
				return;
			// Each case marks the leaving shelf's Books for texture release for the listed
			// previous views, selects only its own button and points m_books at its list.
			switch (mode) {
			case 10000:
				// The championship shelf shares Books with other shelves, so leaving one of those
				// releases textures that may be needed again.
				if (btnArchive.selected || btnMarket.selected
						|| btnSet2015.selected || btnSet2014.selected
						|| btnSet2016.selected || btnSet2016.selected || btnSet2017.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnMarket.selected = false;
				btnArchive.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnChampionships.selected = true;
				btnDownloaded.selected = false;
				mShelfPane.m_books = mShelfPane.mSetChampionshipBooks;
				break;

			case 2:
				if (btnArchive.selected
						|| btnSet2014.selected || btnSet2015.selected
						|| btnSet2016.selected || btnSet2017.selected
						|| btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnDownloaded.selected = true;
				btnArchive.selected = false;
				btnMarket.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnChampionships.selected = false;
				mShelfPane.m_books = mShelfPane.mDownloadedBooks;
				break;
			case 2014:
				if (btnArchive.selected || btnMarket.selected
						|| btnSet2015.selected || btnSet2016.selected
						|| btnSet2017.selected || btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnMarket.selected = false;
				btnArchive.selected = false;
				btnSet2014.selected = true;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnDownloaded.selected = false;
				btnChampionships.selected = false;
				mShelfPane.m_books = mShelfPane.mSet2014Books;
				// A yearly set that was never synced, or is empty, gets dialog 117 on the UI
				// thread and stores the year in Game.Instance.sync_year.
				if (Game.mMagazineUI != null
						&& Game.mMagazineUI.mShopView != null
						&& (!Game.pref.getBoolean("set2014_updated", false) || mShelfPane.mSet2014Books
								.size() == 0)) {
					Game.Instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Game.Instance.sync_year = 2014;
							Game.Instance.showOldDialog(
									117,
									Game.r.getString(R.string.info),
									Game.r.getString(R.string.set_year_load));
						}
					});
				}
				break;
			case 2015:
				if (btnArchive.selected || btnMarket.selected
						|| btnSet2014.selected || btnSet2016.selected
						|| btnSet2017.selected || btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnMarket.selected = false;
				btnArchive.selected = false;
				btnSet2014.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnChampionships.selected = false;
				btnSet2015.selected = true;
				btnDownloaded.selected = false;
				mShelfPane.m_books = mShelfPane.mSet2015Books;
				if (Game.mMagazineUI != null
						&& Game.mMagazineUI.mShopView != null
						&& (!Game.pref.getBoolean("set2015_updated", false) || mShelfPane.mSet2015Books
								.size() == 0)) {
					Game.Instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Game.Instance.sync_year = 2015;
							Game.Instance.showOldDialog(
									117,
									Game.r.getString(R.string.info),
									Game.r.getString(R.string.set_year_load));
						}
					});
				}
				break;
			case 2016:
				if (btnArchive.selected || btnMarket.selected
						|| btnSet2014.selected || btnSet2015.selected
						|| btnSet2017.selected || btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnMarket.selected = false;
				btnArchive.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				
				btnSet2017.selected = false;
				btnChampionships.selected = false;
				btnSet2016.selected = true;
				btnDownloaded.selected = false;
				mShelfPane.m_books = mShelfPane.mSet2016Books;
				if (Game.mMagazineUI != null
						&& Game.mMagazineUI.mShopView != null
						&& (!Game.pref.getBoolean("set2016_updated", false) || mShelfPane.mSet2016Books
								.size() == 0)) {
					Game.Instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Game.Instance.sync_year = 2016;
							Game.Instance.showOldDialog(
									117,
									Game.r.getString(R.string.info),
									Game.r.getString(R.string.set_year_load));
						}
					});
				}
				break;
			case 2017:
				if (btnArchive.selected || btnMarket.selected
						|| btnSet2014.selected || btnSet2015.selected
						|| btnSet2016.selected || btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnMarket.selected = false;
				btnArchive.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnChampionships.selected = false;
				btnSet2017.selected = true;
				btnDownloaded.selected = false;
				mShelfPane.m_books = mShelfPane.mSet2017Books;
				if (Game.mMagazineUI != null
						&& Game.mMagazineUI.mShopView != null
						&& (!Game.pref.getBoolean("set2017_updated", false) || mShelfPane.mSet2017Books
								.size() == 0)) {
					Game.Instance.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Game.Instance.sync_year = 2017;
							Game.Instance.showOldDialog(
									117,
									Game.r.getString(R.string.info),
									Game.r.getString(R.string.set_year_load));
						}
					});
				}
				break;

			case 1:
				btnArchive.selected = true;
				btnMarket.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnDownloaded.selected = false;
				btnChampionships.selected = false;
				for (Book book : mShelfPane.m_books) {
					book.setTextureClearRequired(true);
				}
				mShelfPane.m_books = mShelfPane.mArchiveBooks;
				break;
			// Leaving the downloaded shelf for the shop does not release textures, because the
			// shop and downloaded lists can share Books.
			case 0:
				if (btnArchive.selected || btnSet2014.selected
						|| btnSet2015.selected || btnSet2016.selected
						|| btnSet2017.selected || btnChampionships.selected)
					for (Book book : mShelfPane.m_books) {
						book.setTextureClearRequired(true);
					}
				btnArchive.selected = false;
				btnSet2014.selected = false;
				btnSet2015.selected = false;
				btnSet2016.selected = false;
				btnSet2017.selected = false;
				btnDownloaded.selected = false;
				btnMarket.selected = true;
				btnChampionships.selected = false;
				mShelfPane.m_books = mShelfPane.mShopBooks;
				break;
			// An unknown mode leaves the shelf unchanged but still runs the steps below, including
			// saving the mode.
			default:
				break;

			}
			// Each switch starts at the top of the new list and lays it out again.
			mShelfPane.y_offset = 0;
			mShelfPane.surfaceChanged();

			mTopPane._btn.setId(mode);
			// Toggles the menu: it closes when open, and opens when it was closed, as happens when
			// the constructor restores a saved mode.
			showHideMenu();

			// Saved so the constructor can restore this shelf on the next start.
			SharedPreferences.Editor editor = Game.pref.edit();
			editor.putInt("shopview_mode", mode);
			editor.apply();

		}

		ShopButton btnDownloaded = new ShopButton(
				Game.r.getString(R.string.downloaded), this, new float[] { .7f,
						.35f, 0, 1 }, new int[] { 761, 192, 80, -80 },
				new IPressButton() {

					@Override
					public void itemPressed(int id, SButton button) {
						if (!btnDownloaded.selected)
							setShopView(2);

					}
				});
		ShopButton btnSet2014 = new ShopButton(Game.r.getString(R.string.set2014), this, new float[] { .7f, .35f, 0, 1 }, new int[] { 841, 272, 80, -80 }, new IPressButton() {

			@Override
			public void itemPressed(int id, SButton button) {
				if (!btnSet2014.selected)
					setShopView(2014);
			}
		});
		ShopButton btnSet2015 = new ShopButton(Game.r.getString(R.string.set2015), this, new float[] { .7f, .35f, 0, 1 }, new int[] { 841, 272, 80,  -80 }, new IPressButton() {
			@Override
			public void itemPressed(int id, SButton button) {
				if (!btnSet2015.selected)
					setShopView(2015);
			}
		});
		ShopButton btnSet2016 = new ShopButton(Game.r.getString(R.string.set2016), this, new float[] { .7f, .35f, 0, 1 }, new int[] { 841, 272, 80, -80 }, new IPressButton() {
			@Override
			public void itemPressed(int id, SButton button) {
				if (!btnSet2016.selected)
					setShopView(2016);
			}

		});
		ShopButton btnSet2017 = new ShopButton(Game.r.getString(R.string.set2017), this, new float[] { .7f, .35f, 0, 1 }, new int[] { 841, 272, 80, -80 }, new IPressButton() {
			@Override
			public void itemPressed(int id, SButton button) {
				if (!btnSet2017.selected)
					setShopView(2017);
			}

		});
		ShopButton btnChampionships = new ShopButton(Game.r.getString(R.string.championships), this, new float[] { .7f, .35f, 0, 1 }, new int[] { 841, 272, 80, -80 }, new IPressButton() {
			@Override
			public void itemPressed(int id, SButton button) {
				if (!btnChampionships.selected)
					setShopView(10000);
			}

		});
		ShopButton btnArchive = new ShopButton(Game.r.getString(R.string.archive),
				this, new float[] { 0, .7f, .35f, 1 }, new int[] { 681, 192,
						80, -80 }, new IPressButton() {
					@Override
					public void itemPressed(int id, SButton button) {
						if (!btnArchive.selected)
							setShopView(1);

					}
				});

		/**
		 * Builds the account and tool buttons and adds the rows in the order setBounds stacks
		 * them; the yearly set rows are added only when Game.isRu() is true.
		 */
		public ButtonsPane() {
			// The shop is selected from the start, so restoring mode 0 is a no-op in setShopView.
			btnMarket.selected = true;

			btnAchiv = new ShopButton(Game.r.getString(R.string.achivements),
					this, new float[] { .3f, 1, 0, 1 }, new int[] { 681, 112,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							Game.Instance.showAchivements();
						}
					});
			btnLeader = new ShopButton(
					Game.r.getString(R.string.leaderboard), this,
					new float[] { .3f, 1, 0, 1 },
					new int[] { 761, 112, 80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							Game.Instance.showLeaderBoard();
						}
					});

			btnQuests = new ShopButton(Game.r.getString(R.string.quests),
					this, new float[] { .3f, 1, 0, 1 }, new int[] { 841, 112,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							Game.showQuests();
						}
					});
			btnGift = new ShopButton(Game.r.getString(R.string.gifts), this,
					new float[] { .3f, 1, 0, 1 },
					new int[] { 841, 112, 80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							// A user who is not signed in is sent to sign-in first.
							if (!Game.Instance.isSignedIn()) {
								Game.Instance.beginUserInitiatedSignIn();
							} else {
								// With a positive gift counter, a count is fetched from the server
								// with a 5000 ms timeout.
								if (btnGift.counter > 0) {
									String count = DBUtil
											.serverRequestTimout(
													new String[] { "e", "b",
															"i", "v", "d" },
													new String[] { "bs", "2",
															"0",
															"1",
															Game.getHash() },
													5000, Game.Instance, null,
													3);
									// Only a non-empty reply shorter than 10 characters is parsed.
									// A gift of 5 is sent when purchases_count is at least that
									// number; otherwise a dialog says no gift is available.
									if (count != null && count.length() > 0
											&& count.length() < 10) {
										// For example, 3 purchases against a reply of 2 gives 1,
										// so the gift is sent.
										int c = Game.iap.purchases_count
												- Integer.parseInt(count);
										if (c >= 0) {
											Game.sendGift(5);

										} else {
											Game.Instance
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Game.Instance
																	.showOldDialog(
																			101,
																			Game.r.getString(R.string.info),
																			Game.r.getString(R.string.no_gift_available));

														}
													});
										}
									}
								} else
									Game.Instance
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Game.Instance
															.showOldDialog(
																	101,
																	Game.r.getString(R.string.info),
																	Game.r.getString(R.string.no_gift_available));

												}
											});

							}
						}
					});

			btnSignOout = new ShopButton(Game.r.getString(R.string.sign_out),
					this, new float[] { .7f, 1, 1, 1 }, new int[] { 921, 192,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {

							// One button acts as sign-out when signed in and as sign-in otherwise;
							// its label is set back to the sign-out text after starting sign-in.
							if (Game.Instance.isSignedIn()) {
								Game.Instance.doSignOut();
							} else {
								Game.Instance.beginUserInitiatedSignIn();
								btnSignOout
										.setText(Game.r.getString(R.string.sign_out));
							}
						}
					});
			btn_Soc_OK = new ShopButton(Game.r.getString(R.string.social_ok),
					this, new float[] { .7f, 1, 1, 1 }, new int[] { 761, 272,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							// Opens the community page in an external viewer through ACTION_VIEW.
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://social-ok.example/group/community"));
							Game.Instance.startActivity(i);
						}
					});

			btn_Soc_VK = new ShopButton(Game.r.getString(R.string.social_vk),
					this, new float[] { .7f, 1, 1, 1 }, new int[] { 681, 272,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://social-vk.example/community"));
							Game.Instance.startActivity(i);
						}
					});
			btnSettings = new ShopButton(Game.r.getString(R.string.settings),
					this, new float[] { .7f, 1, 1, 1 }, new int[] { 841, 192,
							80, -80 }, new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							Intent intent = new Intent(Game.Instance,
									SettingsActivity.class);
							Game.Instance.startActivity(intent);
						}
					});

			btnLogin = new ShopLoginButton("", this);
			addObject(btnLogin);
			addObject(btnMarket);
			addObject(btnArchive);
			addObject(btnDownloaded);
			// The yearly set shelves exist only for Game.isRu(), matching the layout in setBounds.
			if (Game.isRu()) {
				addObject(btnSet2014);
				addObject(btnSet2015);
				addObject(btnSet2016);
				addObject(btnSet2017);
				
			}
			addObject(btnChampionships);
			addObject(btnAchiv);
			addObject(btnLeader);
			addObject(btnQuests);

			addObject(btnSettings);
			if (!Game.lang_ru) {
				addObject(btnSignOout);
			} else {
				addObject(btnSignOout);
			}
		}

		@Override
		protected void added() {

			super.added();
		}

		/**
		 * Stacks the rows from the top under the login header, each row at the preferred height or
		 * smaller so that all rows fit.
		 */
		public void setBounds(float x, float y, float width, float height) {
			super.setBounds(x, y, width, height);

			float top_size = 128 * AngleSurfaceView.rScaleInch;
			float menu_size = _menuButtonHeight * AngleSurfaceView.rScaleInch;
			// The header is excluded from the child count. For example, a height of 1000 with a
			// 128 px header and 12 children gives 872 / 11, about 79 px per row, below the
			// preferred 100.
			float each_height = (height - top_size) / (mChildsCount - 1);
			menu_size = each_height < menu_size ? each_height : menu_size;

			btnLogin.setBounds(0, 0, getWidth(), top_size);
			btnMarket.setBounds(0, btnLogin.getHeight(), getWidth(), menu_size);
			btnDownloaded.setBounds(0,
					btnMarket.getHeight() + btnLogin.getHeight(), getWidth(),
					menu_size);
			btnArchive.setBounds(
					0,
					btnMarket.getHeight() + btnLogin.getHeight()
							+ btnDownloaded.getHeight(), getWidth(), menu_size);
			// Each row is placed below the previous row's y plus its height, so the order here
			// sets the order on screen.
			btnChampionships.setBounds(0, btnArchive.getHeight()
					+ btnArchive.y(), getWidth(), menu_size);
			
			if (Game.isRu()) {
				btnSet2014.setBounds(0, btnChampionships.getHeight()
						+ btnChampionships.y(), getWidth(), menu_size);
				btnSet2015.setBounds(0, btnSet2014.getHeight() + btnSet2014.y(),
						getWidth(), menu_size);
				btnSet2016.setBounds(0, btnSet2015.getHeight() + btnSet2015.y(),
						getWidth(), menu_size);
				btnSet2017.setBounds(0, btnSet2016.getHeight() + btnSet2016.y(),
						getWidth(), menu_size);
				btnAchiv.setBounds(0, btnSet2017.getHeight()+btnSet2017.y(), getWidth(), menu_size);
			} else {
				btnAchiv.setBounds(0, btnChampionships.getHeight()
						+ btnChampionships.y(), getWidth(), menu_size);
			}
			btnLeader.setBounds(0, btnAchiv.getHeight() + btnAchiv.y(),
					getWidth(), menu_size);
			btnQuests.setBounds(0, btnLeader.getHeight() + btnLeader.y(),
					getWidth(), menu_size);
			
			btnSettings.setBounds(0, btnQuests.getHeight()+ btnQuests.y(), getWidth(),
					menu_size);
			btnSettings.line = true;
			
			btnSignOout.setBounds(0,
					btnSettings.getHeight() + btnSettings.y(), getWidth(),
					menu_size);
			btn_Soc_VK.line = true;
			btnSignOout.line = true;

		}

		/**
		 * White background, then the rows, then a shadow strip along the right edge while any part
		 * of the menu shows.
		 */
		public void draw(GL10 gl) {
			if (!isVisible())
				return;
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			doDraw = false;
			super.draw(gl);

			// The strip is 12 scaled px wide and is drawn inside the menu's right edge.
			if (_slide_menu > 0) {
				G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(1, 1, 1, .5f);
				G.draw(gl, _shadow, rx() + getWidth() - (int)( AngleSurfaceView.rScaleInch * 12),
						ry(), (int)(AngleSurfaceView.rScaleInch * 12),
						getHeight());

			}

		}
	}

	/**
	 * Menu button at the top left: three bars plus the title of the current shelf. It toggles the
	 * menu on release and can flash to signal new magazines.
	 */
	class TopButton extends ScreenObject {
		float _w;
		int[] _icon;
		float flash_time;
		boolean pressed;
		float alpha_flash = 1;
		float flash_direct = .05f;

		ScreenObject _parent;
		AngleString aText = new AngleString(Game.mainBiggerFont, "", 0, 0, 0);

		public TopButton(int id, ScreenObject parent) {
			_parent = parent;
			setId(id);
		}

		/**
		 * Uses the same mode codes as setShopView; an unknown id keeps the previous title and
		 * icon.
		 */
		public void setId(int id) {
			switch (id) {
			case 0:
				_icon = new int[] { 150, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.shop));
				break;
			case 1:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.archive));
				break;
			case 10000:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.championships));
				break;
			case 2:
				_icon = new int[] { 290, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.downloaded));
				break;
			case 2014:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.set2014));
				break;
			case 2015:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.set2015));
				break;
			case 2016:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.set2016));
				break;
			case 2017:
				_icon = new int[] { 220, 314, 70, -62 };
				aText.set(Game.r.getString(R.string.set2017));
				break;
			}
			// A zero width makes draw measure the new title on the next frame.
			_w = 0;
		}

		/**
		 * Any release toggles the menu and stops a running flash.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				pressed = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				showHideMenu();
				flash_time = 0;
				alpha_flash = 1;
				pressed = false;
			}
			return true;
		}

		/**
		 * The _icon crop is not drawn; the button draws three bars from _paint, but only when
		 * _icon is set.
		 */
		public void draw(GL10 gl) {
			float size = AngleSurfaceView.rScaleInch;
			// Width is the icon's crop width plus 80, scaled, plus the title width; it is
			// recomputed only after setId.
			if (_w == 0)
				_w = width = (_icon[2] + 80) * size + aText.getWidth();
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			if (pressed) {
				gl.glColor4f(1, 1, 1, .5f);
				G.draw(gl, _paint, rx(), ry(), getHeight(), getHeight());
			}
			gl.glColor4f(1, 1, 1, alpha_flash);

			if (_icon != null) {
				// three bars of the menu icon
				int _step = (int) (4 * size + 0.5f);
				int _x = (int) (45 * size + 0.5f);
				G.draw(gl, _paint, rx() + (int) (40 * size + 0.5f), _x,
						(int) (40 * size + 0.5f), _step);
				G.draw(gl, _paint, rx() + (int) (40 * size + 0.5f), _x + _step * 3,
						(int) (40 * size + 0.5f), _step);
				G.draw(gl, _paint, rx() + (int) (40 * size + 0.5f), _x + _step * 6,
						(int) (40 * size + 0.5f), _step);

				// The title starts 1.1 bar heights from the left and is centred vertically.
				aText.mPosition.set(rx() + getHeight() * 1.1f, ry() + height
						/ 2 - aText.getHeight() / 1.90f);

				aText.draw(gl);
			}
			doDraw = false;
			super.draw(gl);
		}

		/**
		 * While flash_time is positive it counts down by micro_sec, and the alpha swings by 0.05
		 * per step, reversing outside 0 to 1. It is set back to 1 when the time runs out.
		 */
		public void step(float micro_sec) {
			if (flash_time > 0) {
				flash_time -= micro_sec;
				if (flash_time < 0)
					alpha_flash = 1;
				else {

					// The direction flips once alpha leaves the range, so it overshoots by at most
					// one step.
					alpha_flash += flash_direct;
					if (alpha_flash < 0)
						flash_direct = -flash_direct;
					if (alpha_flash > 1)
						flash_direct = -flash_direct;
				}
				doDraw = true;
			}
			super.step(micro_sec);

		}

		/**
		 * Starts a flash of 30 units of the value step receives.
		 */
		public void flash() {
			flash_time = 30;
		}
	}

	/**
	 * The menu opens at 50 scaled px per step when fully closed, and closes when any part of it is
	 * showing.
	 */
	public void showHideMenu() {
		_auto_slide_speed = 50 * AngleSurfaceView.rScaleX;
		if (_slide_menu > 0) {
			_auto_slide_speed = -_auto_slide_speed;
		}
	}

	/**
	 * True as soon as any part of the menu is showing, including during a slide.
	 */
	public boolean isMenuVisible() {
		return _slide_menu > 0;
	}

	/**
	 * Makes the gift row visible with the given badge count.
	 */
	public void updateGiftMenu(int counter) {
		mButtonsPane.btnGift.counter = counter;
		mButtonsPane.btnGift.setVisible(true);
	}

	/**
	 * Orange bar across the top: the menu button on the left and three icon buttons at the right
	 * edge.
	 */
	public class TopPane extends ScreenObject {
		TopButton _btn;
		SettingsButton _btnSett, _btnFilter;
		public SettingsButton _btnCoins;
		SettingsButton _btnStat;

		public TopPane() {
			_btn = new TopButton(0, this);

			_btnSett = new SettingsButton(this, 0, "");

			_btnFilter = new SettingsButton(this, 1,
					Game.r.getString(R.string.tip_filter));

			_btnCoins = new SettingsButton(this, 2,
					Game.r.getString(R.string.tip_coins));

			_btnStat = new SettingsButton(this, 3, 
					Game.r.getString(R.string.player_stat));
			
			addObject(_btn);

			addObject(_btnFilter);
			addObject(_btnCoins);
			addObject(_btnStat);

		}

		/**
		 * Icon buttons are 0.8 bar heights wide and spaced 1.1 widths apart from the right. For
		 * example, width 1080 and height 128 give 102.4 px, so filter sits at 977.6, coins at
		 * 864.96 and stats at 752.3.
		 */
		public void setBounds(float left, float top, float width, float height) {
			super.setBounds(left, top, width, height);
			// Only the height of the menu button is set here; its width comes from TopButton.draw.
			_btn.height = height;
			float btn_size = height * 0.8f;
			_btnFilter.setBounds(left + width - btn_size, 0, btn_size, height);
			_btnCoins.setBounds(left + width - btn_size * 2.1f, 0, btn_size,
					height);
			_btnStat.setBounds(left + width - btn_size * 3.2f, 0, btn_size,
					height);
		}

		/**
		 * A shadow is drawn after the children, so it lies along the bar's bottom edge, 12 scaled
		 * px deep.
		 */
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(.88f, .5f, .25f, 1);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			doDraw = false;
			super.draw(gl);
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, .6f);
			G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1,
					getWidth(), 12 * AngleSurfaceView.rScaleInch);
		}
	}

	/**
	 * Guard that stops updateLoginTexture from starting again while it is already running.
	 */
	private boolean updatingUserTexture;

	/**
	 * Header of the slide-out menu. When signed in it shows the user picture texture, and a short
	 * tap logs out; otherwise touches go to its children.
	 */
	class ShopLoginButton extends ScreenObject {
		boolean selected;
		ShopLoginTexture mUserPicTexture;
		ArrayList<LoginIcon> mLogins = new ArrayList<LoginIcon>();
		ScreenObject _parent;
		boolean pressed;
		AngleVector mSavedPos = new AngleVector();

		/**
		 * A picture is built at once only when the user is already signed in with a known name;
		 * otherwise draw builds it later.
		 */
		public ShopLoginButton(final String text, final ScreenObject object) {
			_parent = object;

			if (Game.Instance.isSignedIn() && AuthUtil.getUserName() != null) {
				AuthUtil.setLoginListener(loginDone);
				updateLoginTexture();
			}
		}

		/**
		 * A release within 40 px of the press counts as a tap and logs out through AuthUtil.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (!Game.Instance.isSignedIn()) {
				return super.onTouchEvent(event);
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				mSavedPos.set(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// Larger movements are treated as part of a menu drag and do nothing here.
				if (mSavedPos.distance(event.getX(), event.getY()) < 40) {
					AuthUtil.logout();
				}
			}
			return true;
		}

		public void updateLoginTexture() {
			updateLoginTexture(false);
		}

		/**
		 * The texture is rebuilt when forced, when the user name is unknown, or when it differs
		 * from the name on the current texture; otherwise it is kept.
		 */
		public void updateLoginTexture(boolean fourced) {
			if (updatingUserTexture)
				return;
			if (Game.Instance.isSignedIn()) {
				// keep stays true only when an existing texture matches the current user.
				boolean keep = true;
				updatingUserTexture = true;
				if (mUserPicTexture != null) {
					if (fourced
							|| AuthUtil.getUserName() == null
							|| !AuthUtil.getUserName().equalsIgnoreCase(
									mUserPicTexture._name)) {
						Game.Instance.mGLSurfaceView.getTextureEngine()
								.deleteTexture(mUserPicTexture);
						keep = false;
					}

				} else {
					keep = false;
				}

				// Built from the game's user name and title, plus a rank line or the no-rank text
				// when there is no leaderboard score.
				if (!keep) {
					mUserPicTexture = new ShopLoginTexture(
							Game.mUserName,
							Game.mUserTitle,
							Game.mLeaderBoardScore == null ? Game.r
									.getString(R.string.no_rank)
									: Game.r.getString(R.string.your_rank) + " "
											+ Game.mLeaderBoardScore);
				}

				updatingUserTexture = false;
			}
		}

		@Override
		public void step(float micro_sec) {

			if (Game.Instance != null && mLogins.size() == 0 && getWidth() > 0) {
				float sx = AngleSurfaceView.rScaleX;
				float h = _gp[2] * sx;
				float w = getWidth() ;
				if (!Game.Instance.isSignedIn()) {
					h = getHeight() ;

					// the login listener is built, but no login icons are placed
					new IPressButton() {

						@Override
						public void itemPressed(int id, SButton button) {
							switch (id) {
							case 0:
								AuthUtil.login(3, loginDone);
								break;
							case 1:
								AuthUtil.login(4, loginDone);
								break;
							case 2:
								AuthUtil.login(2, loginDone);
								break;
							case 3:
								AuthUtil.login(1, loginDone);
								break;
							}
						}
					};
				}

			}
			super.step(micro_sec);
		}

		/**
		 * On login the login icons are removed and the picture is refreshed; on disconnect the
		 * icons are added back.
		 */
		final IAuthDone loginDone = new IAuthDone() {

			@Override
			public void onLoginDone(int result) {

				for (LoginIcon login : mLogins) {
					removeObject(login);
				}
				updateLoginTexture();
			}

			@Override
			public void onDisconnect() {
				for (LoginIcon login : mLogins) {
					addObject(login);
				}
			}
		};

		/**
		 * Background, pressed tint and bottom rule, then the user picture. A signed-in user with a
		 * name but no texture gets it built during this draw.
		 */
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, _bg, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(.2f, .38f, .4f, .5f);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(.78f, .78f, .78f, 1);
			G.draw(gl, _paint, rx(), ry() + getHeight() - 2,
					getWidth(), 2);
			// No picture is drawn while signed out.
			if (Game.Instance.isSignedIn()) {
				if (mUserPicTexture != null) {
					G.bindTexture(mUserPicTexture, gl, GL10.GL_NICEST);
					gl.glColor4f(1, 1, 1, 1);

					if (mUserPicTexture != null
							&& mUserPicTexture._crop != null)
						G.draw(gl, mUserPicTexture._crop, rx(), ry(),
								getWidth(), getHeight());

				} else if (AuthUtil.getUserName() != null) {
					updateLoginTexture();
				}
			}
			doDraw = false;
			super.draw(gl);
		}
	}

	/**
	 * Icon button in the top bar: type 0 opens settings, 1 the category filter, 2 the coins dialog
	 * with a live count, 3 player statistics. Holding a button for 500 ms shows its tip.
	 */
	public class SettingsButton extends ScreenObject {

		ScreenObject _parent;
		int _icon[];
		int _icon_ext[];
		boolean pressed;
		public float _check_step = 20;
		public boolean _blink;
		public float _alpha_blink = 1;
		public float _alpha_blink_dir = -0.03f;

		boolean enabled = true;
		float _w;
		String _tip;
		int type;
		AngleString text;

		/**
		 * Only type 1 has an alternate icon, used while a filter is active, and only type 2 has a
		 * text label.
		 */
		public SettingsButton(ScreenObject parent, int type, String tip) {
			_parent = parent;
			_tip = tip;
			this.type = type;
			switch (type) {
			case 0:
				_icon = new int[] { 465, 743, 128, -128 };
				break;
			case 1:

				_icon = new int[] { 593, 743, 128, -128 };
				_icon_ext = new int[] { 721, 743, 128, -128 };
				break;
			case 2:
				_icon = new int[] { 849, 615, 128, -128 };
				text = new AngleString(Game.mainFont, "", 0, 0, 1, .88f, .5f,
						.25f, 1);
				break;
			case 3:

				_icon = new int[] { 721, 999, 128, -128 };

				break;
			}

		}

		/**
		 * Shows a blank for zero or negative coins; above 999 the text shrinks to 0.75 and above
		 * 9999 to 0.5. Resetting _check_step to 0 makes the next step check the coin timer.
		 */
		public void setCoinsText() {
			int c = Game.getCoins(Game.pref);
			if (c <= 0)
				text.set(" ");
			else {
				text.set(c + " ");
				// Only type 2 creates text, so this is only valid on the coins button.
				if (c > 9999)
					text.setScale(.5f);
				else if (c > 999)
					text.setScale(.75f);
			}

			_check_step = 0;
			doDraw = true;
		}

		/**
		 * The coins button stays hidden until the cloud save has finished loading.
		 */
		public boolean isVisible() {
			if (type == 2) {
				return CloudSaver.LOAD_COMPLETE && super.isVisible();
			}
			return super.isVisible();
		}

		/**
		 * Time of the press, used for the long-press tip; 0 means no press is being timed.
		 */
		long press_time;

		/**
		 * Resetting press_time on release stops the tip from appearing after a short tap.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				press_time = System.currentTimeMillis();
				pressed = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				press_time = 0;
				switch (type) {
				case 0:
					Intent intent = new Intent(Game.Instance,
							SettingsActivity.class);
					Game.Instance.startActivity(intent);
					pressed = false;
					break;
				case 1:
					pressed = false;
					CategoryFilterDialog.show();
					break;
				case 2:
					pressed = false;
					// Offline, the coins button shows a toast and is dimmed; online, it is enabled
					// again and the dialog opens.
					if (!DBUtil.isOnline(Game.Instance)) {
						Game.toastShort(Game.r.getString(R.string.cant_connect));
						mTopPane._btnCoins.setEnabled(false);
					} else {
						mTopPane._btnCoins.setEnabled(true);
						CoinsDialog.show();
						// When the local count is zero or less, Game.getCoins(pref, true) runs on
						// a separate thread so the touch handler does not wait for it.
						if (Game.getCoins(Game.pref, false) <= 0) {

							new Thread(new Runnable() {

								@Override
								public void run() {
									Game.getCoins(Game.pref, true);
								}
							}).start();
						}
					}
					break;
				case 3:
					pressed = false;
					OnlineStatDialog.show();
					break;
				}
			}

			return true;
		}

		private boolean isEnabled() {

			return enabled;
		}

		/**
		 * The toast is posted to the UI thread and placed just below the button at its left edge.
		 */
		public void showTip() {
			Game.Instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast t = Toast.makeText(Game.Instance, _tip,
							Toast.LENGTH_SHORT);
					t.setGravity(Gravity.LEFT | Gravity.TOP, (int) x(),
							(int) (height + y()));
					t.show();
				}
			});
		}

		/**
		 * The icon is centred at 60% of the button height. A disabled button is drawn at 30%
		 * alpha, and the blink alpha multiplies both.
		 */
		public void draw(GL10 gl) {

			if (!isVisible())
				return;
			float size = AngleSurfaceView.rScaleInch;

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_NICEST);
			if (pressed) {
				gl.glColor4f(1, 1, 1, .5f);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}

			if (_icon != null) {
				// Blending is switched to premultiplied alpha for the icon and set back to
				// SRC_ALPHA afterwards so later draws are unaffected.
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				float sz = getHeight() * .6f;
				float btn_alpha = enabled? 1 :.3f;
				gl.glColor4f(1, 1, 1, _alpha_blink * btn_alpha);
				// The filter icon changes while any vendor, set or category filter is nonzero.
				if (type==1 && (_ui.filter_vendor != 0 || _ui.filter_set != 0 || _ui.filter_category != 0)) {
					G.draw(gl, _icon_ext, rx() + getWidth() / 2 - sz / 2,
							ry() + getHeight() / 2 - sz / 2, sz, sz);
				} else {
					if (text == null)

						G.draw(gl, _icon, rx() + getWidth() / 2 - sz / 2,
								ry() + getHeight() / 2 - sz / 2, sz, sz);
					else {
						G.draw(gl, _icon, rx() + getWidth() / 2 - sz / 2,
								ry() + getHeight() / 2 - sz / 2, sz, sz);
						text.color(text.mRed, text.mGreen, text.mBlue, _alpha_blink);
						text.mPosition.mX = rx() + getWidth() / 2 + 2
								* AngleSurfaceView.rScaleX;
						text.mPosition.mY = ry() + getHeight() / 2
								- text.getHeight() / 2;

						text.draw(gl);
					}

				}

				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			}

			doDraw = false;
			super.draw(gl);

		}

		/**
		 * Only the coins button blinks and checks its timer; the long-press tip applies to every
		 * type.
		 */
		public void step(float micro_sec) {
			if (type == 2) {
				// While blinking, alpha bounces between 0 and 1 in steps of 0.03 and is clamped at
				// each end.
				if (_blink) {
					_alpha_blink = _alpha_blink + _alpha_blink_dir;

					if (_alpha_blink_dir < 0 && _alpha_blink < 0) {
						_alpha_blink = 0;
						_alpha_blink_dir = -_alpha_blink_dir;
					} else if (_alpha_blink_dir > 0 && _alpha_blink > 1) {
						_alpha_blink = 1;
						_alpha_blink_dir = -_alpha_blink_dir;
					}
					doDraw = true;
				} else {
					_alpha_blink = 1;
				}
				// _check_step counts down by micro_sec; when it goes below 0, the coin timer is
				// read, the text is refreshed and the countdown restarts at 60.
				if (_check_step >= 0) {
					_check_step -= micro_sec;
					if (_check_step < 0) {

						int time_left = Game
								.getCoinsCorrectedTimeLeft(Game.pref);

						// Blinking starts when no time is left on the coin timer, and it stops
						// with full alpha when time remains.
						_blink = time_left > 0 ? false : true;
						setCoinsText();

						if (!_blink)
							_alpha_blink = 1;
						_check_step = 60;
					}
				}
			}
			// A press held longer than 500 ms shows the tip once, because press_time is cleared at
			// that point.
			if (press_time != 0
					&& System.currentTimeMillis() - press_time > 500) {
				press_time = 0;
				showTip();
			}
			super.step(micro_sec);

		}

		public void setEnabled(boolean enabled_) {
			enabled = enabled_;
			
		}

	}
}
