/*
 * Shows an overlay with the player's online statistics. show() creates the single instance if
 * needed and calls initControls, which on first use starts a background thread that requests
 * "userstats" from the server, decrypts the reply and builds eight label/value tabs under mSync.
 * draw dims the screen and lays the tabs out each frame, in one column in portrait and two in
 * landscape, fading and sliding them with animate_start and animate_end, which step counts down. A
 * release that super.onTouchEvent does not handle calls hide(), which arms the closing animation.
 * When that animation reaches zero, doHide detaches the dialog and clears mInstance.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.model.ElementColor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class OnlineStatDialog extends ScreenObject {
	/**
	 * Set by init or show and cleared by doHide, so the next show builds a fresh dialog and
	 * fetches again.
	 */
	static OnlineStatDialog mInstance;
	
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	
	/**
	 * Formats the elo value with at most two decimals, e.g. 1520.456 becomes "1520.46" and 1520.0
	 * becomes "1520".
	 */
	private static final NumberFormat nfFloat2 = new DecimalFormat("0.##");
	
	private ArrayList<InfoTab> mInfoTabs = new ArrayList<InfoTab>();
	private InfoTab mTElo;
	private InfoTab mTPlace;
	private InfoTab mTWins;
	private InfoTab mTLosses;
	private InfoTab mTDraws;
	private InfoTab mTGames;
	private InfoTab mTWinRows;
	private InfoTab mLoyality;
	
	/**
	 * True while the fetch thread runs, so repeated show() calls start only one request.
	 */
	private boolean request_process;
	
	private UserStats mInfo;
	AngleObject m_parent;
	
	/**
	 * Starts hidden but already attached to the parent; show() makes it visible.
	 */
	public OnlineStatDialog(AngleSurfaceView mGLSurfaceView, Context context, AngleObject parent){
		mContext = context;
		this.mGLSurfaceView = mGLSurfaceView;
		
		m_parent = parent;
		setVisible(false);
		m_parent.addObject(this);
	}

	private void initControls() {
		if(mInfo != null || request_process)
			return;
		request_process = true;
		Thread challenge_thread = new Thread(new Runnable(){
			@Override
			public void run(){
				Log.v(Game.TAG, "Get User Stats");
				String s_id = Game.getHash();
				String sid = DBUtil.encrypt(s_id);
				String rc = Championship.requestUrl(new String[]{"e","d"}, new String[]{"userstats", sid});
				// A null or empty reply, or one containing "<", counts as no answer: the worker
				// waits 10 seconds before clearing request_process, which delays any retry through
				// show().
				if(rc == null || rc.length() < 1 || rc.contains("<")){
					try{
						Thread.sleep(10000);
					} catch(InterruptedException e){}
				}else{
					String raw = rc;
					rc = DBUtil.decrypt(rc);
					// A reply that does not decrypt is reported together with the raw text and
					// hash, and the dialog closes.
					if(rc == null){
						Game.toastShort(Game.r.getString(R.string.cant_connect));
						DBUtil.postError(new Throwable("Invalid server answer: "+raw + ", hash: " + s_id));
						doHide();
						return;
					}else if("-1".equals(rc)){
						Game.toastShortColor(Game.r.getString(R.string.no_user_found), ElementColor.dark_red.getColor());
						doHide();
						return;
					}else if("-2".equals(rc)){
						Game.toastShortColor(Game.r.getString(R.string.not_online_player), ElementColor.dark_blue.getColor());
						doHide();
						return;
					}
					// Expects seven comma-separated fields: elo (float), place, games, wins,
					// losses, draws, wins in a row, e.g. "1520.5,12,40,25,10,5,3". Fewer fields or
					// non-numbers are reported and leave no tabs.
					String[] arr_s = DBUtil.decrypt(raw).split(",");

					try{
					mInfo = new UserStats(Float.parseFloat(arr_s[0]), 
							Integer.parseInt(arr_s[1]),
							Integer.parseInt(arr_s[2]),
							Integer.parseInt(arr_s[3]),
							Integer.parseInt(arr_s[4]),
							Integer.parseInt(arr_s[5]),
							Integer.parseInt(arr_s[6])
							);
					}catch(RuntimeException e){
						DBUtil.postError(e);
					}
				}
				// The tabs are built on the worker thread, but the list and child additions happen
				// under mSync, the same lock draw holds while iterating mInfoTabs. The loyalty
				// value comes from Game, not from the reply.
				if(mInfo != null){	
					mTElo = new InfoTab(Game.r.getString(R.string.elo_rank), nfFloat2.format(mInfo.elo_rank), OnlineStatDialog.this, ElementColor.light_light_blue);
					mTPlace = new InfoTab(Game.r.getString(R.string.overall_place), "" + mInfo.place, OnlineStatDialog.this, ElementColor.light_yellow);
					mTGames = new InfoTab(Game.r.getString(R.string.total_games), "" + mInfo.games, OnlineStatDialog.this, ElementColor.light_gray);
					mTWins = new InfoTab(Game.r.getString(R.string.total_wins), "" + mInfo.wins, OnlineStatDialog.this, ElementColor.dark_green);
					mTLosses = new InfoTab(Game.r.getString(R.string.total_loses), "" + mInfo.loses, OnlineStatDialog.this, ElementColor.dark_red);
					mTDraws = new InfoTab(Game.r.getString(R.string.total_draws), "" + mInfo.draws, OnlineStatDialog.this, ElementColor.dark_orange);
					mTWinRows = new InfoTab(Game.r.getString(R.string.wins_in_row), "" + mInfo.winsinrow, OnlineStatDialog.this, ElementColor.dark_gray_green);
					mLoyality = new InfoTab(Game.r.getString(R.string.loyality), "" + Game.Instance.getLoyality(), OnlineStatDialog.this, ElementColor.dark_deep_blue);

					synchronized(mSync){
					mInfoTabs.add(mTElo);
					mInfoTabs.add(mTPlace);
					mInfoTabs.add(mTGames);
					mInfoTabs.add(mTWins);
					mInfoTabs.add(mTLosses);
					mInfoTabs.add(mTDraws);
					mInfoTabs.add(mTWinRows);
					mInfoTabs.add(mLoyality);

					for(InfoTab it : mInfoTabs){
						addObject(it);
					}
					}
				}
				request_process = false;
			}}, "Challenge Get Queue Thread");
		challenge_thread.start();
	}
	/**
	 * Length of both the opening and closing animation, in the same units as the time passed to
	 * step.
	 */
	private static final float ANIMATE_TIME = 0.3f;
	/**
	 * Texture regions passed to G.draw: _paint for solid fills, _shadow_v for the strip under each
	 * tab.
	 */
	private int[] _shadow_v = new int[]{216, 196, 2, -8};
	protected int[] _paint = new int[]{688, 23, 16, -16};
	private float animate_end;
	/**
	 * Starts full, so only a newly constructed dialog animates in; show() does not reset it.
	 */
	private float animate_start = ANIMATE_TIME;
	@Override
	public void draw(GL10 gl){
		doDraw = false;
		if(!isVisible())
			return;
		
		G.bindTexture(Game.mGameTexture, gl,  GL10.GL_LINEAR);
		float alpha = 1;
		// Opening fades alpha from 0 to 1 and closing from 1 to 0, e.g. animate_start 0.15 gives
		// 0.5; the backdrop is black at 0.6 times alpha.
		if(animate_start > 0) alpha = 1 - animate_start / ANIMATE_TIME;
		else if(animate_end > 0) alpha = animate_end / ANIMATE_TIME;
		gl.glColor4f(0, 0, 0, 0.6f * alpha);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		synchronized(mSync){
			if(AngleSurfaceView.portrait){
				// Portrait uses one right-aligned column. startAddDelta shifts tabs right while
				// opening and shrinks to zero; addDelta grows while closing, e.g. animate_end 0.15
				// gives 300 * rScaleInch.
				float addDelta = (animate_end > 0 ? 600 * AngleSurfaceView.rScaleInch * (1 - animate_end / ANIMATE_TIME) : 0);
				float startAddDelta = (animate_start > 0 ? 600 * AngleSurfaceView.rScaleInch * (animate_start / ANIMATE_TIME) : 0);
				float bx = 800 * AngleSurfaceView.rScaleX;	//Box Width
				float bh = 100 * AngleSurfaceView.rScaleX;	//Box Height
				float by = 200 * AngleSurfaceView.rScaleX;	//Query Top
				for(int i = 0; i < mInfoTabs.size(); i++){
					// Rows are 1.5 box heights apart, leaving half a box of gap, so row i starts
					// at by + 1.5 * bh * i.
					mInfoTabs.get(i).setBounds(AngleSurfaceView.roWidth - bx + startAddDelta + addDelta + 4, by + 1.5f*bh * i, bx, bh);
				}
			}else{
				float addDelta_s = (animate_start > 0 ? AngleSurfaceView.rScaleInch : 0);
				float addDelta = (animate_end > 0 ? 600f * AngleSurfaceView.rScaleInch * (1 - animate_end / ANIMATE_TIME) : 0);
				float addDelta_2 = (animate_start > 0 ? 600f * AngleSurfaceView.rScaleInch * (animate_start / ANIMATE_TIME) : 0);
				float bx = 800*AngleSurfaceView.rScaleX;	//Box Width
				float bh = 100*AngleSurfaceView.rScaleX;	//Box Height
				float by = AngleSurfaceView.roHeight * 0.1f;	//Query Top
				float startAddDelta = (animate_end > 0 ? animate_end : 0);
				int j = 0;
				for(int i = 0; i < mInfoTabs.size(); i++){
					// In landscape, even indices fill the left column and slide left; odd ones
					// share the previous row (j - 1) on the right and slide right. The eight tabs
					// make four rows, e.g. index 3 lands in row 1.
					if(i%2 == 0){
						mInfoTabs.get(i).setBounds(-addDelta_2 - addDelta - 4, by + 1.5f*bh * j, bx, bh);
						j++;
					}else
						mInfoTabs.get(i).setBounds(AngleSurfaceView.roWidth - bx + addDelta_2 + addDelta + 4, by + 1.5f*bh * (j - 1), bx, bh);
				}
				if(animate_end > 0) j = (mInfoTabs.size() + 1)/2;
			}
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		}
		super.draw(gl);
	}
	
	@Override
	public void added(){
		super.added();
	}
	
	@Override 
	public boolean onTouchEvent(final MotionEvent event) {
		// Always returns true, so no touch passes through the overlay.
		if(!super.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP){
			hide();
		}
		return true;
	}

	/**
	 * Holds the numbers parsed from the server reply.
	 */
	private class UserStats{
		float elo_rank;
		int place;
		int games;
		int wins;
		int loses;
		int draws;
		int winsinrow;
		int[] achievements;
		
		public UserStats(float eloRank, int place, int games, int wins, int loses, int draws, int winsinrow){
			super();
			elo_rank = eloRank;
			this.place = place;
			this.games = games;
			this.wins = wins;
			this.loses = loses;
			this.draws = draws;
			this.winsinrow = winsinrow;
		}
	}
	
	class InfoTab extends ScreenObject{
		AngleString aTextLeft, aTextRight;
		IPressButton _listener;
		int _id;
		boolean pressed;
		ScreenObject _parent;
		String ltext;
		public InfoTab(String left, String right, ScreenObject parent){
			this(left, right, parent, ElementColor.light_yellow);
		}
		
		/**
		 * Only the value text takes the given colour; the label is coloured grey in draw.
		 */
		public InfoTab(String left, String right, ScreenObject parent, ElementColor color){
			ltext = left;
			aTextLeft = new AngleString(Game.mainFont, left, 0, 0, 0);
			aTextRight = new AngleString(Game.mainFont, right, 0, 0, 2);
			aTextRight.color(color.fr, color.fg, color.fb, 1);
			_parent = parent;
		}
		
		@Override
		public void draw(GL10 gl){
			if(!isVisible())
				return;
			float alpha = 1;
			// Tabs fade only while closing; on opening they slide in at full alpha.
			if(animate_end > 0) alpha = (animate_end / ANIMATE_TIME);
			G.bindTexture(Game.mGameTexture, gl,  GL10.GL_LINEAR);
			aTextLeft.color(0.83f, 0.83f, 0.83f, alpha);
			aTextRight.mAlpha = alpha;
			gl.glColor4f(0, 0, 0, 0.9f*alpha);
			
			// Draws a dark fill inset by 2, then four 2-wide white edges, then a shadow strip
			// below the bottom edge.
			G.draw(gl, _paint, rx() + 2, ry() + 2, getWidth() - 4, getHeight() - 4);
			gl.glColor4f(1, 1, 1, alpha);
			G.draw(gl, _paint, rx(), ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), ry(), getWidth(), 2);
			G.draw(gl, _paint, rx() + getWidth() - 2, ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
			
			gl.glColor4f(1, 1, 1, 0.6f*alpha);
			G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
			// If the label would reach the value within the 30-unit margins, it is cut using
			// average glyph width. Example at rScaleX 1: tab 800, value 100, a 20-character label
			// 700 wide gives 730 > 670, average 35, pos = 600 / 35 = 17, showing 17 characters
			// plus "...".
			if(aTextLeft.getWidth() + 30* AngleSurfaceView.rScaleX > getWidth() - 30*AngleSurfaceView.rScaleX - aTextRight.getWidth()){
				int pos = (int) ((getWidth() - 70*AngleSurfaceView.rScaleX - aTextRight.getWidth() - 30*AngleSurfaceView.rScaleX) / (aTextLeft.getWidth() / (float) ltext.length()));
				if(pos > 0 && pos < ltext.length()){
					aTextLeft.set(ltext.substring(0, pos) + "...");
				}
			}
			aTextLeft.mPosition.set(rx() + 30*AngleSurfaceView.rScaleX, ry() + getHeight()/2f  - aTextLeft.getHeight()/2f);
			aTextLeft.draw(gl);
			aTextRight.mPosition.set(rx() + getWidth() - 30*AngleSurfaceView.rScaleX, ry() + getHeight()/2f - aTextRight.getHeight()/2f);
			aTextRight.draw(gl);
			
			doDraw = false;
			super.draw(gl);
		}
	}
	public static void init(AngleSurfaceView gLSurfaceView, Context context, AngleObject parent) {
		mInstance = new OnlineStatDialog(gLSurfaceView, context, parent);
	}
	/**
	 * Static lock shared by show, the fetch thread and draw.
	 */
	private static final Object mSync = new Object();
	/**
	 * Builds the instance on demand from Game's surface view, activity and magazine UI parent.
	 */
	public static void show() {
		if(mInstance == null)
			mInstance = new OnlineStatDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		synchronized(mSync){
			mInstance.initControls();
			mInstance.setVisible(true);
		}
	}
	public static void hide(){
		// Only arms the closing animation; step removes the dialog once it runs out.
		if(mInstance != null)
			mInstance.animate_end = ANIMATE_TIME;
	}
	/**
	 * Runs on the worker thread after an error reply and from step when closing ends.
	 */
	private void doHide(){
		setVisible(false);
		m_parent.removeObject(mInstance);
		mInstance = null;
	}
	@Override
	public void step(float time) {
		 // Counts both timers down and clamps them at zero; doDraw requests frames while either
		 // runs, and doHide fires when animate_end reaches zero.
		 if(animate_start > 0){
			 animate_start -= (time);
			 if(animate_start < 0) animate_start = 0;
			 doDraw = true;
		 }
		 if(animate_end > 0){
			 animate_end -= (time);
			 if(animate_end <= 0){
				 animate_end = 0;
				 doHide();
			 }
			 doDraw = true;
		 }
		super.step(time);
	}
}
