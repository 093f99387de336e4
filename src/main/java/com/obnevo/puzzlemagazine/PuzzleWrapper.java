/*
 * Page object that hosts a ranked championship puzzle and shows the running game's play time.
 * Static helpers find the first puzzle-wrapper element on the current magazine's pages and forward
 * game events to it. loadPuzzle() downloads the puzzle package on a background thread and caches
 * its files in Championship.mPuzzleMemoryMap. It starts the game on the server when due, then
 * inserts the object parsed from the package XML into the page holding the Settings element.
 * step() refreshes the timer text each second, and draw() shows it above the wrapper's area.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Xml;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.Page;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectPuzzleWrapperElement;
import com.obnevo.puzzlemagazine.service.DownloadService;

import java.io.StringReader;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.xmlpull.v1.XmlPullParser;

public class PuzzleWrapper extends PageObject {

	/**
	 * Game whose last load attempt failed; set on each failure and reset to null once a download
	 * succeeds and the game start passes.
	 */
	public static RankGame retry_game;
	boolean loadingScreen=false;
	/**
	 * Id of the last inserted dynamic object, shared by all instances. While it is on a page,
	 * loadPuzzle downloads nothing.
	 */
	private static String src_id;
	private long last_check_time;
	private RankGame mNextGame;
	AngleString mText;

	public PuzzleWrapper(AngleSurfaceView parent, Context context, PageScreen screen, PageObjectElement jsonObject) {
		super(screen, jsonObject, false);
		mText = new AngleString(Game.mainBiggerFont, "", 0, 0, 0);
		ElementColor dark_deep_blue = ElementColor.dark_deep_blue;
		mText.color(dark_deep_blue.fr, dark_deep_blue.fg, dark_deep_blue.fb, 1f);
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float dx, float dy, float dw, float dh, float scale, float crop_x, float crop_y) {
		float new_scale = Math.min(dh, dw/Settings.width);
		if(info==null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					info = "";
				}
			}).start();
		}

	}
	protected float _dx, _dy, _dw, _dh, _scale;
	@Override
	public void updatePageState(float dx, float dy, float scale) {

		// Caches the Settings area's on-screen rectangle at the current page scale; draw() places
		// the timer text from these values.
		_dx=dx+Settings.x*scale;
		_dy=dy+Settings.y*scale;
		_dw=Settings.width*scale;
		_dh=Settings.height*scale;
		_scale=scale;
	}


	@Override
	public void draw(GL10 gl) {
		if (isDone()) {
			super.draw(gl);
			return;
		}
		// my_state HAS_RESULT counts as finished (stopGame sets it), so the timer text shows only while a
		// game runs.
		if (mNextGame != null && mNextGame.my_state != RankGame.HAS_RESULT) {
			mText.setScale(_scale * 2);
			mText.mPosition.set(_dx, _dy-_scale * 15);
			mText.draw(gl);

		}
		super.draw(gl);
	}
	
	@Override
	public void step(float tick) {
		super.step(tick);
		// Throttled through last_check_time to one update per second while a game is unfinished;
		// each update also asks the page screen to redraw.
		if(System.currentTimeMillis() - last_check_time > 1000 && mNextGame!=null && mNextGame.my_state != RankGame.HAS_RESULT) {
			_parent.redraw();
			last_check_time = System.currentTimeMillis();
			if (mNextGame != null && mNextGame.my_state != RankGame.HAS_RESULT) {
				mText.set(Game.r.getString(R.string.time) + ": "+mNextGame.playTime());
			} else {
				mText.set(Game.r.getString(R.string.no_games));
			}
		}
	}

	/**
	 * The text after the first colon is used as the key into the cached package contents. A source
	 * without a colon throws ArrayIndexOutOfBoundsException.
	 */
	public static String readStreamFile(String src) {
		// dynamic:id
		String id = src.split(":")[1];
		return Championship.mPuzzleMemoryMap.get(id);
	}


	public static void loadGameScreen(RankGame mGame) {

		PuzzleWrapper p = findWrapper();
		if(p!=null)
			p.loadPuzzle(mGame);
	}

	public static void updateNextGame(RankGame mGame) {
		PuzzleWrapper p = findWrapper();
		if(p!=null)
			p.mNextGame = mGame;

	}

	public static void stopGame() {
		PuzzleWrapper p = findWrapper();
		if(p!=null && p.mNextGame != null){
			p.mNextGame.my_state = RankGame.HAS_RESULT;
			p.mNextGame.enemy_state = RankGame.HAS_RESULT;
		}
	}

	/**
	 * Scans pages and their elements in order and returns the page object of the first
	 * PageObjectPuzzleWrapperElement; returns null when there is no magazine UI, page view,
	 * magazine or such element.
	 */
	private static PuzzleWrapper findWrapper() {
		if(Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine!=null) {
			for (int i=0; i<Game.mMagazineUI.mPageView.Magazine.pages.size(); i++) {

				for (int j=0; j<Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size();j++) {
					PageElement g = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);
					if(g instanceof PageObjectPuzzleWrapperElement) {
						return (PuzzleWrapper)Game.mMagazineUI.mPageView.getPageObject((PageObjectPuzzleWrapperElement)g);
					}
				}
			}
		}
		return null;
	}
	
	public void loadPuzzle(final RankGame next) {
		// loadingScreen stops a second load from starting while one runs; the thread's finally
		// block clears it on every exit path.
		if(loadingScreen)
			return;
		mText.set(Game.r.getString(R.string.loading));
		loadingScreen=true;
		(new Thread(new Runnable() {
			@Override
			public void run() {
			try {
			mNextGame = next;
			mText.set("");

			boolean loadingScreenReady=false, srcReady=false;

			// k and l hold the page and element index of the last element whose id equals
			// Settings.id; the new object is inserted at that position.
			int k=0, l=0;
			for (int i=0; i<_parent.Magazine.pages.size(); i++) {

				for (int j=0; j<_parent.Magazine.pages.get(i)
						.elements.size();j++) {

					PageElement g = _parent.Magazine.pages.get(i)
							.elements.get(j);
					if(g!=null && Settings.id.equals(g.id)) {
						k=i;l=j;
						loadingScreenReady=true;
					}
					if(src_id!=null)
						if(g!=null && src_id.equals(g.id)) {
							srcReady=true;
						}
				}
			}
			if(srcReady)
			{
				loadingScreen=false;
				return;
			}
			// The payload is hash,magazineId,gameId, encrypted, and is sent to the download URL
			// with its puzzleshop part replaced by pchamp.
			String params = Game.getHash()+","+_parent.Magazine.id+","+next.gameId();
			params = DBUtil.encrypt(params);
			String url = DBUtil.getDownloadUrl(Game.Instance);
			url = url.replace("puzzleshop", "pchamp");
			url+="e=gpuzchmp&d="+params;
			byte[] data = DownloadService.downloadBinFile(url, Game.Instance);
			String tmpSrc="";
			if(data!=null && data.length>0) {
				HashMap<String, String> res = DownloadService.openBinMemoryStream(
						Game.Instance, data);
				if(res!=null && res.size()>0)
					for(String s:res.keySet()) {
						// An entry ending in xml becomes the object description. Every other entry
						// is cached under magazineId_settingsId_name, and tmpSrc points at the
						// last such name with exactly one dot.
						if(s.endsWith("xml"))
							xml=res.get(s);
						else {
							String src = _parent.Magazine.id+"_"+Settings.id+"_"+s;
							Championship.mPuzzleMemoryMap.put(src, res.get(s));
							if(s.split("\\.").length==2)
								tmpSrc="dynamic:"+src;
						}
					}
				// Only a game in SHOULD_PLAY is started on the server. An empty reply, or one
				// containing <, counts as failure and shows the retry dialog.
				if(_parent.Magazine!=null && mNextGame!=null && mNextGame.my_state == RankGame.SHOULD_PLAY) {
						String start_params = Game.getHash()+","+_parent.Magazine.id+","+mNextGame.gameId()+","+(Game.lang_ru ? "ru" : "en");
						start_params = DBUtil.encrypt(start_params);
						String result = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"startgame", start_params});
						if(result==null || result.length()<=0 || result.contains("<")) {
							retry_game = next;
							Game.Instance.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Game.Instance.showOldDialog(118, Game.r.getString(R.string.info), Game.r.getString(R.string.retry_download));	
								}
							});
							loadingScreen=false;
							return;
						}
						// A non-numeric reply throws here and ends in the catch below, which shows
						// the same retry dialog.
						mNextGame.setPassedTime(Long.parseLong(result));
						mNextGame.my_state = RankGame.PLAY_IN_PROGRESS;
						// loadingScreen is still true here, so if findWrapper returns this
						// wrapper, the nested loadPuzzle call returns at once without a second
						// load.
						loadGameScreen(mNextGame);

				}
				retry_game = null;
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xml));

				while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Objects are inserted only when the Settings element was found. Each is
					// placed just below the Settings area, excluded from score counting, given a
					// prefixed id and the cached source, and mapped to this game.
					if (parser.getName().equals("object") && loadingScreenReady) {
						PageObjectElement po = DBUtil.readObject(parser);
						po.y = Settings.y+Settings.height;
						po.isScoreCount = false;
						po.id = src_id = "dynamic_"+ Settings.id+"_"+ po.id;
						po.src = tmpSrc;
						if(Championship.mRankGameToScreenMap.containsKey(po.id)) {
							Championship.mRankGameToScreenMap.remove(po.id);
						}
						Championship.mRankGameToScreenMap.put(po.id, next);
						Page page = _parent.Magazine.pages.get(k);
						synchronized (_parent.mElementsSync) {
							// Adding at index l puts the new object ahead of the Settings element
							// in list order.
							page.elements.add(l, po);
						}
						Thread.sleep(100);
						_parent.rebuildPageIndex(k);
						_parent.reloadTexture();
					}

				}
				}}

			else {
				retry_game = next;
				Game.Instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Game.Instance.showOldDialog(118, Game.r.getString(R.string.info), Game.r.getString(R.string.retry_download));	
					}
				});
				loadingScreen=false;
				return;
			}
			
			loadingScreen=false;
			}
			catch(Exception s) {
				// Any failure, including a bad start reply or malformed XML, reports the error and
				// asks the UI thread to show the retry dialog.
				DBUtil.postError(s);
				retry_game = next;
				Game.Instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Game.Instance.showOldDialog(118, Game.r.getString(R.string.info), Game.r.getString(R.string.retry_download));	
					}
				});
			} finally {
				loadingScreen=false;
			}
		}})).start();
	}

	/**
	 * Set to an empty string by a background thread the first time renderTex runs.
	 */
	String info = null;
	String xml = "";

}
