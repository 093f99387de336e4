package com.obnevo.puzzlemagazine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleResourceTexture;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;
import com.crosswordshop.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.Requests;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlemagazine.googleplay.CloudSaver;
import com.obnevo.puzzlemagazine.googleplay.GameHelper;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.MagazineInfo;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The main activity. It holds the app-wide state the other classes reach through statics: the
 * preferences, fonts, the sprite atlas, coins and hints, the Play Games connection and the root
 * MagazineUI. Instance is set in onCreate and cleared in onDestroy, so the services read null as
 * "the app is not running".
 */
public class Game extends AngleActivity implements GameHelper.GameHelperListener {
	public static final String TAG = "PuzzleMagazine";

	// Key and IV of DBUtil.encrypt/decrypt, for local values and server payloads alike. They are
	// set here statically because the services encrypt while no activity exists.
	public static String s_NoAvailableScans = "k7Qm2xVw9pLc4RtZ";
	public static byte[] IV = {0x3a, 0x11, 0x5c, 0x72, 0x09, 0x6e, 0x24, 0x58, 0x1f, 0x43, 0x67, 0x0d, 0x2b, 0x7c, 0x35, 0x50};

	public static final boolean ALPHA_RELEASE = false;
	public static boolean isDebug = false;
	// Length of the ad-free time bought for coins, in the milliseconds of the server's clock.
	public static long NO_AD_COOLDOWN = 24 * 60 * 60 * 1000L;
	public static boolean HAS_SUBSCRIBE_80 = false;
	public static long SUBSCRIBE_TIME = 0;
	// the app's version, sent to the server and checked against a magazine's minversion
	public static int mVersion = 1;

	// Coins and hints are kept encrypted as "count,random" in the default preferences, as
	// IAPWrapper and PageScreen write "zhint".
	private static final String COINS_KEY = "zcoin";
	private static final String HINTS_KEY = "zhint";
	private static final String LOYALITY_KEY = "zloyal";
	private static final int FREE_HINTS = 10;
	private static final int MAX_HINTS = 999;
	// Wait before the next free coin can be taken, in ms ("cnt_time").
	private static final int COIN_TIME = 4 * 60 * 60 * 1000;
	private static final int RC_UNUSED = 5001;
	// The server keeps the balance: each change is sent to it, and a reload reads it back, one request
	// at a time in the order they were made.
	private static final ExecutorService COIN_REQUESTS = Executors.newSingleThreadExecutor();
	// Sum of the changes sent to the server so far, guarded by Game.class.
	private static int coinsReported;

	public static Game Instance;
	public static Resources r;
	public static SharedPreferences pref;
	public static MagazineUI mMagazineUI;
	public static KeyboardView mKeyboard;
	public static Vibrator mVibrator;
	public static final Object mSync = new Object();
	// PageScreen only disables it when a magazine closes.
	public static View pageControl;
	public static boolean prefferenceChanged;
	public static MagazineInfo latestMagazineInfo;

	public static String lang = "en";
	public static boolean lang_ru, lang_es, lang_pt;

	public static AngleFont mainFont, mainBiggerFont, mainDigitFont, crossFont, crossFontSmall;
	public static Typeface mDefaultCrossFontTypeFace;
	public static AngleTexture mGameTexture;
	public static float diagonalInches, inchScale = 1;

	public static boolean hasKnowInfo, hasKnowEmail;
	public static IAPWrapper iap;
	public static AdModule ads, tapjoy;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;

	public static String mCurrentPlayerID = "";
	public static String mUserName, mUserTitle, mLeaderBoardScore;
	public static int mLeaderBoardRawScore;

	public String m_infoLink;
	public int sync_year;
	// 3: send the pending score again once signed in (DBUtil.postScoreResult)
	public int afterSignAction;

	private GameHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		r = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Before the data folder: EXTERNAL_STORAGE picks it.
		Settings.initSettingsListener(this);
		lang = getLang(this);
		lang_ru = "ru".equals(lang);
		lang_es = "es".equals(lang);
		lang_pt = "pt".equals(lang);
		DBUtil.DataPath = DBUtil.appFolder(this) + "/.data/" + lang + "/";
		new DBUtil(this);

		DisplayMetrics dm = r.getDisplayMetrics();
		diagonalInches = (float) Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
		inchScale = dm.density;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		HashMap<String, Object> defaults = new HashMap<String, Object>();
		defaults.put("video_unlock", false);
		defaults.put("click_unlock", false);
		defaults.put("video_ad", 0);
		defaults.put("philippino_use_answer", false);
		defaults.put("server_ip", "");
		mFirebaseRemoteConfig.setDefaults(defaults);

		hasKnowInfo = pref.getBoolean("hasinfo", false);
		hasKnowEmail = pref.getBoolean("hasmail", false);
		// PageScreen only counts hints down when the value exists.
		if (!pref.contains(HINTS_KEY))
			putCounter(pref, HINTS_KEY, FREE_HINTS);

		AngleTextureEngine engine = mGLSurfaceView.getTextureEngine();
		mainFont = new AngleFont(engine, Typeface.DEFAULT, 32 * Settings.MAIN_FONT_SIZE);
		mainBiggerFont = new AngleFont(engine, Typeface.DEFAULT_BOLD, 48 * Settings.MAIN_FONT_SIZE);
		mainDigitFont = new AngleFont(engine, Typeface.DEFAULT_BOLD, 48);
		initCrossFont();
		mGameTexture = new AngleResourceTexture(engine, R.drawable.game_texture);
		pageControl = new View(this);

		iap = new IAPWrapper(this);
		ads = tapjoy = new AdModule(this);
		// ShopView asks isSignedIn while it is built.
		mHelper = new GameHelper(this);
		mHelper.setup(this);
		// The coins button waits for the cloud copy, and there is none to wait for when signed out.
		if (!isSignedIn())
			CloudSaver.LOAD_COMPLETE = true;
		// ShopView reads the stored social login while it is built.
		AuthUtil.restore_login();

		mMagazineUI = new MagazineUI(mGLSurfaceView, this);
		setUI(mMagazineUI);
		setContentView(mGLSurfaceView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	protected void onResume() {
		// The settings screen may have changed them.
		Settings.initSettingsListener(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mMagazineUI != null)
			mMagazineUI.destroy();
		Instance = null;
		super.onDestroy();
	}

	/** Hardware keys the screens leave go to the object the on-screen keyboard is shown for. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event) || mKeyboard != null && mKeyboard.keyPressed(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mMagazineUI != null)
			mMagazineUI.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IAPWrapper.RC_REQUEST && iap.mHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		mHelper.onActivityResult(requestCode, resultCode, data);
		AuthUtil.activityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ---------------------------------------------------------------- language

	/** The content language: FORCE_LANGUAGE (1 en, 2 ru, 3 es, 4 pt), else the system's. */
	public static String getLang(Context context) {
		String[] forced = {null, "en", "ru", "es", "pt"};
		if (Settings.FORCE_LANGUAGE > 0 && Settings.FORCE_LANGUAGE < forced.length)
			return forced[Settings.FORCE_LANGUAGE];
		String l = context.getResources().getConfiguration().locale.getLanguage();
		return "ru".equals(l) || "es".equals(l) || "pt".equals(l) ? l : "en";
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public static boolean isRu() {
		return "ru".equals(lang);
	}

	// ---------------------------------------------------------------- fonts and textures

	/** Builds the cell fonts for Settings.CROSS_FONT; without the activity it waits for onCreate. */
	public static void initCrossFont() {
		mDefaultCrossFontTypeFace = Settings.CROSS_FONT == 0 ? Typeface.DEFAULT
				: Settings.CROSS_FONT == 2 ? Typeface.create(Typeface.SERIF, Typeface.BOLD) : Typeface.DEFAULT_BOLD;
		if (Instance == null || Instance.mGLSurfaceView == null)
			return;
		AngleTextureEngine engine = Instance.mGLSurfaceView.getTextureEngine();
		crossFont = new AngleFont(engine, mDefaultCrossFontTypeFace, 64);
		crossFontSmall = new AngleFont(engine, mDefaultCrossFontTypeFace, 32);
	}

	private static Bitmap mArrowBitmap, mCustomArrowBitmap;
	private static String mCustomArrowId;

	/**
	 * The 1024x1024 arrow atlas (256 px per arrow at Arrow.x, Arrow.y): the magazine's own
	 * arrows.png when it has one, else one drawn from the Arrow table.
	 */
	public static synchronized Bitmap getArrowBitmap(Magazine mag) {
		if (mag != null && mag.customArrows) {
			if (!mag.id.equals(mCustomArrowId)) {
				cleanArrowBitmap();
				mCustomArrowBitmap = BitmapFactory.decodeFile(DBUtil.DataPath + mag.id + "/arrows.png");
				mCustomArrowId = mag.id;
			}
			if (mCustomArrowBitmap != null)
				return mCustomArrowBitmap;
		}
		if (mArrowBitmap == null)
			mArrowBitmap = drawArrows();
		return mArrowBitmap;
	}

	public static synchronized void cleanArrowBitmap() {
		if (mCustomArrowBitmap != null)
			mCustomArrowBitmap.recycle();
		mCustomArrowBitmap = null;
		mCustomArrowId = null;
	}

	/**
	 * An arrow named FROM_DIR (e.g. RB_R) lies in the word's first cell, which is FROM of the clue
	 * cell (R right, B below, L left, T above). It starts at the side facing the clue and points
	 * right (_R) or down (_B).
	 */
	private static Bitmap drawArrows() {
		Bitmap bm = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setColor(Color.BLACK);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(10);
		Paint head = new Paint(Paint.ANTI_ALIAS_FLAG);
		head.setColor(Color.BLACK);
		Arrow[] arrows = {Arrow.T_R, Arrow.RT_R, Arrow.RT_B, Arrow.R_R, Arrow.R_B, Arrow.RB_R, Arrow.RB_B,
				Arrow.B_R, Arrow.B_B, Arrow.LB_R, Arrow.LB_B, Arrow.L_B, Arrow.LT_R, Arrow.LT_B};
		for (Arrow arw : arrows) {
			String from = arw.name().substring(0, arw.name().indexOf('_'));
			boolean right = arw.name().endsWith("_R");
			float sx = from.contains("R") ? 0 : from.contains("L") ? 256 : 128;
			float sy = from.contains("B") ? 0 : from.contains("T") ? 256 : 128;
			float mx = sx + Math.signum(128 - sx) * 40, my = sy + Math.signum(128 - sy) * 40;
			float ex = right ? mx + 40 : mx, ey = right ? my : my + 40;
			Path p = new Path();
			p.moveTo(arw.x + sx, arw.y + sy);
			p.lineTo(arw.x + mx, arw.y + my);
			p.lineTo(arw.x + ex, arw.y + ey);
			c.drawPath(p, line);
			p = new Path();
			if (right) {
				p.moveTo(arw.x + ex + 24, arw.y + ey);
				p.lineTo(arw.x + ex, arw.y + ey - 16);
				p.lineTo(arw.x + ex, arw.y + ey + 16);
			} else {
				p.moveTo(arw.x + ex, arw.y + ey + 24);
				p.lineTo(arw.x + ex - 16, arw.y + ey);
				p.lineTo(arw.x + ex + 16, arw.y + ey);
			}
			p.close();
			c.drawPath(p, head);
		}
		return bm;
	}

	// ---------------------------------------------------------------- encrypted counters

	private static int getCounter(SharedPreferences p, String key, int def) {
		String s = p == null ? null : DBUtil.decrypt(p.getString(key, null));
		if (s == null)
			return def;
		try {
			return Integer.parseInt(s.split(",")[0]);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void putCounter(SharedPreferences p, String key, int value) {
		SharedPreferences.Editor e = p.edit();
		e.putString(key, DBUtil.encrypt(value + "," + (int) (Math.random() * 100)));
		e.apply();
		prefferenceChanged = true;
	}

	public static int getIntCrypt(String key, int def) {
		return getCounter(pref, key, def);
	}

	public static void setIntCrypt(String key, int value) {
		putCounter(pref, key, value);
	}

	/** The user id sent with every request: made once and kept as "lhash". */
	public static String getHash() {
		if (pref == null)
			return null;
		String h = pref.getString("lhash", null);
		if (h == null) {
			h = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("lhash", h).apply();
		}
		return h;
	}

	/** The account name DownloadService keeps as "aname". */
	public static String getAccountName() {
		return pref == null ? "" : pref.getString("aname", "");
	}

	// ---------------------------------------------------------------- coins and hints

	public static synchronized int getCoins(SharedPreferences p) {
		return getCounter(p, COINS_KEY, 0);
	}

	/** With reload (off the UI thread) the server's balance, plus changes made since it was asked, becomes the local one; offline the local one stays. */
	public static int getCoins(SharedPreferences p, boolean reload) {
		if (reload) {
			try {
				Future<String> req;
				int reported;
				synchronized (Game.class) {
					reported = coinsReported;
					req = coinsRequest(getHash());
				}
				String ans = req.get();
				if (ans != null && ans.length() > 0 && !ans.contains("<"))
					synchronized (Game.class) {
						putCounter(p, COINS_KEY, Integer.parseInt(DBUtil.decrypt(ans)) + coinsReported - reported);
					}
			} catch (Exception e) {
				Log.w(TAG, "coins reload failed", e);
			}
		}
		return getCoins(p);
	}

	/** e=coins with d = ENC(hash) asks for the balance, ENC(hash,delta,reason,info) tells of a change; the answer is ENC(balance). */
	private static Future<String> coinsRequest(final String data) {
		final Context c = Instance;
		return COIN_REQUESTS.submit(new Callable<String>() {
			@Override
			public String call() {
				return DBUtil.serverRequest(new String[] { "e", "d" }, new String[] { "coins", DBUtil.encrypt(data) }, c);
			}
		});
	}

	private static void reportCoins(int delta, int reason, String info) {
		synchronized (Game.class) {
			coinsReported += delta;
			coinsRequest(getHash() + "," + delta + "," + reason + "," + info);
		}
	}

	/** resetTimer (the free coin) restarts the wait for the next one. */
	public static synchronized void addCoin(SharedPreferences p, int n, boolean resetTimer, int reason, String info) {
		putCounter(p, COINS_KEY, getCoins(p) + n);
		reportCoins(n, reason, info);
		if (resetTimer) {
			SharedPreferences.Editor e = p.edit();
			e.putString("cnt_time", DBUtil.encrypt("" + COIN_TIME));
			e.putString("zc1", DBUtil.encrypt("" + SystemClock.elapsedRealtime()));
			e.apply();
		}
		Log.d(TAG, "coins +" + n + ", reason " + reason + " " + info);
	}

	/** False when the balance is short; nothing is taken then. */
	public static synchronized boolean consumeCoins(int n, SharedPreferences p, int reason, String id) {
		int coins = getCoins(p);
		if (coins < n)
			return false;
		putCounter(p, COINS_KEY, coins - n);
		reportCoins(-n, reason, id);
		Log.d(TAG, "coins -" + n + ", reason " + reason + " " + id);
		return true;
	}

	/** A change the caller gives no reason for (reason 0). */
	public static synchronized void updateCoins(int delta, SharedPreferences p) {
		putCounter(p, COINS_KEY, getCoins(p) + delta);
		reportCoins(delta, 0, "");
	}

	/** The stored wait for the next free coin, in ms; DownloadService counts it down. */
	public static int getCoinsTimeLeft(SharedPreferences p) {
		return (int) DBUtil.getCodedLong(p, "cnt_time", 0);
	}

	/** The stored wait less the time since it was stored ("zc1"); <= 0 means a coin is ready. */
	public static int getCoinsCorrectedTimeLeft(SharedPreferences p) {
		long now = SystemClock.elapsedRealtime();
		long dt = now - DBUtil.getCodedLong(p, "zc1", now);
		return (int) (getCoinsTimeLeft(p) - (dt < 0 ? 0 : dt));
	}

	public static int getHintsCount() {
		return getCounter(pref, HINTS_KEY, 0);
	}

	public static int getMaxHintsCount() {
		return MAX_HINTS;
	}

	public void addLoyality(int n) {
		putCounter(pref, LOYALITY_KEY, getLoyality() + n);
	}

	public int getLoyality() {
		return getCounter(pref, LOYALITY_KEY, 0);
	}

	// ---------------------------------------------------------------- modes

	private static MagazineInfo openMagazineInfo() {
		MagazineUI ui = mMagazineUI;
		PageScreen page = ui != null ? ui.mPageView : null;
		return page != null && page.Magazine != null ? page.Magazine._mi : null;
	}

	public static boolean isChampionatMode() {
		MagazineInfo mi = openMagazineInfo();
		return mi != null && mi.isChampionat();
	}

	public static boolean isChallengeMode() {
		MagazineInfo mi = openMagazineInfo();
		return mi != null && mi.isChallenge();
	}

	/** No hints and no subscription bonus in championships and challenges. */
	public static boolean isOnlineMode() {
		return isChampionatMode() || isChallengeMode();
	}

	/** Runs r on the UI thread while the activity is there: it may be gone before r's turn comes. */
	private static void onUiThread(final Runnable r) {
		if (Instance == null)
			return;
		Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Instance != null)
					r.run();
			}
		});
	}

	public static void setWakeLock(final boolean on) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				if (on)
					Instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					Instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/** Asks for a review in the store; a yes is kept as "has_review". */
	public static void askReview() {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Instance)
						.setTitle(R.string.app_name)
						.setMessage(R.string.review_ask)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor e = pref.edit();
								e.putBoolean("has_review", true);
								e.apply();
								DBUtil.showMarketPackage(Instance.getPackageName());
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
			}
		});
	}

	// ---------------------------------------------------------------- dialogs and toasts

	public void showOldDialog(int id, String title, String msg) {
		showOldDialog(id, title, msg, null);
	}

	/**
	 * Dialogs by id; those with an action get OK and Cancel (see oldDialogAction), the rest OK.
	 * The last argument is always null at the callers and is not used.
	 */
	public void showOldDialog(final int id, final String title, final String msg, Object unused) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(Game.this).setTitle(title).setMessage(msg);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						oldDialogAction(id, which == DialogInterface.BUTTON_POSITIVE);
					}
				};
				switch (id) {
					case 103: case 105: case 106: case 107: case 109: case 112:
					case 113: case 115: case 117: case 118:
						b.setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l);
						break;
					default:
						b.setPositiveButton(android.R.string.ok, null);
				}
				b.show();
			}
		});
	}

	private void oldDialogAction(int id, boolean yes) {
		if (id == 103) {
			// a solved puzzle while signed out: sign in and send it, or give it up
			if (yes) {
				beginUserInitiatedSignIn();
			} else {
				afterSignAction = 0;
				DBUtil.resendNotSigned();
			}
			return;
		}
		if (!yes)
			return;
		switch (id) {
			case 105:
				mMagazineUI.mPageView.applyHint();
				break;
			case 106:
				iap.buy30Hints();
				break;
			case 107:
				mMagazineUI.mPageView.resetPuzzle();
				break;
			case 109:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_infoLink)));
				break;
			case 112:
				iap.buySubscribe();
				break;
			case 113:
				if (CoinsDialog.mInstance != null)
					CoinsDialog.mInstance.addCoinsForEmail();
				break;
			case 115:
				latestMagazineInfo.unlockSegmentByCoins();
				break;
			case 117:
				mMagazineUI.mShopView.syncSet(sync_year);
				break;
			case 118:
				PuzzleWrapper.loadGameScreen(PuzzleWrapper.retry_game);
				break;
		}
	}

	public void showOkDialog(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Game.this).setTitle(R.string.info).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Shows a tip once ever (its flag is the string's name); true if it is shown now. */
	public boolean showHowToDialog(final int stringId) {
		String key = r.getResourceEntryName(stringId);
		if (pref.getBoolean(key, false))
			return false;
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean(key, true);
		e.apply();
		showOkDialog(r.getString(stringId));
		return true;
	}

	public static void toastShort(String s) {
		toast(s, Toast.LENGTH_SHORT, 0);
	}

	public static void toastLong(String s) {
		toast(s, Toast.LENGTH_LONG, 0);
	}

	/** A short toast on a background of the given colour. */
	public static void toastShortColor(String s, int argb) {
		toast(s, Toast.LENGTH_SHORT, argb);
	}

	private static void toast(final String s, final int length, final int argb) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				if (argb == 0) {
					Toast.makeText(Instance, s, length).show();
					return;
				}
				TextView tv = new TextView(Instance);
				tv.setText(s);
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundColor(argb);
				tv.setPadding(24, 16, 24, 16);
				Toast t = new Toast(Instance);
				t.setView(tv);
				t.setDuration(length);
				t.show();
			}
		});
	}

	// ---------------------------------------------------------------- tracking (log only)

	public static void sendTrackEvent(String category, String action, int value, String label) {
		Log.d(TAG, "track: " + category + " / " + action + " / " + value + " / " + label);
	}

	public static void sendTrackAdEvent(String category, String action, String label, int value) {
		Log.d(TAG, "track ad: " + category + " / " + action + " / " + label + " / " + value);
	}

	public static void sendTrackPurchase(String orderId, String name, String sku, String variant, double price, int quantity, String currency) {
		Log.d(TAG, "track purchase: " + orderId + " / " + name + " / " + sku + " / " + variant + " / " + price + " x" + quantity + " " + currency);
	}

	public static void sendErrorTrackEvent(String msg, Throwable t) {
		Log.e(TAG, "track error: " + msg, t);
	}

	public void measureTime(String category, long ms, String name) {
		Log.d(TAG, "timing: " + category + " / " + name + ": " + ms + " ms");
	}

	// ---------------------------------------------------------------- Play Games

	public GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	public boolean isSignedIn() {
		return mHelper != null && mHelper.isSignedIn();
	}

	public void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	public void doSignOut() {
		mHelper.signOut();
		mCurrentPlayerID = "";
		mUserName = null;
	}

	@Override
	public void onSignInSucceeded() {
		Player player = Games.Players.getCurrentPlayer(getApiClient());
		mCurrentPlayerID = player.getPlayerId();
		mUserName = player.getDisplayName();
		mUserTitle = getAccountName();
		DBUtil.downloadPlayerIcon(player.getIconImageUri(), this, mCurrentPlayerID);
		if (mMagazineUI != null && mMagazineUI.mShopView != null)
			mMagazineUI.mShopView.mButtonsPane.btnLogin.updateLoginTexture(true);

		CloudSaver.loadMagazine(null, pref);
		CloudSaver.LOAD_COMPLETE = true;

		// a leaderboard score that could not be sent while signed out ("max,time")
		int lead = getCounter(pref, "lead_load", 0);
		if (lead > 0 && submitScore(lead)) {
			SharedPreferences.Editor e = pref.edit();
			e.remove("lead_load");
			e.apply();
		}
		if (afterSignAction == 3)
			DBUtil.resendScoreResult();
		afterSignAction = 0;
	}

	@Override
	public void onSignInFailed() {
		CloudSaver.LOAD_COMPLETE = true;
		afterSignAction = 0;
	}

	public static void unlockAchivement(String id) {
		if (Instance != null && Instance.isSignedIn())
			Games.Achievements.unlock(Instance.getApiClient(), id);
	}

	public static void incrementEvent(String id, int n) {
		if (Instance != null && Instance.isSignedIn())
			Games.Events.increment(Instance.getApiClient(), id, n);
	}

	/** False when signed out: the caller keeps the score for later. */
	public boolean submitScore(int raw) {
		if (!isSignedIn())
			return false;
		Games.Leaderboards.submitScore(getApiClient(), r.getString(R.string.leaderboard_id), raw);
		mLeaderBoardRawScore = raw;
		return true;
	}

	public void showAchivements() {
		if (isSignedIn())
			startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_UNUSED);
		else
			beginUserInitiatedSignIn();
	}

	public void showLeaderBoard() {
		if (isSignedIn())
			startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), r.getString(R.string.leaderboard_id)), RC_UNUSED);
		else
			beginUserInitiatedSignIn();
	}

	public static void showQuests() {
		if (Instance == null)
			return;
		if (Instance.isSignedIn())
			Instance.startActivityForResult(Games.Quests.getQuestsIntent(Instance.getApiClient(), Quests.SELECT_ALL_QUESTS), RC_UNUSED);
		else
			Instance.beginUserInitiatedSignIn();
	}

	/** Lets the player send a gift of count to friends (a Play Games gift request). */
	public static void sendGift(int count) {
		if (Instance == null || !Instance.isSignedIn())
			return;
		Intent intent = Games.Requests.getSendIntent(Instance.getApiClient(), GameRequest.TYPE_GIFT,
				("" + count).getBytes(), Requests.REQUEST_DEFAULT_LIFETIME_DAYS,
				BitmapFactory.decodeResource(r, R.drawable.icon), r.getString(R.string.gifts));
		Instance.startActivityForResult(intent, RC_UNUSED);
	}

	/** Called after a score is accepted; does nothing. */
	public void handleInvites() {
	}
}
