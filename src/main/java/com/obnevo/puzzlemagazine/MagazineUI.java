/*
 * Runs the app's root OpenGL screen, switching between the shop shelf and an open magazine page
 * screen. The catalog is loaded from the local database into filtered lists and grouped by vendor
 * and set. Opening a magazine checks the app version and sign-in, then either starts a download
 * service or opens the local file. Key and touch events pass through wait overlays and dialogs
 * before reaching child screens. Each frame, step() runs the single pending action under the sync
 * lock.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSound;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;
import com.crosswordshop.R;
import com.google.android.gms.games.Games;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.obnevo.puzzlemagazine.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * itemPressed from IPressButton is implemented as a no-op.
 */
public class MagazineUI extends AngleUI implements IPressButton {

	public PageScreen mPageView;

	/**
	 * Sample ids returned by SoundPool.load in the constructor; playPool takes one of them.
	 */
	public static int sound_click = 0, sound_correct = 0;
	/**
	 * Static pool shared by every playPool call and released in destroy().
	 */
	static SoundPool sp;
	private AudioManager audio;

	/**
	 * Lock held while updateCatalog clears and refills the catalog lists, so they are not read
	 * half-filled.
	 */
	public static final Object mSyncCatalog = new Object();

	public AngleSurfaceView mGLSurfaceView;
	private int mNextLoadLevel;

	public ShopView mShopView;

	/**
	 * Every magazine returned by the catalog load, whatever the filters; getMagazineInfoById
	 * searches it and updateCatalog groups it into _vendors.
	 */
	public List<MagazineInfo> _allMagazines = Collections.synchronizedList(new ArrayList<MagazineInfo>());
	public ArrayList<MagazineInfo> _catalog = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _archive = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _downloaded = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _set2014 = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _set2015 = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _set2016 = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _set2017 = new ArrayList<MagazineInfo>();
	public ArrayList<MagazineInfo> _setChampionships = new ArrayList<MagazineInfo>();

	/**
	 * Vendor id to Vendor, each holding its sets keyed by set id; loadMagazineFinal reads set
	 * names from here for tracking events.
	 */
	public TreeMap<Integer, Vendor> _vendors = new TreeMap<Integer, Vendor>();

	/**
	 * Decided in loadMagazine and read in loadMagazineFinal, which may run later after a download.
	 */
	private boolean isShowAd;

	/**
	 * Filters are stored under keys prefixed with Game.lang, so each language keeps its own filter
	 * choice.
	 */
	public int filter_vendor;
	public int filter_set;

    public int filter_category;

	/**
	 * The one pending action; setAction writes it and step consumes it, both under sync.
	 */
	private GameAction mSingleAction = GameAction.None;

	public final Object sync = new Object();

	boolean loadFonts = false;

	/**
	 * Order matters: the filters must be read before updateCatalog, and the catalog must be filled
	 * before ShopView receives _catalog.
	 */
	public MagazineUI(AngleSurfaceView gl, AngleActivity a) {
		super(a);

		mGLSurfaceView = gl;
		ToolWait.init(mGLSurfaceView, mActivity, this);

		doDraw = false;

		filter_vendor = Game.pref.getInt(Game.lang + "_filter_vendor", 0);
		filter_set = Game.pref.getInt(Game.lang + "_filter_set", 0);
        filter_category = Game.pref.getInt(Game.lang + "_filter_category", 0);

		updateCatalog();

		mShopView = new ShopView(this, _catalog); 
		addObject(mShopView);
		audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);

		// maxStreams is 1, so at most one pool sound plays at a time.
		sp =  new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

		// Loading is asynchronous; this listener only logs each finished sample.
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Log.d(Game.TAG, "SoundPool: onLoadComplete, sampleId = " + sampleId + ", status = " + status);
			}
		});

		sound_click = sp.load(a, R.raw.click, 1);
		sound_correct = sp.load(a, R.raw.correct, 1);
	}

	public GameAction GetAction() {
		return mSingleAction;
	}

    /**
     * Refills every list from the database using the current vendor, set and category filters,
     * then rebuilds _vendors.
     */
    public void updateCatalog() {
        synchronized (mSyncCatalog) {
            _catalog.clear();
            _archive.clear();
            _downloaded.clear();
            _set2014.clear();
            _set2015.clear();
            _set2016.clear();
            _set2017.clear();
            _setChampionships.clear();
            _allMagazines.clear();
            DBUtil.loadCatalog(_catalog, _archive, _downloaded,
                    _set2014, _set2015, _set2016, _set2017, _setChampionships, _allMagazines,
                    filter_vendor, filter_set, filter_category);
            // Promotional entries are added only for Russian, with ad buttons enabled and no
            // category filter, and only if the catalog has more than five entries.
            if (Game.lang_ru && Settings.AD_BUTTONS && filter_category == 0) {
                // Each missing package inserts one entry and moves place on by 3; installed
                // packages insert nothing. With 6 entries, the first goes at index 5 (size 7), the
                // next at 6 because 8 is past the end (size 8). A position past the end falls back
                // to size-1, so the last real entry stays last.
                int place = 5;
                if (_catalog.size() > 5) {
                    if (!DBUtil.isPackageInstalled("com.obnevo", Game.Instance)) {
                        _catalog.add(place < _catalog.size() ? place : _catalog.size() - 1, MagazineInfo.ADScanwords);
                        place += 3;
                    }
                    if (!DBUtil.isPackageInstalled("com.aksoftware.linkapix.android", Game.Instance)) {
                        _catalog.add(place < _catalog.size() ? place : _catalog.size() - 1, MagazineInfo.ADLinkapix);
                        place += 3;
                    }
                    if (!DBUtil.isPackageInstalled("com.obnevo.worldpuzzle", Game.Instance)) {
                        _catalog.add(place < _catalog.size() ? place : _catalog.size() - 1, MagazineInfo.ADMindGames);
                        place += 3;
                    }
                    if (!DBUtil.isPackageInstalled("com.obnevo.erudit", Game.Instance))
                        _catalog.add(place < _catalog.size() ? place : _catalog.size() - 1, MagazineInfo.ADErudit);
                }

            }
        }
        // The vendor map is rebuilt from _allMagazines: the first magazine of a vendor creates its
        // Vendor, and each new set id adds a BookSet.
        _vendors.clear();
        for (MagazineInfo mi : _allMagazines) {
            Vendor vendor = null;
            if (!_vendors.containsKey(mi.vendor_id)) {
                _vendors.put(mi.vendor_id, vendor = new Vendor(mi.vendor_id, mi.vendor));
            } else
                vendor = _vendors.get(mi.vendor_id);

            if (!vendor.sets.containsKey(mi.set_id)) {
                vendor.sets.put(mi.set_id, new BookSet(mi.set_id, mi.set, mi.vendor_id));
            }
        }
    }


	/**
	 * Linear scan that skips null entries and returns null when no id matches.
	 */
	public MagazineInfo getMagazineInfoById(int id) {
		for (MagazineInfo mi : _allMagazines)
			if (mi != null && mi.id == id)
				return mi;
		return null;
	}

	/**
	 * Saves both filters with apply(), which writes asynchronously. The catalog lists are not
	 * refilled here; with refresh, the shelf scrolls to the top and its books are rebuilt.
	 */
	public void setFilter(int vend, int set, boolean refresh) {
		filter_vendor = vend;
		filter_set = set;
		SharedPreferences.Editor e = Game.pref.edit();
		e.putInt(Game.lang + "_filter_set", filter_set);
		e.putInt(Game.lang + "_filter_vendor", filter_vendor);
		e.apply();

		if (refresh) {
			mShopView.mShelfPane.scrollUp();
			mShopView.updateBooks(true);
			mShopView.pause();
		}
	}

    /**
     * Same flow as setFilter, but for the category, stored under its own language-prefixed key.
     */
    public void setCategoryFilter(int cat_id, boolean refresh){
        filter_category = cat_id;
        SharedPreferences.Editor e = Game.pref.edit();
        e.putInt(Game.lang + "_filter_category", filter_category);
        e.apply();

        if (refresh) {
            mShopView.mShelfPane.scrollUp();
            mShopView.updateBooks(true);
            mShopView.pause();
        }
    }

	public void loadMagazine(MagazineInfo mi) {
		loadMagazine(mi, false);
	}

    /**
     * Refuses magazines that need a newer app version. Challenge and championship issues also need
     * a player id and name. Missing or flagged files are sent to DownloadService; otherwise the
     * magazine opens at once.
     */
    public void loadMagazine(final MagazineInfo mi, boolean ad) {

        boolean chlng = mi.isChallenge();

        if (mi.min_version > Game.mVersion) {
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.please_update));
                }
            });
            return;
        }

        if (mi.isChampionat() || chlng) {
            // When connected, the player id and display name are fetched from Games.Players; the
            // loop body runs at most once because of the break.
            if (Game.mUserName == null || Game.mCurrentPlayerID.length() == 0) {
				try {
					while (Game.Instance.getApiClient().isConnected()) {
						Game.mCurrentPlayerID = Games.Players.getCurrentPlayer(Game.Instance.getApiClient()).getPlayerId();
						Game.mUserName = Games.Players.getCurrentPlayer(Game.Instance.getApiClient()).getDisplayName();
						break;
					}
				} catch (Exception e) {
					DBUtil.postError(e);
				}
			}

            // Still no identity after the attempt, so a toast is shown and nothing opens.
            if (Game.mUserName == null || Game.mCurrentPlayerID.length() == 0) {
                Game.toastShort(Game.r.getString(R.string.not_signed_yet));
                return;
            }
        }
        // Ads are never shown for challenge or championship issues, whatever ad is.
        isShowAd = chlng || mi.isChampionat() ? false : ad;
        File mi_file = new File(DBUtil.DataPath + mi.id + "/magazine.xml");
        // A download runs when should_load is set or magazine.xml is missing or empty. The wait
        // indicator stays up with no skip button, and this method returns without opening
        // anything.
        if (mi.should_load || !mi_file.exists() || mi_file.length() == 0) {
            ToolWait.hideSkipButton();
            ToolWait.show();
            Intent intent = new Intent(Game.Instance, DownloadService.class);
            intent.setData(Uri.parse("magazine"));
            intent.putExtra("com.obnevo.puzzlemagazine.MAGAZINE_ID", mi.id);
            Game.Instance.startService(intent);
        } else {
            loadMagazineFinal(mi.id);
        }
    }

    /**
     * The error dialog is skipped when DownloadService.interrupt is set, as the Back handler does
     * when the user cancels a download.
     */
    public void loadMagazineFailed(int errorCode) {
        ToolWait.hide();
        if (!DownloadService.interrupt)
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.Instance.showOldDialog(
                            101,
                            Game.r.getString(R.string.info),
                            Game.r.getString(R.string.inet_mag_err), null);
                }
            });

    }

	/**
	 * An id of -1 is ignored. Otherwise the magazine is loaded and merged with the cloud save, the
	 * shop is swapped for the page screen, and archiving, statistics and locked pages are updated.
	 */
	public void loadMagazineFinal(int id) {

		if (id == -1) return;

		ToolWait.show();

		MagazineInfo mi = DBUtil.getMagazineInfo(id);
		// Archive membership is taken before any change, so a reopened archived issue has its
		// isDone flag cleared below.
		boolean isOldMag = _archive.contains(mi);
		// Cleared so later opens use the local file instead of downloading again.
		mi.should_load = false;
		
		if (Game.HAS_SUBSCRIBE_80) {
            checkSubscribeBonus(mi);
        }
		Magazine mag = DBUtil.loadMagazine(id);

		CloudSaver.loadMagazine(mag, mag.pref);

		// tournament magazines: segment size derived from the page count
		if (mi.id >= 100000) {
			// The cast applies before the multiplication, so the page count is rounded to the
			// nearest ten. 23 pages gives (int)2.8*10 = 20, pc = 10, segments "7,10". 8 pages
			// gives 10, pc 5 raised to 7, "7,7". 45 pages gives 50, over 40, "7,20".
			int p = (int) (mag.pages.size() / 10.0f + 0.5f) * 10;
			if (p <= 40) {
				int pc = p / 2;
				mi.setSegments("7," + (pc < 7 ? 7 : pc));
			} else {
				mi.setSegments("7,20");
			}
		}

		mag._mi = mi;

        if(mag.customArrows)
        Game.cleanArrowBitmap();

		if (isOldMag && mag.pref != null) {
			SharedPreferences.Editor e = mag.pref.edit();
			e.remove("isDone");
			e.apply();
		}

		// Finds the opened issue on the shop, 2014, 2015, 2016 or 2017 shelves and adds it to the
		// downloaded shelf once.
		ShopView.Book book_temp = null;

		for (ShopView.Book b : mShopView.mShelfPane.mShopBooks)
			if (b._mi.id == mi.id) {
				book_temp = b;
				break;
			}
		if (book_temp == null)
			for (ShopView.Book b : mShopView.mShelfPane.mSet2014Books)
				if (b._mi.id == mi.id) {
					book_temp = b;
					break;
				}

		if (book_temp == null)
			for (ShopView.Book b : mShopView.mShelfPane.mSet2015Books)
				if (b._mi.id == mi.id) {
					book_temp = b;
					break;
				}

		if (book_temp == null)
			for (ShopView.Book b : mShopView.mShelfPane.mSet2016Books)
				if (b._mi.id == mi.id) {
					book_temp = b;
					break;
				}

		if (book_temp == null)
			for (ShopView.Book b : mShopView.mShelfPane.mSet2017Books)
				if (b._mi.id == mi.id) {
					book_temp = b;
					break;
				}

		if (book_temp != null && !mShopView.mShelfPane.mDownloadedBooks.contains(book_temp)) {
			mShopView.mShelfPane.mDownloadedBooks.add(book_temp);
		}

		// The shop is hidden, detached and paused while a magazine is open; closeMag reverses
		// this.
		mShopView.setVisible(false);
		removeObject(mShopView);
		mShopView.pause();

		// An existing page screen is reused and only attached when it has no parent.
		if (mPageView == null) {
			mPageView = new PageScreen(mGLSurfaceView, mActivity, this, mag);
			mPageView.resume();
		}

		if (mPageView.mParent == null)
			addObject(mPageView);
		// The event category is the set name, so the magazine's vendor and set must be present in
		// _vendors, and mag.id must parse as an integer.
		if (mag.id != null)
			Game.sendTrackEvent(
					_vendors.get(mag._mi.vendor_id).sets.get(mag._mi.set_id).name,
					"Открыт: " + mag._mi.name + " (" + mag.id + ")",
					Integer.parseInt(mag.id),
					mi.name
			);

		Game.setWakeLock(Settings.KEEP_SCREEN_ON);
		if (isShowAd) {
			Game.ads.setEnabled(true);
			Game.ads.showAdCycle(2, mi);
		}

        // An issue that opens already fully solved is marked for archiving and its score posted;
        // challenges and championships are excluded.
        if (mPageView.checkAllPuzzlesSolved() && !mPageView.Magazine._mi.isChallenge() && !mPageView.Magazine._mi.isChampionat()) {
            mPageView.Magazine.shouldArchive = true;
			DBUtil.postScoreResult(mPageView.Magazine, null);

            if (mag.id != null)
                Game.sendTrackEvent(
                        _vendors.get(mag._mi.vendor_id).sets.get(mag._mi.set_id).name,
                        "Авто-Архив: " + mag._mi.name,
                        Integer.parseInt(mag.id),
                        mi.name
                );
        }

        // mPageView is set by now, which updatePuzzleStatistic needs to count puzzles.
        updatePuzzleStatistic(mag);
		mag.updateLockedPages();

		ToolWait.hide();
	}

    /**
     * Solved puzzles are counted from preference keys ending in "_score" whose values are
     * Integers. For example, p1_score=30 and p2_score=45 give puzzle_solved 2 and score_earn 75;
     * other keys and non-Integer values are skipped.
     */
    private void updatePuzzleStatistic(Magazine mag) {
        if (mag == null || mag.pref == null)
            return;

        int puzzle_total = mPageView.countPuzzles();
        int puzzle_solved = 0;
        int score_earn = 0;

        Map<String, ?> all = mag.pref.getAll();

        for (Map.Entry<String, ?> entry : all.entrySet()) {

            String key = entry.getKey();
            if (key == null || !key.endsWith("_score")) continue;
            if (!(entry.getValue() instanceof Integer))
                continue;
            puzzle_solved++;
            score_earn += (int)entry.getValue();
        }

        SharedPreferences.Editor e = mag.pref.edit();
        e.putInt("puzzles", puzzle_total);
        e.putInt("puzzle_solved", puzzle_solved);
        e.putInt("score_earn", score_earn);
        e.apply();
    }

    /**
     * A bonus request is made only for an issue that is not old, in offline mode, at most 7 days
     * after its date (7*24*60*60*1000 = 604,800,000 ms, within int range), and not yet rewarded.
     */
    private void checkSubscribeBonus(MagazineInfo mi) {
        if (mi == null || mi.isOld() || Game.isOnlineMode()) return;

        if (Calendar.getInstance().getTimeInMillis() - mi.date.getTime() > 7 * 24 * 60 * 60 * 1000)
            return;

        if (Game.pref.getBoolean(mi.id + "_bonus", false))
            return;

        // The server call runs off the UI thread with a 15 s timeout. A positive reply grants that
        // many hints, sets the per-issue flag so no second request is made, and shows a toast on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] keys = {"e", "b", "i", "v", "d"};
                String[] values = {"bs", "1", mi.id + "", "0", Game.getHash()};

                String s = DBUtil.serverRequestTimout(keys, values, 15000, Game.Instance, null, 4);
                // A null or non-numeric reply throws here and is only logged, so no flag is
                // stored.
                try {
                    final int ret = Integer.parseInt(s.trim());
                    if (ret > 0) {
                        Game.iap.purchaseHintsProcess(ret);
                        SharedPreferences.Editor e = Game.pref.edit();
                        e.putBoolean(mi.id + "_bonus", true);
                        e.apply();
                        Game.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Game.Instance, String.format(Game.r.getString(R.string.subscribe_bonus), ret), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(Game.TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

	public void hourglass(boolean h) {
		if (h) ToolWait.show();
		else ToolWait.hide();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are consumed on both down and up events. With VOLUME_ZOOM and an open
		// magazine they change the zoom (0.95 for up, 1.05 for down); otherwise they change the
		// music stream volume.
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			if (Settings.VOLUME_ZOOM && mPageView != null) {
				mPageView.scaleManual(mPageView.Scale * 0.95f);
			} else
				audio.adjustStreamVolume (AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (Settings.VOLUME_ZOOM && mPageView != null) {
				mPageView.scaleManual(mPageView.Scale * 1.05f);
			} else
				audio.adjustStreamVolume (AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (mShopView != null && mShopView.isVisible()) {
				Intent i = new Intent(Game.Instance, SettingsActivity.class);
				Game.Instance.startActivity(i);

				return true;
			}
        } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (mShopView != null && mShopView.isVisible() && mShopView.isMenuVisible()) {
				mShopView.showHideMenu();
				return true;
			}

			if (Game.mKeyboard != null && Game.mKeyboard.isVisible()) {
				Game.mKeyboard.hide();
				return true;
			}
			
			if (AgeSelectDialog.mInstance != null && AgeSelectDialog.mInstance.isVisible()) {
				AgeSelectDialog.hide();
				return true;
			}
			
			if (BuyOpenDialog.mInstance != null && BuyOpenDialog.mInstance.isVisible()) {
				BuyOpenDialog.hide();
				return true;
			}
			
			if (FilterDialog.mInstance != null && FilterDialog.mInstance.isVisible()) {
				FilterDialog.hide();
				return true;
			}
			
			if (OnlineStatDialog.mInstance != null && OnlineStatDialog.mInstance.isVisible()) {
				OnlineStatDialog.hide();
				return true;
			}

            if (CategoryFilterDialog.mInstance != null && CategoryFilterDialog.mInstance.isVisible()) {
                CategoryFilterDialog.hide();
                return true;
            }

			if (CoinsDialog.mInstance != null && CoinsDialog.mInstance.isVisible()) {
				CoinsDialog.hide(true);
				ToolWait.hide();
				return true;
			}

			// Only a wait indicator with a percent other than -1 can be cancelled this way;
			// setting interrupt keeps loadMagazineFailed silent.
			if (ToolWait.mInstance != null && ToolWait.mInstance.isVisible() && ToolWait.getPercent() != -1) {
				DownloadService.interrupt = true;
				ToolWait.hide();
				return true;
			}

			if (mPageView != null) {
				closeMag();
				return true;
			}
			
			// The first Back on the shop shows a toast and is consumed; a second falls through,
			// and any touch resets the count.
			if (exit_tries < 1) {
				Toast.makeText(Game.Instance, Game.r.getString(R.string.to_exit_press_again), Toast.LENGTH_SHORT).show();
				exit_tries++;
				return true;
			}
		}  else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// D-pad right and left move one page, staying within 0 and the last page index.
			if (mPageView != null && mPageView._index + 1 < mPageView.Magazine.pages.size())
				mPageView.setPageIndex((int) (mPageView._index + 1.0f));
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (mPageView != null && mPageView._index > 0)
				mPageView.setPageIndex((int) (mPageView._index - 1.0f));
		}
		// Keys not consumed above go to the first ScreenObject child only, and its result is
		// returned.
		for (AngleObject o : mChilds) {
			if (o instanceof ScreenObject)
				return (((ScreenObject) o).keyPressed(event));
		}
		return false;
	}

	private int exit_tries = 0;

	/**
	 * Statistics are saved before the page screen is released, since updatePuzzleStatistic reads
	 * it. A review is requested every 10th close before a review exists and every 100th after; for
	 * example, n = 20 without a review asks.
	 */
	public void closeMag() {
		updatePuzzleStatistic(mPageView.Magazine);
		removeObject(mPageView);
		mPageView.release();
		mPageView = null;

		addObject(mShopView);
		mShopView.setVisible(true);

		int n = Game.pref.getInt("nclosed", 0) + 1;

		SharedPreferences.Editor e = Game.pref.edit();
		e.putInt("nclosed", n);
		e.apply();

		boolean rev = false;
		// A has_review value stored with another type would throw; it is then treated as false.
		try {rev = Game.pref.getBoolean("has_review", false);}catch(Exception ignore){}

		if ((!rev && n % 10 == 0) || (rev && n%100 == 0))
			Game.askReview();

		Game.setWakeLock(false);

		Game.sendTrackEvent("В Магазине", "empty", 0, "Магазин");
	}

	@Override
	public boolean hasDraw() {
		// Keeps frames coming while the wait indicator or any child needs drawing.
		return (doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw());
	}

    @Override
    public void itemPressed(int which, SButton b) {

    }

    @Override
	public void draw(GL10 gl) {
		// doDraw is reset each frame; step sets it again while the wait indicator is visible.
		doDraw = false;

		if (!loadFonts) {
			long f = SystemClock.uptimeMillis();
			// Links the font texture once a frame until it has a hardware id.
			if (Game.mainFont.mTexture.mHWTextureID < 0)
				Game.mainFont.mTexture.linkToGL(gl);

			Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis() - f));
			// Font linking is retried every frame until the texture gets a hardware id of 0 or
			// more.
			loadFonts = Game.mainFont.mTexture.mHWTextureID >= 0;
		}

		super.draw(gl);
		// Drawn after the children so the wait indicator sits on top.
		ToolWait.mInstance.draw(gl);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public AngleObject addObject(AngleObject o) {
		o.redraw();
		return super.addObject(o);
	}
	@Override
	public void surfaceChanged() {
		super.surfaceChanged();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch resets the Back-to-exit count.
		exit_tries = 0;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Game.Instance.mGLSurfaceView.requestFocus();
        }

		// A visible wait indicator takes every touch, blocking the screens beneath it.
		if (ToolWait.mInstance.isVisible()) {
			ToolWait.mInstance.onTouchEvent(event);
			return true;
		}
		// The modal object gets the event first; if it does not consume it, the children still do.
		if (modal!= null) {
			if (((ScreenObject)modal).onTouchEvent(event)) {
				return true;
			}
		}
		// Children are tried from last added to first, and the event is shifted into each child's
		// coordinates and shifted back after. The first child that consumes it is redrawn and
		// stops the search.
		for (int i = mChilds.length-1; i >=0 ; i--) {
			if (mChilds[i] instanceof ScreenObject) {
				ScreenObject o = (ScreenObject)mChilds[i];
				event.offsetLocation(-o.x(), -o.y());
				boolean res = o.onTouchEvent(event);
				event.offsetLocation(o.x(), o.y());

				if (res) {
					o.redraw();
					return res;
				}
			}
		}
		return false;
	}

	public void loadShopView(String path) {
	}

	@Override
	public void onResume() {
		// The page screen exists only while a magazine is open, so it is null-checked; the shop
		// view is always resumed.
		if (mPageView != null)
			mPageView.resume();
		mShopView.resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mPageView != null)
			mPageView.pause();
		mShopView.pause();
		super.onPause();
	}

	public GameAction getAction() {
		return mSingleAction;
	}
	/**
	 * Takes the same lock as step, so an action is not swapped while step handles it.
	 */
	public void setAction(GameAction a) {
		synchronized (sync) {
			mSingleAction = a;
		}
	}
	public void loadState() {
	}

	public void saveState() {
	}

	@Override
	public void step(float i) {
		// A null action is reset to None. When showWait is set, this step only shows the wait
		// indicator, and the action runs on the next step.
		synchronized (sync) {
			if (mSingleAction == null) {
				mSingleAction = GameAction.None;
				super.step(i);
				return;
			} else if (showWait) {
				showWait = false;
				ToolWait.show();
				super.step(i);
				return;
			} else {
				switch (mSingleAction) {
					case LoadLevel:
						{
							try {
								loadState();
								ToolWait.hide();
							} catch (Exception e) {
								DBUtil.postError(e);
							}
						}
						break;
					case CloseLevel:
						saveState();
						break;
					case Exit:
						{
							// Clears the "saved" flag in the activity's preferences before
							// finishing it.
							SharedPreferences.Editor c_map = Game.Instance.getPreferences(Context.MODE_PRIVATE).edit();
							c_map.putBoolean("saved", false);
							c_map.apply();

							Game.Instance.finish();
						}
						break;
				}
				// None matches no case, so it is simply kept; every other action is consumed once.
				mSingleAction = GameAction.None;
			}
		}
		// The keyboard and a visible wait indicator advance each step; the latter also keeps
		// frames being drawn.
		if (Game.mKeyboard != null)
			Game.mKeyboard.step(i);

		if (ToolWait.mInstance.isVisible()) {
			doDraw = true;
			ToolWait.mInstance.step (i);
		}

		super.step (i);
	}

	public boolean showWait = false;

	/**
	 * Each action carries a numeric id from 0 to 4.
	 */
	public enum GameAction { 
		None (0), LoadSplash (1), LoadLevel (2), CloseLevel (3), Exit (4); 

		public int id = 0;

		GameAction(int i) {
			id = i;
		}
	};

	/**
	 * Sets showWait so the wait indicator appears one step before the LoadLevel action runs.
	 */
	public void loadLevel(int pack) {
		mNextLoadLevel = pack;

		showWait = true;

		setAction(GameAction.LoadLevel);
	}

	/**
	 * Releases the static sound pool and sets book_texture_interrupted on the shop view before
	 * detaching and dropping it.
	 */
	public void destroy() {
		if (sp != null) sp.release();

		if (mShopView != null) {
			mShopView.book_texture_interrupted = true;
			removeObject(mShopView);
			mShopView = null;
		}
	}

    /**
     * Nothing plays when sound is off or the ringer mode is not normal; otherwise the sample plays
     * on a new thread at full volume, priority 0, no loop, rate 1.
     */
    public static void playPool(final int id) {
        if (!Settings.USE_SOUND)
            return;

        if (Game.mMagazineUI.audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                sp.play(id, 1, 1, 0, 0, 1);
            }
        }, "play pool service").start();
    }


    /**
     * Plays at volume 1 unless sound is disabled in Settings.
     */
    public static void play(AngleSound as) {
        if (!Settings.USE_SOUND)
            return;

        as.play(1);
    }

    /**
     * Same as play(as), but with the given volume.
     */
    public static void play(AngleSound as, float vol) {
        if (!Settings.USE_SOUND)
            return;

        as.play(vol);
    }
}
