/*
 * Provides static helpers for a puzzle magazine app: shop server requests over HTTP POST, file and
 * image downloads, AES string encryption, a catalog scan of the data folder, and parsing of
 * magazine XML and puzzle grid files into model objects. Parsing follows XmlPullParser order:
 * loadMagazine hands each page to readPageElement, which dispatches to readTextElem, readImg,
 * readFill or readObject, and each of these leaves the parser on its own end tag. Bitmap decoding
 * downsamples by estimated free memory behind a cache guarded by mSync. Score results are
 * encrypted and sent, or queued in preferences when sending fails. Most methods read
 * Game.Instance, Game.pref or DataPath, which must be set first.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.angle.AngleResourceTexture;
import com.angle.AngleSurfaceView;
import com.crosswordshop.R;
import com.google.android.gms.common.images.ImageManager;
import com.google.firebase.crash.FirebaseCrash;
import com.obnevo.puzzlemagazine.model.BattleshipsElement;
import com.obnevo.puzzlemagazine.model.BridgesElement;
import com.obnevo.puzzlemagazine.model.ElementColor;
import com.obnevo.puzzlemagazine.model.ElementMargin;
import com.obnevo.puzzlemagazine.model.FilipinoElement;
import com.obnevo.puzzlemagazine.model.FillAPixElement;
import com.obnevo.puzzlemagazine.model.FillElement;
import com.obnevo.puzzlemagazine.model.HexwordElement;
import com.obnevo.puzzlemagazine.model.HitoriElement;
import com.obnevo.puzzlemagazine.model.ImageElement;
import com.obnevo.puzzlemagazine.model.KakuroElement;
import com.obnevo.puzzlemagazine.model.Magazine;
import com.obnevo.puzzlemagazine.model.MagazineInfo;
import com.obnevo.puzzlemagazine.model.NoFourElement;
import com.obnevo.puzzlemagazine.model.NonogramElement;
import com.obnevo.puzzlemagazine.model.Page;
import com.obnevo.puzzlemagazine.model.PageElement;
import com.obnevo.puzzlemagazine.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlemagazine.model.PageObjectAnswerElement;
import com.obnevo.puzzlemagazine.model.PageObjectButtonElement;
import com.obnevo.puzzlemagazine.model.PageObjectChallengeQueueElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionRankElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionRegisterElement;
import com.obnevo.puzzlemagazine.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlemagazine.model.PageObjectCheckboxElement;
import com.obnevo.puzzlemagazine.model.PageObjectCrosswordElement;
import com.obnevo.puzzlemagazine.model.PageObjectElement;
import com.obnevo.puzzlemagazine.model.PageObjectFillwordElement;
import com.obnevo.puzzlemagazine.model.PageObjectPuzzleWrapperElement;
import com.obnevo.puzzlemagazine.model.PageObjectSubType;
import com.obnevo.puzzlemagazine.model.PageObjectType;
import com.obnevo.puzzlemagazine.model.PuzzlewordElement;
import com.obnevo.puzzlemagazine.model.SpotDifferencesElement;
import com.obnevo.puzzlemagazine.model.SudokuBlocksElement;
import com.obnevo.puzzlemagazine.model.SudokuElement;
import com.obnevo.puzzlemagazine.model.TextAlign;
import com.obnevo.puzzlemagazine.model.TextElement;
import com.obnevo.puzzlemagazine.model.UnequalElement;
import com.obnevo.puzzlemagazine.service.DownloadService;
import com.obnevo.puzzlemagazine.service.ResponseReceiver;
import com.obnevo.puzzlemagazine.util.Base64;
import com.obnevo.puzzlemagazine.util.Hyphenator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DBUtil 
{
	/**
	 * Context kept from construction; in this class it is read only by the constructor to reach
	 * the LocalBroadcastManager.
	 */
	private Context mContext;
	
	public static DBUtil Instance; 
	/**
	 * Shared across instances: the constructor registers it only while it is still null, so
	 * building several DBUtil objects leaves exactly one receiver listening for the shop update
	 * action.
	 */
	public static ResponseReceiver mDownloadStateReceiver;
	
	
	public static Hyphenator Hyphen = new Hyphenator();
	/**
	 * Root folder of the magazine data. Paths are built as DataPath + id + "/" + file with no
	 * separator inserted, so the value must already end with a path separator for those paths to
	 * resolve inside it.
	 */
	public static String DataPath;
	
	public static String mLastErrInfo = "";
	
	public final static int REQUEST_DOWNLOAD = 1;
	public final static int REQUEST_URL = 2;
	public final static int REQUEST_GIFT = 3;
	public final static int REQUEST_BONUS = 4;
	
	/**
	 * Running total grown by serverRequest and serverRequestTimout (characters of the response
	 * text) and by downloadBitmap (bytes written), so the two sources are counted in different
	 * units.
	 */
	public static long totalDownloaded;
	
	/**
	 * Pending score post kept while the user is not signed in; postScoreResult sets this pair, and
	 * resendScoreResult or resendNotSigned consume it and clear both fields afterwards.
	 */
	public static Magazine toResendMag;
	public static PageObject toResendPo;
	
	/**
	 * Parses the magazine "date" attribute as day, month and two-digit year; a value in any other
	 * layout makes loadMagazineInfo throw and return null.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	
	/**
	 * Lock for mBitmapCache. Both bitmap readers and clearBitmapCache hold it for their whole
	 * body, so a lookup, a decode and a recycle never interleave on the cache.
	 */
	final static Object mSync = new Object();
	
	/**
	 * One result slot per request number passed to serverRequestTimout; the worker thread writes
	 * its slot and the caller polls it, so callers must use numbers 0 to 9.
	 */
	public static String[] request_result = new String[10];
	/**
	 * True while a serverRequestTimout worker thread is running; a new call waits on mRequestLock
	 * until the flag clears, so at most one such worker runs at a time.
	 */
	public static boolean request_process;
	/**
	 * When set, serverRequest and serverRequestTimout skip the network and return an empty string,
	 * and a serverRequestTimout call that is polling stops waiting at its next 50 ms check.
	 */
	public static boolean interrupt_request;
	/**
	 * Guards request_process and the reads of request_result; it is private and this class never
	 * notifies it, so waiters rely on their timed waits to recheck.
	 */
	private static final Object mRequestLock = new Object();
	
	/**
	 * Default base address used when no "current_url" preference is stored; callers append query
	 * parameters directly to it, as downloadInfoFile does with "e=cvr&c=", which is why it ends
	 * with the query separator.
	 */
	public static String mDownloadURL = "http://shop-main.example/puzzleshop.aspx?";
	public static String mDownloadBackupURL_1 = "http://203.0.113.10/puzzleshop.aspx?";
	public static String mDownloadBackupURL_2 = "http://shop-backup.example/puzzleshop.aspx?";
	
	/**
	 * Strong references to image listeners that are still waiting; access is synchronized on the
	 * list itself, and each listener removes itself once its callback runs.
	 */
	private static final ArrayList<ImageManager.OnImageLoadedListener> mImageManagerListeners = new ArrayList<ImageManager.OnImageLoadedListener>();
	

	/**
	 * Ciphers keyed by the shared key string. encryptBytes looks in htEncryptKeys before building
	 * a new cipher, and decrypt stores each cipher it initializes in htDecryptKeys.
	 */
	static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();
	
	/**
	 * Stores the context and, on the first construction in the process, registers a
	 * ResponseReceiver with LocalBroadcastManager for the shop update action so local broadcasts
	 * carrying that action reach it.
	 */
	public DBUtil(Context context)
	{
		mContext = context;
		
		if (mDownloadStateReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.obnevo.puzzlemagazine.UPDATE_SHOP");
	        mDownloadStateReceiver = new ResponseReceiver();
	      
	        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadStateReceiver,statusIntentFilter); 
		}
	}
	
	/**
	 * Asks the server (e=a with version, "50" and language) for the ad type text and returns it
	 * trimmed. Both failure results of serverRequest, null on an error and "" when offline or
	 * interrupted, fall back to the built-in "0,19".
	 */
	public static String getAdTypeString()
	{
		String response = DBUtil.serverRequest(
				new String[]{"e", "v", "g", "l"}, 
				new String[]{"a", "" + Game.mVersion, "50", Game.lang}, Game.Instance);
		
		try 
		{
			if (response != null && response.length() > 0)
			{
				response = response.trim();
				return response;
			}
		}
		catch (Exception e) {}

		return "0,19";
	}

	/**
	 * Time in milliseconds of the last error report postError accepted; it is the throttle
	 * reference for the next report.
	 */
	private static long timeFilter;
	
	public static void postError(Throwable e)
	{
		postError(e, null);
	}
	/**
	 * Builds and publishes an error report: open magazine and page, thread name, app language,
	 * locale and country, optional info, the exception and its in-app stack frames. It logs the
	 * report, posts a tracking event and error dialog 102 on the UI thread, and sends the text and
	 * exception to Firebase Crash from a new thread. Does nothing when Game.Instance is null.
	 */
	public static void postError(Throwable e, String info)
	{
		if (Game.Instance == null)
		{
			return;
		}
		
		// Throttle: any call within 20000 ms of the last accepted report is dropped entirely,
		// logging included. Errors at 0 s, 5 s and 25 s produce reports at 0 s and 25 s only,
		// because the 5 s call neither reports nor moves the reference time.
		if (System.currentTimeMillis() - timeFilter < 20000)
		{
			return;
		}
		timeFilter = System.currentTimeMillis();
		
		String prefix = "";
		// Prefix naming the open magazine and page, for example "Mag: 12, Page: 3,  {main}, ";
		// _index counts pages from zero, hence the +1. With no page view open only the thread name
		// part remains.
		final String ret = 
				(Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null
				? "Mag: " + Game.mMagazineUI.mPageView.Magazine.id + ", " + "Page: " + (int)(Game.mMagazineUI.mPageView._index + 1) + ", " 
				: prefix) + " {" + Thread.currentThread().getName() + "}, " + "\r\n";
		
		String nmess = ret + " " + Game.getLang(Game.Instance) + ", " + Game.Instance.getResources()
			.getConfiguration().locale.getLanguage() + ", " + Game.getCountry(Game.Instance) + ", \r\n";
	    
		if (info != null)
		{
			nmess = nmess + info + ", " + "\r\n";
		}
		
		if (e != null)
		{
			nmess += "       " + e.toString() + "\r\n";
		
		    StackTraceElement[] els = e.getStackTrace();
		    // Keeps only stack frames whose text names the app package or the engine package, and
		    // removes those prefixes, so a frame printed as com.angle.Foo.draw(...) is appended as
		    // .Foo.draw(...); library and platform frames are left out of the report.
		    for (StackTraceElement el : els)
		    {
		        String elstr = el.toString() + "\r\n";
		        if (elstr.contains("com.obnevo") || elstr.contains("com.angle"))
		            nmess += elstr.replace("com.obnevo.puzzlemagazine", "")
		            		 		.replace("com.angle", "");
		    }

			Log.e(Game.TAG, e.toString(), e);
		}
		
	    Log.e(Game.TAG, nmess);
		
		final Throwable ee = e; 
		final String nmess2 = nmess;
		if (Game.Instance != null)
		{
			// Dialog and tracking event must run on the UI thread; the report string and throwable
			// are copied into final locals so the anonymous Runnables can capture them.
			Game.Instance.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Game.sendErrorTrackEvent(nmess2, ee);
					
					Game.Instance.showOldDialog(102, 
							Game.r.getString(R.string.error), 
							nmess2, null);
					
				}
			});

			
			final Throwable e2 = e;
			
			// Crash reporting runs on its own thread, so the calling thread does not wait on the
			// crash reporter; e2 is null when postError was called with only an info string.
			new Thread(new Runnable()
			{
				public void run()
				{
					FirebaseCrash.log(nmess2);
					FirebaseCrash.report(e2);
				}
				
			}).start();
		}
	}

	/**
	 * Starts DownloadService with data "shop_<index>", for example "shop_2"; the URI is the only
	 * thing this intent carries to tell the job apart from the plain "shop" job started by
	 * shopUpdate.
	 */
	public static void shopSetUpdate(int index)
    {
    	Intent intent =  new Intent(Game.Instance, DownloadService.class);
        intent.setData(Uri.parse("shop_" + index));
    	Game.Instance.startService(intent);
    }

    public static void shopUpdate()
    {
    	Intent intent =  new Intent(Game.Instance, DownloadService.class);
        intent.setData(Uri.parse("shop"));
    	Game.Instance.startService(intent);
    }

	/**
	 * Convenience form using the stored or default base URL and a 5000 ms connect and read
	 * timeout.
	 */
	public static String serverRequest(String[] url, String[] vars, Context context)
	{
		return serverRequest(url, vars, getDownloadUrl(context), 5000, context);
	}

    /**
     * A "current_url" value in the default shared preferences replaces the built-in base address
     * for every request that goes through this method.
     */
    public static String getDownloadUrl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("current_url", mDownloadURL);
    }

	/**
	 * Sends one form-encoded POST and returns the body on HTTP 200, null on any other status or on
	 * an exception (timeouts included), and "" when offline or interrupt_request is set. Names and
	 * values are paired by index and the loop runs over url.length, so vars must be at least as
	 * long; null or empty values are left out. Names {"e","d"} with values {"scr2", x} send
	 * e=scr2, d=x, then v and l appended from Game.
	 */
	public static String serverRequest(String[] url, String[] vars, String baseUrl, int timeout, Context context)
    {
		try
		{
            if (isOnline(context) && !interrupt_request)
			{
				// Logs the base URL and the first value only while a debugger is attached.
				if (Debug.isDebuggerConnected())
                {
                    Log.i(Game.TAG, "request url " + baseUrl + ", " + (vars.length > 0 ? vars[0] : ""));
                }

		        // инициализируем общие параметры
		        HttpClient httpclient = new DefaultHttpClient();
		        HttpParams params = httpclient.getParams();
		        
		        // The same value bounds connecting and each wait for data, so a response that
		        // keeps trickling can take longer than timeout in total.
		        HttpConnectionParams.setConnectionTimeout(params, timeout);
		        HttpConnectionParams.setSoTimeout(params, timeout);
		         
	            HttpPost httppost = new HttpPost(baseUrl);
	            
	            // добавляем http-параметры
	            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
	            boolean vSet = false;
                boolean lang = false;
	            for(int i=0; i<url.length; i++)
	            {
	            	// A parameter whose value is null or empty is not sent at all, and then does
	            	// not count as supplying v or l for the defaults below.
	            	if (vars[i] != null && vars[i].length() > 0)
	            	{
		            	if ("v".equals(url[i]))
		            		vSet = true;
                        if ("l".equals(url[i]))
                            lang = true;
		            	
	            		pairs.add(new BasicNameValuePair(url[i], vars[i]));
	            	}
	            }
	            
	            // Version and language are always sent: the caller's value wins when given,
	            // otherwise Game's current values are added.
	            if (!vSet)
	            	pairs.add(new BasicNameValuePair("v", "" + Game.mVersion));
	            
                if (!lang)
                    pairs.add(new BasicNameValuePair("l", "" + Game.lang));

	            httppost.setEntity(new UrlEncodedFormEntity(pairs));
	            
	            HttpResponse httpresponse = httpclient.execute(httppost);
	            

	            // проверяем статус
	            HttpEntity resEntity = httpresponse.getEntity();
	            
	            // The body is read before the status check so that an error response can be logged
	            // in full before null is returned.
	            String res = getResponseBody(resEntity);
	            
	            if(httpresponse.getStatusLine().getStatusCode() != 200)
	            {
	            	Log.e(Game.TAG, res);
	            	return null;
	            }
	            
	            totalDownloaded += res.length();
	          
	            return res;
	        }
			
			// Empty string, not null, signals that no request was attempted, which lets callers
			// tell offline or interrupted from a failed request.
			return "";
		}
		catch(ConnectTimeoutException e)
		{
			// Timeouts are logged at debug level with the first value and fall through to the null
			// return like any other failure.
			Log.d(Game.TAG, e.getMessage() + (vars != null && vars.length > 0 ? vars[0] : ""));
		}
		catch(Exception e)
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}

		return null;
	}

	
	/**
	 * Runs the POST on a worker thread and polls the num slot every 50 ms for up to timeout ms,
	 * returning the body, null if none arrived in time or the request failed, or "" when offline
	 * or interrupted. The worker uses its own fixed 10000 ms timeouts and does not add v or l. A
	 * null baseUrl means the stored or default download address. The worker is not stopped on
	 * timeout and may still fill the slot later.
	 */
	public static String serverRequestTimout(final String[] url, final String[] vars, final int timeout, 
					final Context context, final String baseUrl, final int num)
	{
		try
		{
			if (isOnline(context) && !interrupt_request)
			{
				synchronized (mRequestLock)
				{
				// Waits while another worker is active; wait(500) releases the lock so that
				// worker's finally block can clear the flag, and the 500 ms bound makes each wait
				// recheck on its own.
				while (request_process)
				{
					mRequestLock.wait(500);
				}
				
				// Clears this slot before the new worker starts so polling cannot return a body
				// left over from an earlier call with the same number.
				request_result[num] = null;
				request_process = true;
				}
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
					        // инициализируем общие параметры
					        HttpClient httpclient = new DefaultHttpClient();
					        HttpParams params = httpclient.getParams();
					        
					        // These 10000 ms bounds apply regardless of the timeout argument,
					        // which only limits how long the caller polls.
					        HttpConnectionParams.setConnectionTimeout(params, 10000);
					        HttpConnectionParams.setSoTimeout(params, 10000);
					       
				            HttpPost httppost = new HttpPost(baseUrl == null ? getDownloadUrl(context) : baseUrl);
				            
				            // добавляем http-параметры
				            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
				            for(int i=0; i<url.length; i++)
				            {
				            	if (vars[i] != null && vars[i].length() > 0)
				            		pairs.add(new BasicNameValuePair(url[i], vars[i]));
				            }
				            
				            httppost.setEntity(new UrlEncodedFormEntity(pairs));
				            
				            HttpResponse httpresponse = httpclient.execute(httppost);
				            
				            // проверяем статус
				            HttpEntity resEntity = httpresponse.getEntity();
				            
				            String res = getResponseBody(resEntity);
				            
				            if(httpresponse.getStatusLine().getStatusCode() != 200)
				            {
				            	Log.e(Game.TAG, res);
				            	return;
				            }
				            
				            totalDownloaded += res.length();
				            
				            // The slot is filled only on HTTP 200; on any failure it stays null
				            // and the caller polls until its timeout runs out.
				            request_result[num] = res;
				        }

						catch (Exception e)
						{
							Log.e(Game.TAG, e.getMessage(), e);
						}
						finally
						{
							// Cleared in finally so a failed or thrown request still lets the next
							// waiting caller start its worker.
							synchronized (mRequestLock)
							{
								request_process = false;
							}
						}
					}
					
				}, "Server Request Thread").start();

				// Clears any interrupt raised before the worker started, so only an interrupt set
				// during polling ends the wait early.
				interrupt_request = false;
				// Integer division sets the poll count: timeout 3000 gives 60 checks of 50 ms, and
				// any timeout below 50 gives zero checks, so the call returns at once with the
				// slot almost surely still null.
				for (int i = 0; i < timeout / 50; i++)
				{
					if (interrupt_request || request_result[num] != null)
					{
						break;
					}
					
					Thread.sleep(50);
				}
				
				// The slot is read while holding the lock, so the caller sees the value the worker
				// last published.
				synchronized (mRequestLock)
				{
					return request_result[num];
				}
			}
			
			return "";
		}
		catch(Exception e)
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}

		return null;
	}

	
	/**
	 * Reads the whole entity into a String. Throws IllegalArgumentException for a null entity or a
	 * declared length beyond the int range, and returns "" when the entity has no content stream.
	 * The reader is closed in finally, so the stream is released even when reading fails midway.
	 */
	public static String getResponseBody(HttpEntity entity) throws IOException,
			ParseException 
	{
		if (entity == null) 
		{
			throw new IllegalArgumentException("HTTP entity may not be null");
		}

		InputStream instream = entity.getContent();
		if (instream == null) 
		{
			return "";
		}
		
		// An unknown length is reported as -1 and passes this check, so bodies of unknown size are
		// still read fully into memory.
		if (entity.getContentLength() > Integer.MAX_VALUE) 
		{
			throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
		}
		
		String charset = DBUtil.getContentCharSet(entity);
		
		if (charset == null) 
		{
			// With no charset parameter, ISO-8859-1, the HTTP/1.1 default for text types, is used
			// to decode the bytes.
			charset = "ISO-8859-1";
		}
		
		Reader reader = new InputStreamReader(instream, charset);
		StringBuilder buffer = new StringBuilder();
		try 
		{
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) 
			{
				buffer.append(tmp, 0, l);
			}
		} 
		finally 
		{
			reader.close();
		}
		return buffer.toString();
	}
	
	/**
	 * Returns the charset parameter of the first Content-Type element: "text/plain; charset=utf-8"
	 * gives "utf-8"; with no Content-Type header or no charset parameter the result is null.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException 
	{
		if (entity == null) 
		{
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		String charset = null;
		if (entity.getContentType() != null) 
		{
			HeaderElement values[] = entity.getContentType().getElements();
			if (values.length > 0) 
			{
				NameValuePair param = values[0].getParameterByName("charset");
				if (param != null) 
				{
					charset = param.getValue();
				}
			}
		}
		return charset;
	}
	
	/**
	 * True only when there is an active network and it reports itself connected; every network
	 * method here checks this first and returns early when it is false.
	 */
	public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) 
        		context.getSystemService(Context.CONNECTIVITY_SERVICE);
       
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
       
        if (netInfo != null && netInfo.isConnected()) 
        {
            return true;
        }

        return false;
    }
	
	/**
	 * Looks at the Wi-Fi network specifically, regardless of which network is currently the active
	 * one.
	 */
	public static boolean isWiFiOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) 
        		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       
        return network.isConnected();
    }
	
	/**
	 * Fetches req with a GET (30000 ms connect timeout) and writes the body to
	 * <appFolder>/.data/<lang>/<local>. Returns true once the body was copied, false when offline,
	 * req is null or empty, or on any exception. The connectivity check uses Game.Instance, while
	 * the context argument only chooses the app folder.
	 */
	public static boolean downloadMagazineSource(String req, String local, Context context)
	{
		try 
		{
			if (!isOnline(Game.Instance) || req == null || req.length() == 0)
				return false;

			URL url = new URL(req);
			
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(30000);
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			
			// Target path: lang "en" and local "12/magazine.info" give
			// <appFolder>/.data/en/12/magazine.info. Parent folders are not created here, so a
			// missing folder makes FileOutputStream throw and the method return false.
			String newupd = appFolder(context) + File.separator + ".data/" + Game.lang + "/" + local;
			FileOutputStream fos = null;
			InputStream is = null;
			try
			{
			fos = new FileOutputStream(newupd);
			
	        is = c.getInputStream();

	        byte[] buffer = new byte[1024];
	        int len = 0;
	        // Copies in 1024-byte chunks until read returns 0 or -1.
	        while ( (len = is.read(buffer)) > 0 ) 
	        {
	        	fos.write(buffer,0, len);
	        }
	        
			}
			finally
			{
				// Both streams are closed and the connection dropped even when the copy throws;
				// the exception then reaches the outer catch and the method returns false.
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
				c.disconnect();
			}

			return true;
		}
		catch (Exception e) 
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}

		return false;
	}
	
	/**
	 * Resolves subPath under the app folder, or returns null when there is no Game instance to
	 * supply a context.
	 */
	public static String getAppPath(String subPath)
	{
		if (Game.Instance != null)
		{
			return appFolder(Game.Instance) + File.separator + subPath;
		}
			
		return null;
	}
	
	/**
	 * Creates the folder chain when missing and writes the bitmap compressed in the given format
	 * and quality. Returns true once the stream is closed without an IOException; the boolean
	 * result of compress is not consulted. On an IOException the stream is closed in the catch and
	 * false is returned.
	 */
	public static boolean saveBitmapToFile(File file, String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
	{
		if (!file.exists() ) 
        {
            file.mkdirs();
        }
		
	    File fileSaveTo = new File(file, fileName);
	    FileOutputStream out = null;
	    
	    try 
	    {
	        out = new FileOutputStream(fileSaveTo);
	        bitmap.compress(format, quality, out);
	        out.close();
	        
	        return true;
	    } 
	    catch (IOException e) 
	    {
	    	Log.e(Game.TAG, e.getMessage());
	        
	        if (out != null)
	        	try 
	        	{
					out.close();
				} catch (IOException e1) 
				{
					e1.printStackTrace();
				}

	    	return false;
	    } 
	}
	
	/**
	 * Downloads req with a GET and writes it to <appFolder>/<local>, creating parent folders
	 * first. Returns true only when at least one byte was written; offline, a null or empty req,
	 * or any exception gives false. The byte count is added to totalDownloaded.
	 */
	public static boolean downloadBitmap(String req, String local, Context context)
	{
		boolean result = false;
		FileOutputStream wr = null;
		
		try 
		{
			if (!isOnline(context) || req == null || req.length() == 0)
				return false;
			
			File file = new File(appFolder(context) + File.separator + local);
			if (!file.getParentFile().exists() )
			{
				file.getParentFile().mkdirs();
			}
			
			
			String newupd = appFolder(context) + File.separator + local;
			URL url = new URL(req);
			HttpGet httpRequest = new HttpGet(url.toURI());
			HttpClient httpclient = new DefaultHttpClient();
		
			byte[] buffer = new byte[1024];
			int len = 0;
			int total = 0;

			HttpResponse response = httpclient.execute(httpRequest);
	        HttpEntity entity = response.getEntity();
	        
			// BufferedHttpEntity reads the whole body into memory before anything is written to
			// the file.
			BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
			InputStream is = b_entity.getContent();
			
	        wr = new FileOutputStream(newupd);

	        while ( (len = is.read(buffer)) > 0 ) 
	        {
	        	wr.write(buffer,0, len);
	        	total += len;
	        }
	        
	        totalDownloaded += total;
	        
	        wr.close();
	        
	        // An empty body leaves an empty file behind but returns false, since total stays 0.
	        result = total > 0;
	        
	        return result;
		} 
		catch (Exception e) 
		{
			Log.e(Game.TAG, e.toString());
			
			if (wr != null)
				try 
				{
					wr.close();
				} 
				catch (IOException e1) 
				{
					Log.e(Game.TAG, e.toString());
				}
		}
		
		return result;
	}

	/**
	 * Returns true when the avatar is already cached as user/<playerId>.jpg or a load has been
	 * scheduled, false when offline or the URI is null. The load itself is queued on the UI
	 * thread, so true does not mean the file exists yet; callers learn of the arrival through the
	 * login button refresh and Championship.avatarLoaded.
	 */
	public static boolean downloadPlayerIcon(final Uri player_icon_url, final Context context, final String playerId) 
	{
		if (isOnline(context) && player_icon_url != null)
		{
			String localpath = appFolder(context)
					+ File.separator + "user" + File.separator + playerId + ".jpg";
			
			// An existing file counts as done; an avatar is never fetched again once saved.
			File ifile = new File(localpath);
			if (ifile.exists())
				return true;

			Game.Instance.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// the listener is kept in a list so it stays referenced until the image arrives
					final ImageManager.OnImageLoadedListener olistener = new ImageManager.OnImageLoadedListener()
					{			
						@Override
						public void onImageLoaded(Uri uri, Drawable d, boolean ok)
						{
							// A failed load delivers no BitmapDrawable (a null drawable fails
							// instanceof too); the listener then only unregisters itself and
							// nothing is saved.
							if (!(d instanceof BitmapDrawable))
							{
								synchronized (mImageManagerListeners)
								{
									mImageManagerListeners.remove(this);
								}
								return;
							}
							Bitmap bm = ((BitmapDrawable)d).getBitmap();
									 
							// By the time the callback runs the game activity may be gone; in that
							// case nothing is saved, but the listener is still removed below.
							if (Game.Instance != null)
							{
								String path = DBUtil.appFolder(Game.Instance) + File.separator + "user";
								DBUtil.saveBitmapToFile(new File(path), 
										playerId + ".jpg", 
										bm, 
										Bitmap.CompressFormat.JPEG, 
										80);
								 
								// Only the current player's avatar refreshes the login button
								// texture; every saved avatar is reported to Championship.
								if (playerId.equals(Game.mCurrentPlayerID))
									Game.mMagazineUI.mShopView.mButtonsPane.btnLogin.updateLoginTexture(true);
								
								Championship.avatarLoaded(playerId);
							}
							
							synchronized (mImageManagerListeners)
							{
								mImageManagerListeners.remove(this);
							}
						}
					};
					
					// The listener is added to the list after loadImage, and both the add and the
					// removals in the callback synchronize on the list, so its membership stays
					// consistent.
					ImageManager imgMng = ImageManager.create(Game.Instance);
					imgMng.loadImage(olistener, player_icon_url); 
					
					synchronized (mImageManagerListeners)
					{
						mImageManagerListeners.add(olistener);
					}
				}
			});

			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Uses Game.s_NoAvailableScans as the key.
	 */
	public static String encrypt(String toEncrypt)
	{
		return encrypt(toEncrypt, Game.s_NoAvailableScans);
	}
	
	/**
	 * AES in CBC mode with PKCS7 padding from the "BC" provider. The key bytes are sharedKey
	 * encoded as windows-1251 and must form a valid AES key length (16, 24 or 32 bytes); the IV is
	 * Game.IV. Plaintext bytes use the platform default charset, and the ciphertext is returned as
	 * Base64. Any failure is logged and gives null.
	 */
	public static String encrypt(String toEncrypt, String sharedKey)
	{
		try
		{
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecretKeySpec encryptKey = new SecretKeySpec(sharedKey.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
			
			c.init(Cipher.ENCRYPT_MODE, 
					encryptKey, 
					new IvParameterSpec(Game.IV));
			
			byte [] cipherText = c.doFinal(toEncrypt.getBytes());
						
			return Base64.encode(cipherText);
		}
		catch (Exception e)
		{
			Log.e(Game.TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Pads with spaces to the next multiple of 16 and always adds at least one character: length
	 * 20 gets 12 spaces (32), length 16 gets 16 spaces (32), an empty string gets 16.
	 */
	private static String padString(String source)
	{
		char paddingChar = ' ';
		int size = 16;
		int x = source.length() % size;
		int padLength = size - x;
		for (int i = 0; i < padLength; i++)
		{
			source += paddingChar;
		}

		return source;
	}
	
	/**
	 * Same cipher setup as encrypt, but returns the raw ciphertext bytes instead of Base64, and
	 * uses a cipher already stored in htEncryptKeys for the key when there is one. doFinal returns
	 * a cipher to its initialized state, so one instance can encrypt again with the same key and
	 * IV.
	 */
	public static byte[] encryptBytes(String toEncrypt)
	{
		try
		{
			String sharedKey = Game.s_NoAvailableScans;

			Cipher c = htEncryptKeys.get(sharedKey);
			
			if (c == null)
			{
				c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
				SecretKeySpec encryptKey = new SecretKeySpec(sharedKey.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
				
				c.init(Cipher.ENCRYPT_MODE, 
						encryptKey, 
						new IvParameterSpec(Game.IV));
			}
			
			return c.doFinal(toEncrypt.getBytes()); 
		}
		catch (Exception e)
		{
			Log.e(Game.TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Uses Game.s_NoAvailableScans as the key, the same default as encrypt, so the two round-trip.
	 */
	public static String decrypt(String toDecrypt)
	{
		return decrypt(toDecrypt, Game.s_NoAvailableScans);
	}
	
	/**
	 * Reverses encrypt: Base64 decode, AES/CBC decrypt with the same key bytes and Game.IV, then a
	 * String in the platform charset with surrounding whitespace trimmed. A null input returns
	 * null at once; a bad key, bad padding or invalid Base64 is logged and also gives null.
	 */
	public static String decrypt(String toDecrypt, String sharedKey)
	{
		if (toDecrypt == null)
			return null;
		
		try
		{
			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecretKeySpec decryptKey = new SecretKeySpec(sharedKey.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");

			c.init(Cipher.DECRYPT_MODE, 
					decryptKey, 
					new IvParameterSpec(Game.IV));
			

			htDecryptKeys.put(sharedKey, c);
			
			byte [] plainText = c.doFinal(Base64.decode(toDecrypt));
						
			// The trim removes space padding such as padString adds, but also any whitespace the
			// original text had at its ends.
			return new String(plainText).trim();
		}
		catch (Exception e)
		{
			Log.e(Game.TAG, e.toString());
		}
		
		return null;
	}
	
	/**
	 * Catalog cache keyed by magazine folder name. loadMagazineInfo reuses the entry for a folder,
	 * so each rescan updates the same MagazineInfo in place. getMagazineInfo looks up the decimal
	 * form of a numeric id, so a folder name must equal that decimal id to be found.
	 */
	public static ConcurrentHashMap<String, MagazineInfo> mMagazines = new ConcurrentHashMap<String, MagazineInfo>();
	/**
	 * Scans the subfolders of DataPath and appends, without clearing, to the given lists: every
	 * non-deleted loaded magazine to _magazineInfos, finished ones to _done_magazines, and
	 * unfinished ones to the available, yearly, general and championship lists. _category 0 means
	 * every category. Each filled list is then sorted newest first.
	 */
	public static void loadCatalog(ArrayList<MagazineInfo> _all_magazines,
									ArrayList<MagazineInfo> _done_magazines,
									ArrayList<MagazineInfo> _available_magazines,
									ArrayList<MagazineInfo> _all_2014,
									ArrayList<MagazineInfo> _all_2015,
									ArrayList<MagazineInfo> _all_2016,
									ArrayList<MagazineInfo> _all_2017,
									ArrayList<MagazineInfo> _championats,
									List<MagazineInfo> _magazineInfos,
									int _del_num, 
									int _done_num, 
									int _category)
	{
		File dir = new File(DBUtil.DataPath);
		if(!dir.exists())
            dir.mkdirs();
		
		// listFiles returns null when DataPath is not a readable directory; the scan then ends
		// with no list touched or sorted.
		File[] files = dir.listFiles();
		
		if (files == null)
			return;

		// Counts championship and challenge magazines found on disk; zero triggers the preference
		// cleanup at the end.
		int eng_champ_count = 0;
		
		for (File f: files)
		{
		    if (f.isDirectory())
		    {
		    	File infoFile = new File(f.getAbsolutePath() + "/" + "magazine.info");
		    	File docFile = new File(f.getAbsolutePath() + "/" + "magazine.xml");
		    	
		    	if (infoFile.exists() || docFile.exists())
		    	{
			    	MagazineInfo cur_mag = null;
		    	
			    	// magazine.info is preferred: it is loaded with loaded=true and download_xml
			    	// telling whether magazine.xml exists. A folder with only magazine.xml loads
			    	// that with loaded=false and download_xml=true.
			    	if (infoFile.exists())
			    	{
			    		cur_mag = DBUtil.loadMagazineInfo(f.getAbsolutePath() + "/" + "magazine.info", f.getName(), true, docFile.exists());
			    	}
			    	else if (docFile.exists())
			    		cur_mag = DBUtil.loadMagazineInfo(f.getAbsolutePath() + "/" + "magazine.xml", f.getName(), false, true);
			    	
			    	if (cur_mag != null)
			    	{
				    	// A magazine whose "<id>_deleted" preference is 1 is skipped entirely, so
				    	// it lands in no list at all.
				    	if (Game.pref.getInt(cur_mag.id + "_deleted", 0) == 1)
				    		continue;
				    	
						int day = 0;
						// The "<id>_details" preference holds an encrypted comma list whose third
						// field is read as day; a decrypted "2,x,1" gives day 1, and fewer than
						// three fields leave day at 0.
						String validDays = Game.pref.getString(cur_mag.id + "_details", null);
						if (validDays != null && validDays.length() > 0)
						{
							validDays = decrypt(validDays);
							String[] quick_details = validDays.split(",");
							if (quick_details.length >= 3)
								day = Integer.parseInt(quick_details[2]);
						}
						
				    	// Each magazine keeps its own preferences file named after its id; its
				    	// "isDone" entry is stored as the string "1".
				    	SharedPreferences pref2 = Game.Instance.getSharedPreferences("" + cur_mag.id, 0);
				    	
				    	if (cur_mag.isChampionat() || cur_mag.isChallenge())
				    	{
				    		eng_champ_count++;
				    	}
				    	
				    	_magazineInfos.add(cur_mag);

				    	// Finished magazines go only to the done list (when in category), never to
				    	// the available, yearly or championship lists.
				    	if ("1".equals(pref2.getString("isDone", "0")))
				    	{
				    		if (_category == 0 || cur_mag.hasCategory(_category))
				    			_done_magazines.add(cur_mag);
				    	}
				    	else if (_category == 0 || cur_mag.hasCategory(_category))
				    	{
				    		// A magazine read from magazine.info (should_load true) with no
				    		// magazine.xml and day not 1 is left out of the available list, yet it
				    		// still reaches the yearly, general or championship lists below.
				    		if (!cur_mag.should_load || day == 1 || cur_mag.was_downloaded)
				    			_available_magazines.add(cur_mag);
				    		
				    		if (!cur_mag.isChampionat() && !cur_mag.isChallenge())
				    		{
				    			// Only Russian builds split regular magazines by year: 2014 and
				    			// earlier, 2015, 2016 and 2017 each get a list, and later years go
				    			// to the general list. getYear counts from 1900, hence the
				    			// addition.
				    			if (Game.isRu())
				    			{
					    			if (cur_mag.date.getYear() + 1900 <= 2014)
					    			{
					    				_all_2014.add(cur_mag);
					    			} 
					    			else if (cur_mag.date.getYear() + 1900 == 2015)
					    			{
					    				_all_2015.add(cur_mag);
					    			} 
					    			else if (cur_mag.date.getYear() + 1900 == 2016)
					    			{
					    				_all_2016.add(cur_mag);
					    			}
					    			else if (cur_mag.date.getYear() + 1900 == 2017)
					    			{
					    				_all_2017.add(cur_mag);
					    			}
					    			else
					    			{
					    				_all_magazines.add(cur_mag);
					    			}
				    			} 
				    			else
				    			{
					    			_all_magazines.add(cur_mag);
				    			}
				    		}
				    		else
				    		{
								// Championships and challenges always go to _championats; with
								// Settings.CHAMP_BUTTONS they are also listed among all magazines.
								_championats.add(cur_mag);

								if (Settings.CHAMP_BUTTONS)
									_all_magazines.add(cur_mag);
				    		}
				    	}
			    	}
			    	else
			    	{
			    		// A folder whose file could not be parsed gets a background fetch of its
			    		// magazine.info and is left out of this scan; it can appear on a later
			    		// scan once the file has arrived.
			    		downloadInfoFile(f.getName());
			    		continue;
			    	}
		    	}
		    	else
		    	{
		    		// A folder holding neither file is reported through postError with its file
		    		// names, for example ",cover.png, arrows.png, ", and is skipped.
		    		File [] files2 = f.listFiles();
		    		String lst = ",";
		    		for (File fl : files2)
		    			lst += fl.getName() + ", ";
		    		
		    		postError(new Throwable("Error in loading magazine, empty folder"), 
		    						"Folder id: " + f.getName() + ", " + lst);
		    	}
		    }
		}
		
		// Every list uses this order: a later date sorts first, and equal dates sort by ascending
		// id, so ids 5 and 9 on the same day give -4 and 5 comes before 9.
		Collections.sort(_all_2014, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		Collections.sort(_all_2015, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		Collections.sort(_all_2016, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		Collections.sort(_all_2017, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});
		
		Collections.sort(_championats, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});
		
		Collections.sort(_all_magazines, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		Collections.sort(_done_magazines, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		Collections.sort(_available_magazines, new Comparator<MagazineInfo>()
		{
			public int compare(MagazineInfo c1, MagazineInfo c2)
			{
				if (c1.date.equals(c2.date))
					return (c1.id - c2.id);
				
				return c1.date.after(c2.date) ? -1 : 1;
			}
		});

		// When no championship or challenge magazine was found, the stored
		// "chmp_synch_version_<lang>" entry for the current language is removed.
		if (eng_champ_count == 0 && Game.pref != null)
		{
			SharedPreferences.Editor pef = Game.pref.edit();
			pef.remove("chmp_synch_version_" + Game.lang);
			pef.apply();
		}
	}

	/**
	 * Fetches "<name>/magazine.info" from the server (e=cvr) on a background thread and stores it
	 * under the same relative path in the language data folder; the call returns at once.
	 */
	private static void downloadInfoFile(final String name)
	{
		Thread rthread = new Thread(new Runnable()
		{
			public void run()
			{
				String local = name + "/magazine.info";
				DBUtil.downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + local, 
					local, Game.Instance);
			}
		}, "Download Info File Thread");
		
		rthread.start();
	}

	/**
	 * Same background fetch for any relative resource path, stored under that path in the language
	 * data folder.
	 */
	public static void downloadResourceFile(final String fileName)
	{
		Thread rthread = new Thread(new Runnable()
		{
			public void run()
			{
				String local = fileName;
				DBUtil.downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + local, 
					local, Game.Instance);
			}
		}, "Get Resource Thread");
		rthread.start();
	}

	/**
	 * Looks up the cache by the decimal form of mid, so it only finds magazines whose folder name
	 * is that number; it never loads from disk.
	 */
	public static MagazineInfo getMagazineInfo(int mid) 
	{
		return mMagazines.get("" + mid);
	}
	
	/**
	 * Reads the root element of a magazine.info or magazine.xml file into the cached MagazineInfo
	 * for folder id, with stored title, author and price overriding the file. Returns null when
	 * the file is missing or anything fails; on failure it also starts a background download of
	 * the server's magazine.xml, saved as magazine.info. The cache entry is created before
	 * parsing, so a failed read can leave a partly updated object cached.
	 */
	public static MagazineInfo loadMagazineInfo(String filePath, String id, boolean loaded, boolean download_xml) 
	{
		MagazineInfo toRet;
		
		if (mMagazines.containsKey(id))
		{
			toRet = mMagazines.get(id);
		}
		else
		{
			toRet = new MagazineInfo();
			mMagazines.put(id, toRet);
		}
		
		try
	    {
			File file = new File(filePath);
			if (!file.exists())
			{
				return null;
			}
	
			SharedPreferences pref = Game.pref;
			
			// These flags and the file time are set before parsing, so they are updated even when
			// parsing later fails.
			toRet.should_load = loaded;
			toRet.was_downloaded = download_xml;
			toRet.last_file_modified = file.lastModified();
			
		    FileReader fis = new FileReader(file);      
		
		    XmlPullParser parser = Xml.newPullParser();
	    	
		    parser.setInput(fis);

		    parser.nextTag();
	        parser.require(XmlPullParser.START_TAG, null, "magazine");

	        // Only the root element's attributes are needed; nextTag has already read that start
	        // tag with its attributes, so the reader can be closed before the attributes are
	        // fetched.
	        fis.close();
        	// id, vendor_id and set_id are required: a missing or non-numeric value throws
        	// NumberFormatException, which sends the method to the failure path and the background
        	// download.
        	toRet.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
	        toRet.name = pref.getString(toRet.id + "_title", parser.getAttributeValue(null, "name"));
	        toRet.author = pref.getString(toRet.id + "_author", parser.getAttributeValue(null, "author"));
	        toRet.cover = parser.getAttributeValue(null, "cover");
	        
	        // Until a price is stored in preferences, a "0" price shows the localized free label
	        // and any other price shows "...".
	        String price = "0".equalsIgnoreCase(parser.getAttributeValue(null, "price")) ? 
	        		Game.r.getString(R.string.free) : "...";
	        
	        toRet.price = pref.getString(toRet.id + "_price", price);
	        
	        toRet.vendor_id = Integer.parseInt(parser.getAttributeValue(null, "vendor_id"));
	        toRet.vendor = parser.getAttributeValue(null, "vendor");
	        
	       	toRet.set_id = Integer.parseInt(parser.getAttributeValue(null, "set_id"));
	        toRet.set = parser.getAttributeValue(null, "set");
	        
	        // Optional comma list of category numbers: "3,7" gives {3, 7}. When absent, the
	        // categories array keeps whatever the cached object held before.
	        String categories = parser.getAttributeValue(null, "category");
	        if (categories != null && categories.length() > 0)
	        {
	        	String[] cats = categories.split(",");
		        toRet.categories = new int[cats.length];
		        
		        for (int i = 0; i < cats.length; i++)
		        {
		        	toRet.categories[i] = Integer.parseInt(cats[i]);
		        }
	        }
	        
	        // A missing or empty minversion counts as 0.
	        String minversion = parser.getAttributeValue(null, "minversion");
	        toRet.min_version = minversion != null && minversion.length() > 0 ? 
	        					Integer.parseInt(minversion) : 0;
	        
		    toRet.date = dateFormat.parse(parser.getAttributeValue(null, "date"));
	        
	        // Only the first field of the decrypted "<id>_details" value is used here; when
	        // decryption fails, data keeps the encrypted text, which never equals "2".
	        String data = pref.getString(toRet.id + "_details", null);
	        if (data != null && data.length() > 0)
	        {
	        	String decrypted = decrypt(data);
	        	if (decrypted != null)
	        	{
		        	String[] quick_details = decrypted.split(",");
		        	data = quick_details[0];
	        	}
	        }
	        
			// A first field of "2" marks the magazine purchased, and the displayed price then
			// becomes the localized bought label.
			toRet.purchased = "2".equals(data);
			
			if (toRet.purchased)
			{
				toRet.price = Game.r.getString(R.string.bought);
			}
		    
		    return toRet;
	    }
	    catch (final Exception e) 
	    { 
	    	// The download runs on a new thread so the catalog scan is not held up; the server's
	    	// magazine.xml is saved as magazine.info for the next scan.
	    	new Thread(new Runnable()
	    	{
				public void run()
				{
		    		String name = id + "/magazine.xml";
		    		String local = id +"/magazine.info";
		    		DBUtil.downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + name, 
		    		local, Game.Instance);
				}
	    	}, "Load Magazine Exception Thread").start();
	    } 
		
		return null;
	}
	
	/**
	 * Parses DataPath/<id>/magazine.xml into a Magazine with one Page per page element; other
	 * children of the root are skipped. Always returns an object: an empty Magazine when the file
	 * is missing, and a partly filled one after an error, which is reported through postError. On
	 * first open it stores "dstart" in the magazine's preferences.
	 */
	public static Magazine loadMagazine(int id)
	{
		Magazine toRet = new Magazine();
		
		try
	    {
			// The id is appended straight to DataPath, which is why DataPath must end with a
			// separator.
			File file = new File(DBUtil.DataPath + id + "/" + "magazine.xml");
			if (!file.exists())
				return toRet;
			
		    FileReader fis = new FileReader(file);
		    
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(fis);

		    parser.nextTag();
	        parser.require(XmlPullParser.START_TAG, null, "magazine");
	        
	        toRet.id = parser.getAttributeValue(null, "id");
	        
	        // The loop ends at the magazine's own end tag, since readPageElement and skip each
	        // consume a child element completely, end tag included.
	        while (parser.next() != XmlPullParser.END_TAG) 
	        {
	            if (parser.getEventType() != XmlPullParser.START_TAG) 
	                continue;
	            
	            String name = parser.getName();

	            if (name.equals("page")) 
		        {
	            	Page p = DBUtil.readPageElement(toRet.id, parser);
	            	
		        	toRet.pages.add(p);
		        }
		        else
		        {
		        	skip(parser);
		        }
	        }	
	        
	        fis.close();
	        
	        // Per-magazine preferences are opened from the file named by the magazine id.
	        if (toRet.id != null)
				toRet.pref = Game.Instance.getSharedPreferences(toRet.id, 0);
				
			// dstart is written only once, on the first load, as whole seconds: a clock of 123456
			// ms is stored as 123.
			if (!toRet.pref.contains("dstart"))
			{
				SharedPreferences.Editor editor = toRet.pref.edit();
				editor.putLong("dstart", System.currentTimeMillis() / 1000);
				editor.apply();
			}
			
			// A custom arrows image is detected purely by the presence of arrows.png in the
			// magazine folder.
			toRet.customArrows = (new File(DBUtil.DataPath + toRet.id + "/" + "arrows.png")).exists();	
	    }
	    catch (Exception e)
		{
			postError(e, "Can't load magazine xml, " + id + ", ");
		}
	    
	    return toRet;
	}

	/**
	 * Reads one page element: text, img, fill and object children become PageElements, and any
	 * other child is skipped with its whole subtree. Each reader leaves the parser on its own end
	 * tag, so the loop next meets either another child or the page's end tag.
	 */
	private static Page readPageElement(String id, XmlPullParser parser) throws XmlPullParserException, IOException
	{
		Page toRet = new Page();
		
	    parser.require(XmlPullParser.START_TAG, null, "page");
	    
        while (parser.next() != XmlPullParser.END_TAG) 
        {
            if (parser.getEventType() != XmlPullParser.START_TAG) 
                continue;
            
            String name = parser.getName();
            PageElement pel = null;

            if (name.equals("text")) 
	        {
            	pel = readTextElem(id, parser);
	        }
	        else if (name.equals("img")) 
	        {
	            pel = readImg(id, parser);
	        }
	        else if (name.equals("fill")) 
	        {
	        	pel = readFill(parser);
	        }
	        else if (name.equals("object")) 
	        {
	        	pel = readObject(parser);
	        }
	        else 
	        {
	            skip(parser);
	        }
	        
	        // Elements with platform 0 or 1 are kept; any other platform value drops the element
	        // after it has been parsed.
	        if (pel != null && (pel.platform == 0 || pel.platform == 1))
	        	toRet.elements.add(pel);
        }
        
        return toRet;
	}
	
	/**
	 * Builds the page object for an object element. The type attribute is required and must be
	 * lower case to select a subclass; each optional attribute overrides the model default only
	 * when present, and decimals accept a comma. The type enum, subtype, get_score, src and
	 * position come after. The element must have no child elements, since </object> must be the
	 * next tag.
	 */
	public static PageObjectElement readObject(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		parser.require(XmlPullParser.START_TAG, null, "object");
		
		PageObjectElement toRet;
		    
		String mType = parser.getAttributeValue(null, "type");
		String mSubType = parser.getAttributeValue(null, "subtype");
		
		// The crossword family has 13 type values sharing one attribute set; fillword, wordsearch
		// and letremove get the fill-word subclass, which adds the attributes read further down.
		if (mType.equals("scanword") || mType.equals("keywordscanword") ||
			mType.equals("scancross") || mType.equals("crossword") ||
			mType.equals("frenchcross") || mType.equals("fitword") ||
			mType.equals("fillword") || mType.equals("wordsearch") ||
            mType.equals("american") || mType.equals("antiscanword") ||
            mType.equals("dual") || mType.equals("keyword") ||
            mType.equals("letremove"))
		{
			PageObjectCrosswordElement crossele;

			if (mType.equals("fillword") || mType.equals("wordsearch") ||
				mType.equals("letremove"))
			{
				crossele = new PageObjectFillwordElement();
			}
			else
				crossele = new PageObjectCrosswordElement();
			
			if (parser.getAttributeValue(null, "cell_color") != null)
				crossele.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				crossele.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				crossele.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "header_color") != null)
				crossele.header_color = new ElementColor(parser.getAttributeValue(null, "header_color"));
			
			if (parser.getAttributeValue(null, "header_text_color") != null)
				crossele.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				crossele.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				crossele.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "fixed_color") != null)
				crossele.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));

			if (parser.getAttributeValue(null, "hole_color") != null)
				crossele.hole_color = new ElementColor(parser.getAttributeValue(null, "hole_color"));
			
			if (parser.getAttributeValue(null, "divider_color") != null)
				crossele.divider_color = new ElementColor(parser.getAttributeValue(null, "divider_color"));

			if (parser.getAttributeValue(null, "spec_header_color") != null)
				crossele.spec_header_color = new ElementColor(parser.getAttributeValue(null, "spec_header_color"));
			
			if (parser.getAttributeValue(null, "spec_text_color") != null)
				crossele.spec_text_color = new ElementColor(parser.getAttributeValue(null, "spec_text_color"));
			
			if (parser.getAttributeValue(null, "spec_cell_color") != null)
				crossele.spec_cell_color = new ElementColor(parser.getAttributeValue(null, "spec_cell_color"));
			
			if (parser.getAttributeValue(null, "spec_digit_color") != null)
				crossele.spec_digit_color = new ElementColor(parser.getAttributeValue(null, "spec_digit_color"));

			if (parser.getAttributeValue(null, "spec_digit_background_color") != null)
				crossele.spec_digit_background_color = new ElementColor(parser.getAttributeValue(null, "spec_digit_background_color"));

			// Replacing a comma with a dot lets sizes written with a decimal comma parse: "1,5"
			// gives 1.5.
			if (parser.getAttributeValue(null, "keyword_stroke_size") != null)
				crossele.keyword_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "keyword_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				crossele.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				crossele.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "fill_holes_type") != null)
				crossele.fill_holes_type = Integer.parseInt(parser.getAttributeValue(null, "fill_holes_type"));

			if (parser.getAttributeValue(null, "border_type") != null)
				crossele.border_type = Integer.parseInt(parser.getAttributeValue(null, "border_type"));

			if (parser.getAttributeValue(null, "header_image") != null)
				crossele.header_image = parser.getAttributeValue(null, "header_image");

			if (parser.getAttributeValue(null, "estonian_dividers") != null)
				crossele.estonian_dividers = Boolean.parseBoolean(parser.getAttributeValue(null, "estonian_dividers"));

			// Stored as an integer; only 1 turns it on, any other integer turns it off, and
			// non-numeric text throws.
			if (parser.getAttributeValue(null, "one_clue_per_row") != null)
				crossele.one_clue_per_row = Integer.parseInt(parser.getAttributeValue(null, "one_clue_per_row")) == 1;

			// The quest_ attributes fill the nested quest object, which holds the clue area's
			// position, size, columns and font.
			if (parser.getAttributeValue(null, "quest_x") != null)
				crossele.quest.x = Integer.parseInt(parser.getAttributeValue(null, "quest_x"));
				
			if (parser.getAttributeValue(null, "quest_y") != null)
				crossele.quest.y = Integer.parseInt(parser.getAttributeValue(null, "quest_y"));
				
			if (parser.getAttributeValue(null, "quest_width") != null)
				crossele.quest.width = Integer.parseInt(parser.getAttributeValue(null, "quest_width"));
			
			if (parser.getAttributeValue(null, "quest_height") != null)				
				crossele.quest.height = Integer.parseInt(parser.getAttributeValue(null, "quest_height"));

			if (parser.getAttributeValue(null, "quest_cols_count") != null)
				crossele.quest.cols_count = Integer.parseInt(parser.getAttributeValue(null, "quest_cols_count"));

			if (parser.getAttributeValue(null, "quest_cols_margin") != null)
				crossele.quest.cols_margin = Integer.parseInt(parser.getAttributeValue(null, "quest_cols_margin"));
			
			if (parser.getAttributeValue(null, "quest_hor_header") != null)
				crossele.quest_hor_header = parser.getAttributeValue(null, "quest_hor_header");
			
			if (parser.getAttributeValue(null, "quest_ver_header") != null)
				crossele.quest_ver_header = parser.getAttributeValue(null, "quest_ver_header");

			if (parser.getAttributeValue(null, "quest_wordlength_header") != null)
				crossele.quest_wordlength_header = parser.getAttributeValue(null, "quest_wordlength_header");

			if (parser.getAttributeValue(null, "quest_font") != null)
				crossele.quest.font = parser.getAttributeValue(null, "quest_font");

			if (parser.getAttributeValue(null, "quest_size") != null)
				crossele.quest.size = Float.parseFloat(parser.getAttributeValue(null, "quest_size").replace(",", "."));

			if (parser.getAttributeValue(null, "quest_color") != null)
				crossele.quest.color = new ElementColor(parser.getAttributeValue(null, "quest_color"));

			
			if (parser.getAttributeValue(null, "quest_color_complete") != null)
				crossele.quest_color_complete = new ElementColor(parser.getAttributeValue(null, "quest_color_complete"));

			// Only "justify" selects justified clues; every other value, center and right
			// included, gives left alignment.
			if (parser.getAttributeValue(null, "quest_align") != null)
				crossele.quest.align = 
					parser.getAttributeValue(null, "quest_align").equals("justify") ? 
							TextAlign.justify : TextAlign.left;
			
			if (parser.getAttributeValue(null, "quest_text_type") != null)
				crossele.quest_text_type = Integer.parseInt(parser.getAttributeValue(null, "quest_text_type").replace(",", "."));
				
			if (parser.getAttributeValue(null, "char_delim") != null)
				crossele.char_delim = parser.getAttributeValue(null, "char_delim");
			
			if (parser.getAttributeValue(null, "delimiter_color") != null)
				crossele.delimiter_color = new ElementColor(parser.getAttributeValue(null, "delimiter_color"));
			
			if (parser.getAttributeValue(null, "text_line_space") != null)
				crossele.text_line_space = Float.parseFloat(parser.getAttributeValue(null, "text_line_space").replace(",", "."));

			if (parser.getAttributeValue(null, "hide_vertical_numbers") != null)
				crossele.hide_vertical_numbers = Boolean.parseBoolean(parser.getAttributeValue(null, "hide_vertical_numbers"));

			if (parser.getAttributeValue(null, "hide_horizontal_numbers") != null)
				crossele.hide_horizontal_numbers = Boolean.parseBoolean(parser.getAttributeValue(null, "hide_horizontal_numbers"));

			if (parser.getAttributeValue(null, "no_arrows") != null)
				crossele.no_arrows = Boolean.parseBoolean(parser.getAttributeValue(null, "no_arrows"));

			
			// The cast holds because these three type values are exactly the ones that constructed
			// a PageObjectFillwordElement above.
			if (mType.equals("fillword") || mType.equals("wordsearch") ||
				mType.equals("letremove"))
			{
				PageObjectFillwordElement fillele = (PageObjectFillwordElement)crossele;
				
				if (parser.getAttributeValue(null, "valid_text_color") != null)
					fillele.valid_text_color = new ElementColor(parser.getAttributeValue(null, "valid_text_color"));
				
				if (parser.getAttributeValue(null, "invalid_text_color") != null)
					fillele.invalid_text_color = new ElementColor(parser.getAttributeValue(null, "invalid_text_color"));

				if (parser.getAttributeValue(null, "select_line_color") != null)
					fillele.select_line_color = new ElementColor(parser.getAttributeValue(null, "select_line_color"));
				
				if (parser.getAttributeValue(null, "help_text_color") != null)
					fillele.help_text_color = new ElementColor(parser.getAttributeValue(null, "help_text_color"));
				
				if (parser.getAttributeValue(null, "select_stroke_size") != null)
					fillele.select_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "select_stroke_size").replace(",", "."));
				
				if (parser.getAttributeValue(null, "render_type") != null)
					fillele.render_type = Integer.parseInt(parser.getAttributeValue(null, "render_type").replace(",", "."));
			}
			
			if (parser.getAttributeValue(null, "key_x") != null)
				crossele.key_x = Integer.parseInt(parser.getAttributeValue(null, "key_x"));
			
			if (parser.getAttributeValue(null, "key_y") != null)				
				crossele.key_y = Integer.parseInt(parser.getAttributeValue(null, "key_y"));
				
			if (parser.getAttributeValue(null, "key_cols") != null)
				crossele.key_cols = Integer.parseInt(parser.getAttributeValue(null, "key_cols"));
			
			if (parser.getAttributeValue(null, "key_margin_bottom") != null)
				crossele.key_margin_bottom = Integer.parseInt(parser.getAttributeValue(null, "key_margin_bottom"));
			
			// key_margin_right, key_scale, text_scale and scan_autoscale are parsed without comma
			// replacement, so they must use a dot as the decimal mark.
			if (parser.getAttributeValue(null, "key_margin_right") != null)
				crossele.key_margin_right = Float.parseFloat(parser.getAttributeValue(null, "key_margin_right"));
			
			if (parser.getAttributeValue(null, "key_scale") != null)
				crossele.key_scale = Float.parseFloat(parser.getAttributeValue(null, "key_scale"));

			if (parser.getAttributeValue(null, "key_landscape") != null)
				crossele.key_landscape = Boolean.parseBoolean(parser.getAttributeValue(null, "key_landscape"));
			
			if (parser.getAttributeValue(null, "key_auto_scale") != null)
				crossele.key_auto_scale = Boolean.parseBoolean(parser.getAttributeValue(null, "key_auto_scale"));
			
			if (parser.getAttributeValue(null, "text_scale") != null)
				crossele.text_scale = Float.parseFloat(parser.getAttributeValue(null, "text_scale"));
			
			if (parser.getAttributeValue(null, "scan_autoscale") != null)
				crossele.scan_autoscale = Float.parseFloat(parser.getAttributeValue(null, "scan_autoscale"));
			
			if (parser.getAttributeValue(null, "no_hints") != null)
				crossele.no_hints = Boolean.parseBoolean(parser.getAttributeValue(null, "no_hints"));
			
			toRet = crossele;
		}
		else if (mType.equals("advertise"))
		{
			// Advertise elements read url and phone fields; the format attribute name itself
			// begins with an underscore, "_place_format".
			PageObjectAdvertiseElement adel;
			
			toRet = adel = new PageObjectAdvertiseElement();
			
			if (parser.getAttributeValue(null, "url") != null)
				adel._url = parser.getAttributeValue(null, "url");
			
			if (parser.getAttributeValue(null, "sms_text") != null)
				adel._sms_code = parser.getAttributeValue(null, "sms_text");
			
			if (parser.getAttributeValue(null, "sms_number") != null)
				adel._sms_number = parser.getAttributeValue(null, "sms_number");			

			if (parser.getAttributeValue(null, "tel_number") != null)
				adel._tel_number = parser.getAttributeValue(null, "tel_number");			

			if (parser.getAttributeValue(null, "placeholder") != null)
				adel._placeholder = Boolean.parseBoolean(parser.getAttributeValue(null, "placeholder"));			
			
			if (parser.getAttributeValue(null, "_place_format") != null)
				adel._place_format = Integer.parseInt(parser.getAttributeValue(null, "_place_format"));			
		}
		else if (mType.equals("checkbox"))
		{
			PageObjectCheckboxElement cheele;
			toRet = cheele = new PageObjectCheckboxElement();
			
			// Checkboxes and buttons do not count toward the score by default; a get_score
			// attribute read after this branch can still change that.
			cheele.isScoreCount = false;
			
			if (parser.getAttributeValue(null, "cell_color") != null)
				cheele.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				cheele.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				cheele.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				cheele.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				cheele.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "param1") != null)
				cheele._param1 = parser.getAttributeValue(null, "param1");
			
			if (parser.getAttributeValue(null, "param2") != null)
				cheele._param2 = parser.getAttributeValue(null, "param2");
			
			if (parser.getAttributeValue(null, "text") != null)
				cheele.text = parser.getAttributeValue(null, "text");
			
			// Checked when the attribute is "1" or exactly "true"; any other value leaves it
			// unchecked.
			if (parser.getAttributeValue(null, "checked") != null)
				cheele.isChecked = "1".equals(parser.getAttributeValue(null, "checked")) || "true".equals(parser.getAttributeValue(null, "checked"));
		}
		else if (mType.equals("button"))
		{
			PageObjectButtonElement cheele;
			toRet = cheele = new PageObjectButtonElement();
			
			cheele.isScoreCount = false;
			
			if (parser.getAttributeValue(null, "press_color") != null)
				cheele.press_color = new ElementColor(parser.getAttributeValue(null, "press_color"));
			
			if (parser.getAttributeValue(null, "background_color") != null)
				cheele.background_color = new ElementColor(parser.getAttributeValue(null, "background_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				cheele.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "text") != null)
				cheele.text = parser.getAttributeValue(null, "text");
			
			if (parser.getAttributeValue(null, "icon") != null)
				cheele.icon = parser.getAttributeValue(null, "icon");			
			
			if (parser.getAttributeValue(null, "round") != null)
				cheele.round = Float.parseFloat(parser.getAttributeValue(null, "round").replace(",", "."));			
		}
		else if (mType.equals("answer") || mType.equals("smsanswer"))
		{
			PageObjectAnswerElement ansewr;
			toRet = ansewr = new PageObjectAnswerElement();
			// An "answer" counts toward the score and an "smsanswer" does not, unless get_score
			// overrides it later.
			ansewr.isScoreCount = mType.equals("answer");
			
			if (parser.getAttributeValue(null, "cell_color") != null)
				ansewr.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				ansewr.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				ansewr.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				ansewr.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				ansewr.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "fixed_color") != null)
				ansewr.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				ansewr.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				ansewr.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));
			
			// keyword_chars is a comma list: "A,B,C" gives three entries.
			if (parser.getAttributeValue(null, "keyword_chars") != null)
				ansewr.keyword_chars = parser.getAttributeValue(null, "keyword_chars").split(",");
			
			if (parser.getAttributeValue(null, "answer") != null)
				ansewr._answer = parser.getAttributeValue(null, "answer");
			
			if (parser.getAttributeValue(null, "action") != null)
				ansewr.action = parser.getAttributeValue(null, "action");
			
			if (parser.getAttributeValue(null, "group") != null)
				ansewr.group_id = parser.getAttributeValue(null, "group");
			
			// A case-insensitive "number" selects numeric input; any other value selects text.
			if (parser.getAttributeValue(null, "format") != null)
				ansewr._format = "number".equalsIgnoreCase(parser.getAttributeValue(null, "format")) ? 
						PageObjectAnswerElement.AnswerFormat.number : PageObjectAnswerElement.AnswerFormat.text;
		}
		else if (mType.equals("ranktable"))
		{
			PageObjectChampionRankElement ranktabel;
			toRet = ranktabel = new PageObjectChampionRankElement();
			
			if (parser.getAttributeValue(null, "border_color") != null)
				ranktabel.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				ranktabel.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "owner_color") != null)
				ranktabel.owner_color = new ElementColor(parser.getAttributeValue(null, "owner_color"));
		}
		else if (mType.equals("champregister"))
		{
			// The championship and challenge widgets take no type-specific attributes, only the
			// common ones read at the end.
			toRet = new PageObjectChampionRegisterElement();
		}
		else if (mType.equals("champstats"))
		{
			toRet = new PageObjectChampionStatsElement();
		}
		else if (mType.equals("champgames"))
		{
			toRet = new PageObjectChampionGamesElement();
		}
		else if (mType.equals("puzzlewrapper"))
		{
			toRet = new PageObjectPuzzleWrapperElement();
		}
		else if (mType.equals("challengequeue"))
		{
			toRet = new PageObjectChallengeQueueElement();
		}
		else if (mType.equals("challengegames"))
		{
			// challengegames reuses the championship games class; only the type enum set below
			// tells the two apart.
			toRet = new PageObjectChampionGamesElement();
		}
		else if (mType.equals("sudoku") || mType.equals("sudokuchain"))
		{
			// sudoku and sudokuchain share one class and attribute set; the enum below sets Sudoku
			// or SudokuChain.
			SudokuElement sudoko;
			toRet = sudoko = new SudokuElement();

			if (parser.getAttributeValue(null, "cell_color") != null)
				sudoko.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sudoko.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				sudoko.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				sudoko.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				sudoko.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "highlight_color") != null)
				sudoko.highlight_color = new ElementColor(parser.getAttributeValue(null, "highlight_color"));
			
			if (parser.getAttributeValue(null, "highlight_many_numbers_color") != null)
				sudoko.highlight_many_numbers_color = new ElementColor(parser.getAttributeValue(null, "highlight_many_numbers_color"));

			if (parser.getAttributeValue(null, "fixed_color") != null)
				sudoko.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));
			
			if (parser.getAttributeValue(null, "sub_task_color") != null)
				sudoko.sub_task_color = new ElementColor(parser.getAttributeValue(null, "sub_task_color"));
			
			if (parser.getAttributeValue(null, "sub_task_line_color") != null)
				sudoko.sub_task_line_color = new ElementColor(parser.getAttributeValue(null, "sub_task_line_color"));

			if (parser.getAttributeValue(null, "sub_task_lines_stroke_size") != null)
				sudoko.sub_task_lines_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "sub_task_lines_stroke_size").replace(",", "."));

			if (parser.getAttributeValue(null, "sub_task_lines_dashed") != null)
				sudoko.sub_task_lines_dashed = Boolean.parseBoolean(parser.getAttributeValue(null, "sub_task_lines_dashed"));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				sudoko.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				sudoko.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));

			if (parser.getAttributeValue(null, "septa_stroke_size") != null)
				sudoko.septa_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "septa_stroke_size").replace(",", "."));

			if (parser.getAttributeValue(null, "septa_stroke_color") != null)
				sudoko.septa_stroke_color = new ElementColor(parser.getAttributeValue(null, "septa_stroke_color"));

			if (parser.getAttributeValue(null, "mosaic_colors") != null)
			{
				// mosaic_colors is a semicolon list of colour strings, each parsed by
				// ElementColor: three entries give a three-element array.
				String[] cols = parser.getAttributeValue(null, "mosaic_colors").split(";");
				
				sudoko.mosaic_colors = new ElementColor[cols.length];
				for (int i = 0; i < sudoko.mosaic_colors.length; i++)
				{
					sudoko.mosaic_colors[i] = new ElementColor(cols[i]);
				}
			}
		}
        else if (mType.equals("kakuro"))
        {
        	KakuroElement kakuro;
        	toRet = kakuro = new KakuroElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				kakuro.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "header_cell_color") != null)
				kakuro.header_cell_color = new ElementColor(parser.getAttributeValue(null, "header_cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				kakuro.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				kakuro.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));

			if (parser.getAttributeValue(null, "header_border_color") != null)
				kakuro.header_border_color = new ElementColor(parser.getAttributeValue(null, "header_border_color"));

			if (parser.getAttributeValue(null, "header_text_color") != null)
				kakuro.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));

			if (parser.getAttributeValue(null, "text_color") != null)
				kakuro.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				kakuro.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "highlight_color") != null)
				kakuro.highlight_color = new ElementColor(parser.getAttributeValue(null, "highlight_color"));
			
			if (parser.getAttributeValue(null, "fixed_color") != null)
				kakuro.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				kakuro.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				kakuro.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));
        }
        else if (mType.equals("nonogram") || mType.equals("nanogram"))
        {
        	// nonogram and nanogram are accepted as the same type, and both map to
        	// PageObjectType.Nonogram below.
        	NonogramElement kakuro;
        	toRet = kakuro = new NonogramElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				kakuro.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "cell_border_color") != null)
				kakuro.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));

			if (parser.getAttributeValue(null, "cell_border_width") != null)
				kakuro.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "header_cell_color") != null)
				kakuro.header_cell_color = new ElementColor(parser.getAttributeValue(null, "header_cell_color"));
			
			if (parser.getAttributeValue(null, "header_border_color") != null)
				kakuro.header_border_color = new ElementColor(parser.getAttributeValue(null, "header_border_color"));
			
			if (parser.getAttributeValue(null, "header_border_width") != null)
				kakuro.header_border_width = Float.parseFloat(parser.getAttributeValue(null, "header_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "outer_border_color") != null)
				kakuro.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));

			if (parser.getAttributeValue(null, "outer_border_width") != null)
				kakuro.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "inner_border_color") != null)
				kakuro.inner_border_color = new ElementColor(parser.getAttributeValue(null, "inner_border_color"));

			if (parser.getAttributeValue(null, "inner_border_width") != null)
				kakuro.inner_border_width = Float.parseFloat(parser.getAttributeValue(null, "inner_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "delimiter_border_color") != null)
				kakuro.delimiter_border_color = new ElementColor(parser.getAttributeValue(null, "delimiter_border_color"));

			if (parser.getAttributeValue(null, "delimiter_border_width") != null)
				kakuro.delimiter_border_width = Float.parseFloat(parser.getAttributeValue(null, "delimiter_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "text_color") != null)
				kakuro.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));

			if (parser.getAttributeValue(null, "header_text_color") != null)
				kakuro.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				kakuro.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "mark_color") != null)
				kakuro.mark_color = new ElementColor(parser.getAttributeValue(null, "mark_color"));
			
			if (parser.getAttributeValue(null, "select_num_text_color") != null)
				kakuro.select_num_text_color = new ElementColor(parser.getAttributeValue(null, "select_num_text_color"));
			
			if (parser.getAttributeValue(null, "select_num_color") != null)
				kakuro.select_num_color = new ElementColor(parser.getAttributeValue(null, "select_num_color"));
        }
        else if (mType.equals("puzzleword"))
        {
        	PuzzlewordElement kakuro;
        	toRet = kakuro = new PuzzlewordElement();

        	if (parser.getAttributeValue(null, "cell_color") != null)
				kakuro.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "cell_border_color") != null)
				kakuro.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));

			if (parser.getAttributeValue(null, "text_color") != null)
				kakuro.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "hole_color") != null)
				kakuro.hole_color = new ElementColor(parser.getAttributeValue(null, "hole_color"));
			
			if (parser.getAttributeValue(null, "hole_color") != null)
				kakuro.hole_color = new ElementColor(parser.getAttributeValue(null, "hole_color"));

			if (parser.getAttributeValue(null, "outer_border_color") != null)
				kakuro.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));

			if (parser.getAttributeValue(null, "delimiter_border_color") != null)
				kakuro.delimiter_border_color = new ElementColor(parser.getAttributeValue(null, "delimiter_border_color"));

			if (parser.getAttributeValue(null, "cell_border_width") != null)
				kakuro.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "outer_border_width") != null)
				kakuro.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "delimiter_border_width") != null)
				kakuro.delimiter_border_width = Float.parseFloat(parser.getAttributeValue(null, "delimiter_border_width").replace(",", "."));
        
			if (parser.getAttributeValue(null, "task_x") != null)
				kakuro.task_x = Float.parseFloat(parser.getAttributeValue(null, "task_x").replace(",", "."));

			if (parser.getAttributeValue(null, "task_y") != null)
				kakuro.task_y = Float.parseFloat(parser.getAttributeValue(null, "task_y").replace(",", "."));
			
			if (parser.getAttributeValue(null, "task_margin") != null)
				kakuro.task_margin = Float.parseFloat(parser.getAttributeValue(null, "task_margin").replace(",", "."));
			
			if (parser.getAttributeValue(null, "task_coords") != null)
			{
				// task_coords holds semicolon-separated "x,y" pairs: "1,2;3,4" gives points (1,2)
				// and (3,4); a pair without a comma throws.
				String str = parser.getAttributeValue(null, "task_coords");
				String[] coords = str.split(";");
				
				kakuro.task_coords = new Point[coords.length];
				
				for (int i = 0; i < kakuro.task_coords.length; i++)
				{
					String[] point_c = coords[i].split(",");
					
					kakuro.task_coords[i] = new Point(Integer.parseInt(point_c[0]), Integer.parseInt(point_c[1]));
				}
			}
        }
        else if (mType.equals("hexword"))
        {
        	HexwordElement kakuro;
        	toRet = kakuro = new HexwordElement();
        	

			if (parser.getAttributeValue(null, "cell_color") != null)
				kakuro.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "border_color") != null)
				kakuro.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));

			if (parser.getAttributeValue(null, "text_color") != null)
				kakuro.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));

			if (parser.getAttributeValue(null, "header_color") != null)
				kakuro.header_color = new ElementColor(parser.getAttributeValue(null, "header_color"));

			if (parser.getAttributeValue(null, "header_border_color") != null)
				kakuro.header_border_color = new ElementColor(parser.getAttributeValue(null, "header_border_color"));

			if (parser.getAttributeValue(null, "header_border_width") != null)
				kakuro.header_border_width = Float.parseFloat(parser.getAttributeValue(null, "header_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				kakuro.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));

			if (parser.getAttributeValue(null, "border_width") != null)
				kakuro.border_width = Float.parseFloat(parser.getAttributeValue(null, "border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "fixed_color") != null)
				kakuro.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));
			
			if (parser.getAttributeValue(null, "header_text_color") != null)
				kakuro.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));
			
			if (parser.getAttributeValue(null, "arrow_color") != null)
				kakuro.arrow_color = new ElementColor(parser.getAttributeValue(null, "arrow_color"));
			
        }
        else if (mType.equals("spotdifferences"))
        {
        	SpotDifferencesElement sdiff;
        	// Spot-the-difference elements describe a second picture rectangle through x2, y2,
        	// width2 and height2, besides the common position.
        	toRet = sdiff = new SpotDifferencesElement();
        	
			if (parser.getAttributeValue(null, "ellipse_color") != null)
				sdiff.ellipse_color = new ElementColor(parser.getAttributeValue(null, "ellipse_color"));
			
			if (parser.getAttributeValue(null, "ellipse2_color") != null)
				sdiff.ellipse2_color = new ElementColor(parser.getAttributeValue(null, "ellipse2_color"));
			
			if (parser.getAttributeValue(null, "ellipse2_draw") != null)
				sdiff.ellipse2_draw = Boolean.parseBoolean(parser.getAttributeValue(null, "ellipse2_draw"));

			if (parser.getAttributeValue(null, "border_color") != null)
				sdiff.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "select_color") != null)
				sdiff.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));

			if (parser.getAttributeValue(null, "border_width") != null)
				sdiff.border_width = Float.parseFloat(parser.getAttributeValue(null, "border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "x2") != null)
				sdiff.x2 = Integer.parseInt(parser.getAttributeValue(null, "x2"));
			
			if (parser.getAttributeValue(null, "y2") != null)
				sdiff.y2 = Integer.parseInt(parser.getAttributeValue(null, "y2"));

			if (parser.getAttributeValue(null, "width2") != null)
				sdiff.width2 = Integer.parseInt(parser.getAttributeValue(null, "width2"));

			if (parser.getAttributeValue(null, "height2") != null)
				sdiff.height2 = Integer.parseInt(parser.getAttributeValue(null, "height2"));

			if (parser.getAttributeValue(null, "cursor_size") != null)
				sdiff.cursor_size = Integer.parseInt(parser.getAttributeValue(null, "cursor_size"));

        }
        else if (mType.equals("sudokublocks"))
        {
        	SudokuBlocksElement sdiff;
        	toRet = sdiff = new SudokuBlocksElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				sdiff.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));

			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "shape_answer_line_color") != null)
				sdiff.shape_answer_line_color = new ElementColor(parser.getAttributeValue(null, "shape_answer_line_color"));
			
			if (parser.getAttributeValue(null, "shape_task_line_color") != null)
				sdiff.shape_task_line_color = new ElementColor(parser.getAttributeValue(null, "shape_task_line_color"));

			if (parser.getAttributeValue(null, "shape_task_color") != null)
				sdiff.shape_task_color = new ElementColor(parser.getAttributeValue(null, "shape_task_color"));
			
			if (parser.getAttributeValue(null, "blink_color") != null)
				sdiff.blink_color = new ElementColor(parser.getAttributeValue(null, "blink_color"));
			
			if (parser.getAttributeValue(null, "shape_answer_stroke_size") != null)
				sdiff.shape_answer_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "shape_answer_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "shape_task_stroke_size") != null)
				sdiff.shape_task_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "shape_task_stroke_size").replace(",", "."));
	
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				sdiff.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				sdiff.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));

			if (parser.getAttributeValue(null, "task_x") != null)
				sdiff.task_x = Float.parseFloat(parser.getAttributeValue(null, "task_x").replace(",", "."));

			if (parser.getAttributeValue(null, "task_y") != null)
				sdiff.task_y = Float.parseFloat(parser.getAttributeValue(null, "task_y").replace(",", "."));
			
        }
        else if (mType.equals("filipino"))
        {
        	FilipinoElement sdiff;
        	toRet = sdiff = new FilipinoElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));

			if (parser.getAttributeValue(null, "cell_border_width") != null)
				sdiff.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "header_cell_color") != null)
				sdiff.header_cell_color = new ElementColor(parser.getAttributeValue(null, "header_cell_color"));

			if (parser.getAttributeValue(null, "header_border_color") != null)
				sdiff.header_border_color = new ElementColor(parser.getAttributeValue(null, "header_border_color"));

			if (parser.getAttributeValue(null, "header_border_width") != null)
				sdiff.header_border_width = Float.parseFloat(parser.getAttributeValue(null, "header_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "outer_border_color") != null)
				sdiff.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));

			if (parser.getAttributeValue(null, "outer_border_width") != null)
				sdiff.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "inner_border_color") != null)
				sdiff.inner_border_color = new ElementColor(parser.getAttributeValue(null, "inner_border_color"));

			if (parser.getAttributeValue(null, "inner_border_width") != null)
				sdiff.inner_border_width = Float.parseFloat(parser.getAttributeValue(null, "inner_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "delimiter_border_color") != null)
				sdiff.delimiter_border_color = new ElementColor(parser.getAttributeValue(null, "delimiter_border_color"));

			if (parser.getAttributeValue(null, "delimiter_border_width") != null)
				sdiff.delimiter_border_width = Float.parseFloat(parser.getAttributeValue(null, "delimiter_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));

			if (parser.getAttributeValue(null, "header_text_color") != null)
				sdiff.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));

			if (parser.getAttributeValue(null, "select_color") != null)
				sdiff.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));

			if (parser.getAttributeValue(null, "mark_color") != null)
				sdiff.mark_color = new ElementColor(parser.getAttributeValue(null, "mark_color"));

			if (parser.getAttributeValue(null, "mark_line_color") != null)
				sdiff.mark_line_color = new ElementColor(parser.getAttributeValue(null, "mark_line_color"));

			if (parser.getAttributeValue(null, "select_num_color") != null)
				sdiff.select_num_color = new ElementColor(parser.getAttributeValue(null, "select_num_color"));

			if (parser.getAttributeValue(null, "select_num_text_color") != null)
				sdiff.select_num_text_color = new ElementColor(parser.getAttributeValue(null, "select_num_text_color"));

			if (parser.getAttributeValue(null, "path_num_color") != null)
				sdiff.path_num_color = new ElementColor(parser.getAttributeValue(null, "path_num_color"));

			if (parser.getAttributeValue(null, "select_num_size") != null)
				sdiff.select_num_size = Float.parseFloat(parser.getAttributeValue(null, "select_num_size").replace(",", "."));

        }
        else if (mType.equals("battleships"))
        {
        	BattleshipsElement sdiff;
        	toRet = sdiff = new BattleshipsElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));

			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));

			if (parser.getAttributeValue(null, "cell_border_width") != null)
				sdiff.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "header_cell_color") != null)
				sdiff.header_cell_color = new ElementColor(parser.getAttributeValue(null, "header_cell_color"));

			if (parser.getAttributeValue(null, "header_border_color") != null)
				sdiff.header_border_color = new ElementColor(parser.getAttributeValue(null, "header_border_color"));

			if (parser.getAttributeValue(null, "header_border_width") != null)
				sdiff.header_border_width = Float.parseFloat(parser.getAttributeValue(null, "header_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "outer_border_color") != null)
				sdiff.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));

			if (parser.getAttributeValue(null, "outer_border_width") != null)
				sdiff.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));

			if (parser.getAttributeValue(null, "task_ship_scale") != null)
				sdiff.task_ship_scale = Float.parseFloat(parser.getAttributeValue(null, "task_ship_scale").replace(",", "."));
			
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));

			if (parser.getAttributeValue(null, "header_text_color") != null)
				sdiff.header_text_color = new ElementColor(parser.getAttributeValue(null, "header_text_color"));

			if (parser.getAttributeValue(null, "ship_color") != null)
				sdiff.ship_color = new ElementColor(parser.getAttributeValue(null, "ship_color"));

			if (parser.getAttributeValue(null, "ship_marked_color") != null)
				sdiff.ship_marked_color = new ElementColor(parser.getAttributeValue(null, "ship_marked_color"));

			if (parser.getAttributeValue(null, "task_ship_color") != null)
				sdiff.task_ship_color = new ElementColor(parser.getAttributeValue(null, "task_ship_color"));

			if (parser.getAttributeValue(null, "error_color") != null)
				sdiff.error_color = new ElementColor(parser.getAttributeValue(null, "error_color"));

			if (parser.getAttributeValue(null, "ship_tex") != null)
				sdiff.ship_tex = parser.getAttributeValue(null, "ship_tex");

			if (parser.getAttributeValue(null, "ships_x") != null)
				sdiff.ships_x = Float.parseFloat(parser.getAttributeValue(null, "ships_x").replace(",", "."));
			
			if (parser.getAttributeValue(null, "ships_y") != null)
				sdiff.ships_y = Float.parseFloat(parser.getAttributeValue(null, "ships_y").replace(",", "."));
			
			if (parser.getAttributeValue(null, "ships_w") != null)
				sdiff.ships_w = Float.parseFloat(parser.getAttributeValue(null, "ships_w").replace(",", "."));
			
			if (parser.getAttributeValue(null, "ships_h") != null)
				sdiff.ships_h = Float.parseFloat(parser.getAttributeValue(null, "ships_h").replace(",", "."));

			if (parser.getAttributeValue(null, "task_ship_inline") != null)
				sdiff.task_ship_inline = Boolean.parseBoolean(parser.getAttributeValue(null, "task_ship_inline"));
        }
        else if (mType.equals("unequal"))
        {
        	UnequalElement sdiff;
        	toRet = sdiff = new UnequalElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				sdiff.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));

			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));

			if (parser.getAttributeValue(null, "select_color") != null)
				sdiff.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
			
			if (parser.getAttributeValue(null, "highlight_color") != null)
				sdiff.highlight_color = new ElementColor(parser.getAttributeValue(null, "highlight_color"));
			
			if (parser.getAttributeValue(null, "highlight_many_numbers_color") != null)
				sdiff.highlight_many_numbers_color = new ElementColor(parser.getAttributeValue(null, "highlight_many_numbers_color"));
			
			if (parser.getAttributeValue(null, "fixed_color") != null)
				sdiff.fixed_color = new ElementColor(parser.getAttributeValue(null, "fixed_color"));
			
			if (parser.getAttributeValue(null, "sub_task_color") != null)
				sdiff.sub_task_color = new ElementColor(parser.getAttributeValue(null, "sub_task_color"));

			if (parser.getAttributeValue(null, "sub_task_line_color") != null)
				sdiff.sub_task_line_color = new ElementColor(parser.getAttributeValue(null, "sub_task_line_color"));

			if (parser.getAttributeValue(null, "sub_task_lines_stroke_size") != null)
				sdiff.sub_task_lines_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "sub_task_lines_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "sub_task_lines_dashed") != null)
				sdiff.sub_task_lines_dashed = Boolean.parseBoolean(parser.getAttributeValue(null, "sub_task_lines_dashed"));
			
			if (parser.getAttributeValue(null, "grid_stroke_size") != null)
				sdiff.grid_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "grid_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				sdiff.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));
        }
        else if (mType.equals("nofour"))
        {
        	NoFourElement sdiff;
        	toRet = sdiff = new NoFourElement();
        	
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "cell_border_width") != null)
				sdiff.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "border_color") != null)
				sdiff.border_color = new ElementColor(parser.getAttributeValue(null, "border_color"));
			
			if (parser.getAttributeValue(null, "border_stroke_size") != null)
				sdiff.border_stroke_size = Float.parseFloat(parser.getAttributeValue(null, "border_stroke_size").replace(",", "."));
			
			if (parser.getAttributeValue(null, "mark_color") != null)
				sdiff.mark_color = new ElementColor(parser.getAttributeValue(null, "mark_color"));
			
			if (parser.getAttributeValue(null, "task_mark_color") != null)
				sdiff.task_mark_color = new ElementColor(parser.getAttributeValue(null, "task_mark_color"));
			
			if (parser.getAttributeValue(null, "error_color") != null)
				sdiff.error_color = new ElementColor(parser.getAttributeValue(null, "error_color"));
			
			if (parser.getAttributeValue(null, "tex") != null)
				sdiff.tex = parser.getAttributeValue(null, "tex");
        }
        else if (mType.equals("bridges"))
        {
        	BridgesElement sdiff;
        	toRet = sdiff = new BridgesElement();
        	
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "island_color") != null)
				sdiff.island_color = new ElementColor(parser.getAttributeValue(null, "island_color"));
			
			if (parser.getAttributeValue(null, "island_color_eq") != null)
				sdiff.island_color_eq = new ElementColor(parser.getAttributeValue(null, "island_color_eq"));
			
			if (parser.getAttributeValue(null, "island_color_more") != null)
				sdiff.island_color_more = new ElementColor(parser.getAttributeValue(null, "island_color_more"));
			
			if (parser.getAttributeValue(null, "island_border_width") != null)
				sdiff.island_border_width = Float.parseFloat(parser.getAttributeValue(null, "island_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "island_border_color") != null)
				sdiff.island_border_color = new ElementColor(parser.getAttributeValue(null, "island_border_color"));
			
			if (parser.getAttributeValue(null, "bridge_width") != null)
				sdiff.bridge_width = Float.parseFloat(parser.getAttributeValue(null, "bridge_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "bridge_color") != null)
				sdiff.bridge_color = new ElementColor(parser.getAttributeValue(null, "bridge_color"));

			if (parser.getAttributeValue(null, "select_color") != null)
				sdiff.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
        }
        else if (mType.equals("hitori"))
        {
        	HitoriElement sdiff;
        	toRet = sdiff = new HitoriElement();
        	
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "outer_border_color") != null)
				sdiff.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));
			
			if (parser.getAttributeValue(null, "cell_border_width") != null)
				sdiff.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "outer_border_width") != null)
				sdiff.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));
		
			if (parser.getAttributeValue(null, "select_color") != null)
				sdiff.select_color = new ElementColor(parser.getAttributeValue(null, "select_color"));
        }
        else if (mType.equals("fillapix"))
        {
        	FillAPixElement sdiff;
        	toRet = sdiff = new FillAPixElement();
        	
			if (parser.getAttributeValue(null, "text_color") != null)
				sdiff.text_color = new ElementColor(parser.getAttributeValue(null, "text_color"));
			
			if (parser.getAttributeValue(null, "cell_border_color") != null)
				sdiff.cell_border_color = new ElementColor(parser.getAttributeValue(null, "cell_border_color"));
			
			if (parser.getAttributeValue(null, "cell_color") != null)
				sdiff.cell_color = new ElementColor(parser.getAttributeValue(null, "cell_color"));
			
			if (parser.getAttributeValue(null, "outer_border_color") != null)
				sdiff.outer_border_color = new ElementColor(parser.getAttributeValue(null, "outer_border_color"));
			
			if (parser.getAttributeValue(null, "cell_border_width") != null)
				sdiff.cell_border_width = Float.parseFloat(parser.getAttributeValue(null, "cell_border_width").replace(",", "."));
			
			if (parser.getAttributeValue(null, "outer_border_width") != null)
				sdiff.outer_border_width = Float.parseFloat(parser.getAttributeValue(null, "outer_border_width").replace(",", "."));
		
			if (parser.getAttributeValue(null, "mark_color") != null)
				sdiff.mark_color = new ElementColor(parser.getAttributeValue(null, "mark_color"));
        }
		else
		{
			// Any type value not listed above, or one not in lower case, gets a plain
			// PageObjectElement with no type-specific attributes.
			toRet = new PageObjectElement();
		}

		// Maps the type value to the enum, ignoring case; a value matching none of the listed
		// names gives a null type.
		toRet.type = "scanword".equalsIgnoreCase(mType) ? 
										PageObjectType.Scanword : 
										"keywordscanword".equalsIgnoreCase(mType) ? 
												PageObjectType.KeywordScanword : "scancross".equalsIgnoreCase(mType) ? 
														PageObjectType.Scancross : "crossword".equalsIgnoreCase(mType) ? 
																PageObjectType.Crossword : "frenchcross".equalsIgnoreCase(mType) ? 
																		PageObjectType.FrenchCrossword : "fitword".equalsIgnoreCase(mType) ? 
																				PageObjectType.Fitword : "fillword".equalsIgnoreCase(mType) ? 
																						PageObjectType.Fillword : "letremove".equalsIgnoreCase(mType) ? 
																								PageObjectType.Letremove :  "wordsearch".equalsIgnoreCase(mType) ? 
																										PageObjectType.Wordsearch : "advertise".equalsIgnoreCase(mType) ? 
																												PageObjectType.Advertise : "american".equalsIgnoreCase(mType) ? 
																														PageObjectType.AmericanScanword : "antiscanword".equalsIgnoreCase(mType) ? 
																																PageObjectType.AntiScanword : "sudoku".equalsIgnoreCase(mType) ? 
																																		PageObjectType.Sudoku : "answer".equalsIgnoreCase(mType) ? 
																																				PageObjectType.Answer : "smsanswer".equalsIgnoreCase(mType) ? 
																																						PageObjectType.SmsAnswer : "checkbox".equalsIgnoreCase(mType) ? 
																																								PageObjectType.Checkbox  : "button".equalsIgnoreCase(mType) ? 
																																										PageObjectType.Button   : "ranktable".equalsIgnoreCase(mType) ? 
																																												PageObjectType.RankTable : "champregister".equalsIgnoreCase(mType) ? 
																																														PageObjectType.ChampRegister : "champstats".equalsIgnoreCase(mType) ? 
																																																PageObjectType.ChampStatistic : "champgames".equalsIgnoreCase(mType) ? 
																																																		PageObjectType.ChampGames : "puzzlewrapper".equalsIgnoreCase(mType) ? 
																																																				PageObjectType.PuzzleWrapper : "challengequeue".equalsIgnoreCase(mType) ? 
																																																						PageObjectType.ChallengeQueue : "challengegames".equalsIgnoreCase(mType) ? 
																																																								PageObjectType.ChallengeGames : "keyword".equalsIgnoreCase(mType) ? 
																																																										PageObjectType.Keyword : "dual".equalsIgnoreCase(mType) ? 
																																																												PageObjectType.Dual : "kakuro".equalsIgnoreCase(mType) ?
																																																														PageObjectType.Kakuro : "nanogram".equalsIgnoreCase(mType) ?
																																																																PageObjectType.Nonogram : "nonogram".equalsIgnoreCase(mType) ?
																																																																		PageObjectType.Nonogram : "puzzleword".equalsIgnoreCase(mType) ?
																																																																				PageObjectType.Puzzleword : "hexword".equalsIgnoreCase(mType) ?
																																																																						PageObjectType.Hexword : "spotdifferences".equalsIgnoreCase(mType) ?
																																																																								PageObjectType.SpotDifferences : "sudokuchain".equalsIgnoreCase(mType) ?
																																																																										PageObjectType.SudokuChain : "sudokublocks".equalsIgnoreCase(mType) ?
																																																																												PageObjectType.SudokuBlocks
																																																																					: "filipino".equalsIgnoreCase(mType) ?
																																																																									PageObjectType.Filipino
																																																																								: "battleships".equalsIgnoreCase(mType) ?
																																																																										PageObjectType.Battleships
																																																																									: "unequal".equalsIgnoreCase(mType) ?
																																																																											PageObjectType.Unequal
																																																																										: "nofour".equalsIgnoreCase(mType) ?
																																																																												PageObjectType.NoFour
																																																																										: "bridges".equalsIgnoreCase(mType) ?
																																																																												PageObjectType.Bridges
																																																																										: "hitori".equalsIgnoreCase(mType) ?
																																																																												PageObjectType.Hitori
																																																																										: "fillapix".equalsIgnoreCase(mType) ?
																																																																												PageObjectType.FillAPix
																																																																										: null; 
		
		// Four subtype values are recognized regardless of case; anything else, or no subtype,
		// gives null.
		toRet.sub_type = "anti_base".equalsIgnoreCase(mSubType) ? 
									PageObjectSubType.antiScanwordBase : 
									"sapper".equalsIgnoreCase(mSubType) ? 
										PageObjectSubType.sapper : 
										"colored".equalsIgnoreCase(mSubType) ? 
											PageObjectSubType.colored : 
											"anti_classic".equalsIgnoreCase(mSubType) ? 
												PageObjectSubType.antiScanwordClassicGrid : 
												null;
		
		// get_score overrides the per-type defaults set above: "1" makes the element count toward
		// the score, and any other value makes it not count.
		if (parser.getAttributeValue(null, "get_score") != null)
			toRet.isScoreCount = "1".equals(parser.getAttributeValue(null, "get_score"));
		
		// src is kept as written, unlike img, whose src is resolved against the magazine folder.
		toRet.src = parser.getAttributeValue(null, "src");
		
		// The shared position, size and visibility attributes are read last for every object type.
		readElementArrts(toRet, parser);
		
		// Moves to the next tag, skipping whitespace; text or a child element inside the object
		// makes this step or the check below throw.
		parser.nextTag();
		
		parser.require(XmlPullParser.END_TAG, null, "object");
		
		return toRet;
	}


	/**
	 * A fill element needs a color attribute besides the common ones, and must have no child
	 * elements.
	 */
	private static FillElement readFill(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		FillElement toRet = new FillElement();
		 	
	    parser.require(XmlPullParser.START_TAG, null, "fill");

        toRet.color = new ElementColor(parser.getAttributeValue(null, "color"));

        readElementArrts(toRet, parser);
        
		parser.nextTag();
		
		parser.require(XmlPullParser.END_TAG, null, "fill");
		 
        return toRet; 
	}
	
	private static ImageElement readImg(String id, XmlPullParser parser) throws IOException, XmlPullParserException
	{
		ImageElement toRet = new ImageElement();
		 	
    	parser.require(XmlPullParser.START_TAG, null, "img");

        // Image paths become absolute: DataPath, the magazine id, "/" and the src attribute.
        toRet.src = DBUtil.DataPath + id + "/" + parser.getAttributeValue(null, "src");
        
        readElementArrts(toRet, parser);

        parser.nextTag();
        
		parser.require(XmlPullParser.END_TAG, null, "img");
		 
        return toRet; 
	}

	/**
	 * Reads a text element's styling and its character content. size is required; align and style
	 * change only for the listed values, otherwise the defaults stay. The typeface attribute names
	 * a font file in the app assets, loaded through Game.Instance. readText consumes the content
	 * and moves to the end tag checked last.
	 */
	private static TextElement readTextElem(String id, XmlPullParser parser) throws IOException, XmlPullParserException
	{
		TextElement toRet = new TextElement();
		
		parser.require(XmlPullParser.START_TAG, null, "text");
            
        toRet.font = parser.getAttributeValue(null, "font");
        // The size may use a decimal comma: "12,5" gives 12.5.
        toRet.size = Float.parseFloat(parser.getAttributeValue(null, "size").replace(",", "."));
        toRet.color = new ElementColor(parser.getAttributeValue(null, "color"));
        toRet.font = parser.getAttributeValue(null, "font");
        
        if ("center".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
        	toRet.align = TextAlign.center;
        else if ("right".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
        	toRet.align = TextAlign.right;
        else if ("justify".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
        	toRet.align = TextAlign.justify;

        if ("bold".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
        	toRet.typeface = Typeface.BOLD;
        else if ("italic".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
        	toRet.typeface = Typeface.ITALIC;
        else if ("bold_italic".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
        	toRet.typeface = Typeface.BOLD_ITALIC;
        
        if (parser.getAttributeValue(null, "typeface") != null)
        	toRet.mTypefaceAsset = Typeface.createFromAsset(Game.Instance.getAssets(), 
        			parser.getAttributeValue(null, "typeface"));
        
        if (parser.getAttributeValue(null, "cols_count") != null)
        	toRet.cols_count = Integer.parseInt(parser.getAttributeValue(null, "cols_count"));
        
        if (parser.getAttributeValue(null, "cols_margin") != null)
        	toRet.cols_margin = Integer.parseInt(parser.getAttributeValue(null, "cols_margin"));

        // An hr_img that is blank after trimming is ignored; otherwise it is resolved against the
        // magazine folder.
        if (parser.getAttributeValue(null, "hr_img") != null && parser.getAttributeValue(null, "hr_img").trim().length() > 0)
        	toRet.hr_img = DataPath + id + "/" + parser.getAttributeValue(null, "hr_img");
        
        if (parser.getAttributeValue(null, "hr_margin") != null)
        	toRet.hr_margin = new ElementMargin(parser.getAttributeValue(null, "hr_margin"));
        
        if (parser.getAttributeValue(null, "hr_width") != null)
        	toRet.hr_width = Integer.parseInt(parser.getAttributeValue(null, "hr_width"));
        
        if (parser.getAttributeValue(null, "hr_height") != null)
        	toRet.hr_height = Integer.parseInt(parser.getAttributeValue(null, "hr_height"));
        
        readElementArrts(toRet, parser);
        
        // The common attributes must be read before readText, because readText moves the parser
        // off the start tag that holds them.
        toRet.text = readText(parser);
        
        parser.require(XmlPullParser.END_TAG, null, "text");

        return toRet;
	}

	/**
	 * Reads the attributes every page element shares. x, y, width and height are required
	 * integers: a missing one throws NumberFormatException, which ends loadMagazine's parse and
	 * reports the error. id, platform, visible and lang are optional.
	 */
	private static void readElementArrts(PageElement toRet, XmlPullParser parser) throws IOException, XmlPullParserException
	{
	       
        toRet.x = Integer.parseInt(parser.getAttributeValue(null, "x"));
        toRet.y = Integer.parseInt(parser.getAttributeValue(null, "y"));
        toRet.width = Integer.parseInt(parser.getAttributeValue(null, "width"));
        toRet.height = Integer.parseInt(parser.getAttributeValue(null, "height"));
        
        if (parser.getAttributeValue(null, "id") != null)
        	toRet.id = parser.getAttributeValue(null, "id");
        
        // platform decides in readPageElement whether the element is kept; only 0 and 1 pass
        // there.
        if (parser.getAttributeValue(null, "platform") != null)
        	toRet.platform = Integer.parseInt(parser.getAttributeValue(null, "platform"));
        
        if (parser.getAttributeValue(null, "visible") != null)
        	toRet.visible = Boolean.parseBoolean(parser.getAttributeValue(null, "visible"));
        
        if (parser.getAttributeValue(null, "lang") != null)
        	toRet.language = parser.getAttributeValue(null, "lang");
	}
	
    /**
     * Returns the element's text and leaves the parser on its end tag: content "Hi" gives "Hi". An
     * element with no text is already at its end tag after next, so "" is returned without moving
     * further.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        String result = "";
        
        if (parser.next() == XmlPullParser.TEXT) 
        {
            result = parser.getText();
            
            parser.nextTag();
        }
        
        return result;
    }
    
    /**
     * Consumes the current element and its whole subtree. It must start on a start tag, otherwise
     * IllegalStateException is thrown.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
    {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        
        // Depth counting: for <a><b/></a> the walk goes 1, 2 on <b>, 1 on </b>, 0 on </a>, leaving
        // the parser on the element's own end tag.
        int depth = 1;
        
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
            case XmlPullParser.END_TAG:
                depth--;
                break;
                
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
    
    /**
     * Estimates free memory in bytes as the heap limit minus the Java heap in use minus native
     * allocations. Example: limit 256 MB, total 100 MB, free 20 MB and native 30 MB give 256 - 80
     * - 30 = 146 MB.
     */
    public static double getAvailableMemory()
    {
    	double max = Runtime.getRuntime().totalMemory();
		double free = Runtime.getRuntime().freeMemory();

		double nativeSize = Debug.getNativeHeapAllocatedSize();
		
		double used = max - free;

		// The result can be negative when native allocations are large, and then the bitmap
		// readers keep downsampling until their estimate drops below it.
		double available = Runtime.getRuntime().maxMemory() - used - nativeSize;
    	
    	if (Game.isDebug)
    	{
    		Log.v(Game.TAG, "Available Memory: " + available / 1000000);
    	}
    	
    	return available;
    }
	/**
	 * Reads a grid text file of space-separated tokens into a [x][y] array of KakuroItems, width
	 * taken from the first line. "." is an empty cell, a number is a fixed value, and a token
	 * containing a backslash is a sum cell. An optional <name>.answer file with comma-separated
	 * tokens fills answer. Returns null for an empty file or an IOException, which is reported.
	 */
	static KakuroItem[][] readKakuro(String magazineID, String file_name, String name) 
	{
		try 
		{
			InputStream inputStream = null;
			
			// A name starting with "dynamic:" is read through PuzzleWrapper.readStreamFile instead
			// of the magazine folder; its text is turned back into a byte stream with the default
			// charset.
			if (name.startsWith("dynamic:"))
			{
				String text_data = PuzzleWrapper.readStreamFile(name);
				inputStream = new ByteArrayInputStream(text_data.getBytes(Charset.defaultCharset()));
			}
			else
			{				
				inputStream = new FileInputStream(DBUtil.DataPath + magazineID + "/" + name);
			}
			
		    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		    
		    String strLine;
		    ArrayList<String[]> source = new ArrayList<String[]>();
		    
		    while ((strLine = reader.readLine()) != null) 
		    {
		    	source.add(strLine.split(" "));
		    }
		    
		    reader.close();
		    
		    int sy = source.size();
		    
		    if (sy == 0)
		    	return null;
		    
		    // Every line must have as many tokens as the first: a longer line indexes past the
		    // array and throws, and a shorter one leaves null cells.
		    int sx = source.get(0).length;
		    
		    // Array.newInstance with {sx, sy} builds a KakuroItem[sx][sy], so the first index is
		    // the column.
		    KakuroItem[][] toRet = (KakuroItem[][]) Array.newInstance(KakuroItem.class, new int[]{sx, sy});

		    for (int y = 0; y < sy; y++)
		    {
		    	String[] line = source.get(y);
		    	
		    	for (int x = 0; x < line.length; x++)
		    	{
		    		KakuroItem item;
		    		toRet[x][y] = item = new KakuroItem();
		    		item.y = y;
		    		item.x = x;
		    		// Any token containing a backslash is a sum cell, whatever else it holds.
		    		item.isTask = line[x].contains("\\");
		    		
		    		// A fixed value is stored as its first character and also at position value-1
		    		// of chars, so "3" sets c and ic to '3' and chars[2] to '3'.
		    		if (!item.isTask && !line[x].equals("."))
		    		{
		    			item.c = line[x].charAt(0);
						item.chars[Integer.parseInt(line[x]) - 1] = item.c;
		    			item.ic = item.c; 
		    		}
		    		
		    		// Sum tokens are "column\row": "12\5" gives colSum 12 and rowSum 5, "\7" gives
		    		// only rowSum 7, "12\" gives only colSum 12, and a bare "\" carries no sums.
		    		if (item.isTask && !line[x].equals("\\"))
		    		{
		    			// The regex "\\\\" matches one literal backslash, the separator between
		    			// the two sums.
		    			String[] vals = line[x].split("\\\\");
		    			
		    			if (vals.length >= 1)
		    			{
		    				if (!vals[0].equals(""))
		    					item.colSum = Integer.parseInt(vals[0]);
		    				
		    				if (vals.length > 1)
		    				{
		    					if (!vals[1].equals(""))
			    					item.rowSum = Integer.parseInt(vals[1]);
		    				}
		    			}
		    		}
		    	}
		    }
		    
		    // The answer file is looked up in the magazine folder as name plus ".answer".
		    if ((new File(DBUtil.DataPath + magazineID + "/" + name + ".answer")).exists())
		    {
			    inputStream = new FileInputStream(DBUtil.DataPath + magazineID + "/" + name + ".answer");
			    reader = new BufferedReader(new InputStreamReader(inputStream));
			    
			    source.clear();
			    
			    while ((strLine = reader.readLine()) != null) 
			    {
			    	source.add(strLine.split(","));
			    }
			    
			    reader.close();
			    
			    // The answer file must cover the full grid, one row per line with a token per
			    // column; the first character of each token becomes the cell's answer.
			    for (int y = 0; y < toRet[0].length; y++)
			    {
			    	for (int x = 0; x < toRet.length; x++)
			    	{
			    		toRet[x][y].answer = source.get(y)[x].charAt(0); 
			    	}
			    }
		    }
		    
		    return toRet;
		    
		} 
		catch (IOException e) 
		{
			DBUtil.postError(e);
		}
		
		return null;
	}

	/**
	 * Reads a hexword file: an ignored first line, then width and height lines, then clue lines
	 * and grid rows of exactly width characters. Each clue marks its cell as a Task and spreads
	 * the word's letters over the neighbouring cells. Grid rows then mark non-'.' cells as fixed,
	 * shown with their letter. Returns null on an IOException, which is reported.
	 */
	public static HexwordItem[][] readHexword(String id, String name) 
	{
		try 
		{
			FileInputStream inputStream = new FileInputStream(DBUtil.DataPath + id + "/" + name);
		    
		    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		    
		    String strLine;
		    ArrayList<String[]> tasks = new ArrayList<String[]>();
		    ArrayList<char[]> result = new ArrayList<char[]>();
		    
		    // The first line is read and discarded; the next two must be the width and the height
		    // as plain integers.
		    reader.readLine();
		    
		    int sx = Integer.parseInt(reader.readLine());
		    int sy = Integer.parseInt(reader.readLine());
		    
		    // A line matching the clue pattern is a clue; any other line whose length equals the
		    // width is a grid row; everything else is ignored.
		    while ((strLine = reader.readLine()) != null) 
		    {
		    	//1-1-2-2-5-ДЖЕРИ-Это знаменитый мультик
		    	Matcher m = _hexwordPattern.matcher(strLine);
		    	if (m.matches())
		    	{
		    		tasks.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7)});
		    	}
		    	else 
		    		if (strLine.length() == sx)
		    		{
		    			result.add(strLine.toCharArray());
		    		}
		    }
		    
		    reader.close();

		    // Array.newInstance with {sx, sy} gives a [sx][sy] array indexed by column first.
		    HexwordItem[][] toRet = (HexwordItem[][]) Array.newInstance(HexwordItem.class, new int[]{sx, sy});
		    
		    for (int x = 0; x < sx; x++)
			{
		    	for (int y = 0; y < sy; y++)
				{
		    		toRet[x][y] = new HexwordItem();
		    		toRet[x][y].x = x;
		    		toRet[x][y].y = y;
				}
			}
		    
		    for (String[] task : tasks)
		    {
		    	int startX = Integer.parseInt(task[0]);
	    		int startY = Integer.parseInt(task[1]);
	    		int arrow = Integer.parseInt(task[2]);
	    		int x = Integer.parseInt(task[3]);
	    		int y = Integer.parseInt(task[4]);
	    		String value = task[5];
	    		String text = task[6];
	    		
	    		HexwordItem item = toRet[x][y];
	    		item.type = HexwordItemType.Task;
	    		item.task = text;
	    		item.arrow = arrow;
	    		item.starX = startX;
	    		item.startY = startY;
	    		item.childs = new ArrayList<HexwordItem>();
		    		
	    		// Letter i goes in direction (arrow + i) mod 6, with offsets 0 (x-1, y), 1 (x-1,
	    		// y-1), 2 (x, y-1), 3 (x+1, y), 4 (x, y+1) and 5 (x-1, y+1). With arrow 4, letters
	    		// 0 to 5 go to directions 4, 5, 0, 1, 2, 3.
	    		for (int i = 0; i < 6; i++)
	    		{
	    			int angle = arrow + i;
	    			
	    			// Wraps the direction past 5: arrow 4 with i = 3 gives 7, then 1.
	    			if (angle > 5)
	    				angle -= 6;
	    			
	    			// A neighbour outside the grid is skipped but its letter index is still used
	    			// up, so letter i always belongs to direction (arrow + i) mod 6; first is the
	    			// neighbour in the arrow's own direction.
	    			if (angle == 0 && x - 1 >= 0)
	    			{
	    				HexwordItem current = toRet[x - 1][y];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    			else if (angle == 1 && x - 1 >= 0 && y - 1 >= 0)
	    			{
	    				HexwordItem current = toRet[x - 1][y - 1];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    			else if (angle == 2 && y - 1 >= 0)
	    			{
	    				HexwordItem current = toRet[x][y - 1];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    			else if (angle == 3 && x + 1 < sx)
	    			{
	    				HexwordItem current = toRet[x + 1][y];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    			else if (angle == 4 && y + 1 < sy)
	    			{
	    				HexwordItem current = toRet[x][y + 1];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    			else if (angle == 5 && x - 1 >= 0 && y + 1 < sy)
	    			{
	    				HexwordItem current = toRet[x - 1][y + 1];
	    				current.taskChar = Character.toUpperCase(value.charAt(i));
	    				current.type = HexwordItemType.Value;
	    				item.childs.add(current);
	    				
	    				if (arrow == angle)
	    					item.first = current;
	    			}
	    		}
		    }
		    
		    // The grid rows must number at least the height, each as long as the width; a cell not
		    // '.' becomes fixed and shows its task letter.
		    for (int x = 0; x < sx; x++)
			{
		    	for (int y = 0; y < sy; y++)
				{
		    		if (result.get(y)[x] != '.')
		    		{
		    			toRet[x][y].c = toRet[x][y].taskChar;
		    			toRet[x][y].isFixed = true;
		    		}
				}
			}
		    
		    return toRet;
		} 
		catch (IOException e) 
		{
			DBUtil.postError(e);
		}
		
		return null;
	}

	/**
	 * Clue line format: five integer fields (start x, start y, arrow, cell x, cell y), a word of
	 * Cyrillic letters, then the clue text, all separated by hyphens; the letter range matches
	 * regardless of case.
	 */
	private static Pattern _hexwordPattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)-(\\d+)-(\\d+)-([А-яёЁ]+)-(.+)",
                Pattern.CASE_INSENSITIVE
                | Pattern.UNICODE_CASE);
	
	public static Bitmap readMemoryFriendlyBitmap(String pictureFile)
	{
		return readMemoryFriendlyBitmap(pictureFile, false);
	}
	
	public static Bitmap readMemoryFriendlyBitmap(String pictureFile, boolean cache)
	{
		return readMemoryFriendlyBitmap(pictureFile, cache, 0, 0); 
	}
	
	/**
	 * A zero requested width or height turns off the size-based downsampling; only the memory
	 * check then sets the scale.
	 */
	public static Bitmap readMemoryFriendlyBitmap(String pictureFile, boolean cache, int reqWidth, int reqHeight)
	{
		return readMemoryFriendlyBitmap(pictureFile, cache, reqWidth, reqHeight, null);
	}
	
	/**
	 * Shared bitmap cache keyed by file path, or by resource id as a decimal string for
	 * readMemoryFriendlyBitmapFromAssets; it is only touched while mSync is held.
	 */
	static HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
	
	/**
	 * Decodes an image file at a power-of-two sample size chosen from free memory and the
	 * requested size, optionally caching it. memoryState[0] becomes 1 when decoding returns null,
	 * and 2 when a retry after an OutOfMemoryError also runs out of memory. Returns the bitmap, or
	 * null when decoding failed.
	 */
	public static Bitmap readMemoryFriendlyBitmap(String pictureFile, boolean cache, int reqWidth, int reqHeight, int[] memoryState)
	{
		synchronized (mSync)
		{
			// A cached bitmap is returned only when it is still usable; a recycled one is dropped
			// and the file decoded again.
			if (cache && mBitmapCache.containsKey(pictureFile))
			{
				Bitmap result = mBitmapCache.get(pictureFile);
				
				if (result != null && !result.isRecycled())
				{
					return result;
				}
				else
					mBitmapCache.remove(pictureFile);
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inTargetDensity = 0;
			
			Bitmap b = BitmapFactory.decodeFile(pictureFile, opts);
			
			// The estimate reserves 12 bytes per pixel: a 2000 x 1500 image needs 36,000,000.
			int necessaryMemory = opts.outWidth * opts.outHeight * 12;
			double availableMemory = getAvailableMemory();
			
			int scale = 1;
			
			// Each step halves both sides, a quarter of the memory: with 20,000,000 available,
			// 36,000,000 drops to 9,000,000 after one step and the scale becomes 2.
			while (availableMemory < necessaryMemory)
			{
				necessaryMemory = necessaryMemory / 4;
				scale = scale * 2;
			}
	
			// Halves further while both scaled sides stay over twice the request: 2000 x 1500 at
			// scale 2 against 300 x 200 gives 1000 > 600 and 750 > 400, so scale 4; then 500 is
			// not over 600 and it stops.
			if (reqWidth > 0 && reqHeight > 0)
			{
				while ((opts.outWidth / scale) > reqWidth * 2 && (opts.outHeight / scale) > reqHeight * 2)
				{
					scale = scale * 2;
				}
			}
			
			
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;
			
			try
			{
				// The bounds-only decode above always yields null, so b holds a bitmap only after
				// this decode succeeds.
				b = BitmapFactory.decodeFile(pictureFile, opts);
				
				if (b == null && memoryState != null)
				{
					memoryState[0] = 1;
				}
			}
			catch (OutOfMemoryError e)
			{
				// After an OutOfMemoryError the method requests a collection, sleeps 3 s and
				// retries once; mSync stays held meanwhile, so other bitmap calls wait too.
				System.gc();
				
				try {
					Thread.sleep(3000);
					
					try
					{
						b = BitmapFactory.decodeFile(pictureFile, opts);
					}
					catch (OutOfMemoryError e2)
					{
						// A second OutOfMemoryError sets memoryState[0] to 2 and shows the
						// low-memory dialog on the UI thread; b then stays null.
						if (memoryState != null)
						{
							memoryState[0] = 2;
						}
						
						Game.Instance.runOnUiThread(new Runnable()
						{
							public void run()
							{
								Game.Instance.showOldDialog(101, 
										Game.r.getString(R.string.info),
										Game.r.getString(R.string.have_no_memory), null);
							}
						});
					}
					catch (Exception e3)
					{
						System.out.println();
					}
				} catch (InterruptedException e1) 
				{
					e.printStackTrace();
				}
				
			}
			catch (Exception e)
			{
				
			}
			
			// Whatever was decoded is cached at the scale chosen now, so later cached calls for
			// the same file get that bitmap whatever size they request.
			if (cache && b != null && !mBitmapCache.containsKey(pictureFile))
			{
				mBitmapCache.put(pictureFile, b);
			}
			
			return b;
		}
	}
	
	/**
	 * Recycles every cached bitmap before emptying the cache, so any bitmap obtained earlier with
	 * cache true must not be drawn afterwards.
	 */
	public static void clearBitmapCache()
	{
		synchronized (mSync)
		{
			for (Bitmap b : mBitmapCache.values())
			{
				b.recycle();
			}
			
			mBitmapCache.clear();
		}
	}
	
	/**
	 * Decodes a drawable resource by id, not an asset file, with the same memory-based
	 * downsampling but no requested size. The result is always cached under the id as a string.
	 * inScaled false keeps the image at its stored pixel size instead of scaling it for screen
	 * density.
	 */
	public static Bitmap readMemoryFriendlyBitmapFromAssets(int id)
	{
		synchronized (mSync)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			
			if (mBitmapCache.containsKey("" + id))
			{
				Bitmap result = mBitmapCache.get("" + id);
				
				if (result != null && !result.isRecycled())
				{
					return result;
				}
				else
					mBitmapCache.remove("" + id);
			}
			
			Bitmap b = BitmapFactory.decodeResource(Game.Instance.getResources(), id, opts);
			
			int necessaryMemory = opts.outWidth * opts.outHeight * 12;
			double availableMemory = getAvailableMemory();
			
			int scale = 1;
			
			while (availableMemory < necessaryMemory)
			{
				necessaryMemory = necessaryMemory / 4;
				scale = scale * 2;
			}
			
			opts.inSampleSize = scale;
			opts.inScaled = false;
			opts.inJustDecodeBounds = false;
			
			b = BitmapFactory.decodeResource(Game.Instance.getResources(), id, opts);
			
			if (b != null && !mBitmapCache.containsKey("" + id))
			{
				mBitmapCache.put("" + id, b);
			}

			return b;
		}
	}
	
	/**
	 * Routes a finished task's result: signed-in users in championship or challenge mode go to
	 * Championship or Challenge, others to doSendScoreResult. Without sign-in the pair is kept in
	 * toResendMag and toResendPo, afterSignAction is set to 3 and dialog 103 is shown.
	 */
	public static void postScoreResult(final Magazine mag, final PageObject po)
	{
		if (Game.Instance.isSignedIn())
		{
			if (Game.isChampionatMode())
			{
				Championship.taskDone(mag, po);
			}
			else if (Game.isChallengeMode())
			{
				Challenge.taskDone(mag, po);
			} 
			else
				doSendScoreResult(mag, po, true);
		}
		else
		{
			DBUtil.toResendMag = mag;
			DBUtil.toResendPo = po;
			Game.Instance.afterSignAction = 3;
			
			Game.Instance.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Game.Instance.showOldDialog(103, Game.r.getString(R.string.info), 
							Game.r.getString(R.string.not_signed), null);
				}
			});
		}
	}
	
	/**
	 * Sends a result on a background thread as an encrypted "hash,magazine id,task id or _,time in
	 * ms,leaderboard score". When nothing is sent or the reply is null or "", the ciphertext is
	 * queued in "sc_req" and an info dialog shown. "-1" is only logged. Otherwise the decrypted
	 * "stamp|score|leaderboard score" is stored, shown, and may update achievements.
	 */
	public static void doSendScoreResult(final Magazine mag, final PageObject po, final boolean signed)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				SharedPreferences pref = Game.pref;
				String hash = Game.getHash();
				
				// Without a player hash or a magazine id nothing is sent or queued.
				if (hash == null || mag.id == null)
				{
					return;
				}

				String encrypted;
				int lb = Game.mLeaderBoardRawScore;
				
				if (po != null)
				{
					// The millisecond time makes each ciphertext differ even when the same task is
					// reported again.
					encrypted = DBUtil.encrypt(hash + "," + mag.id + "," + po.Settings.id 
							+ "," + System.currentTimeMillis() + "," + lb);
				}
				else
				{
					encrypted = DBUtil.encrypt(hash + "," + mag.id
							+ "," + "_" +"," + System.currentTimeMillis() + "," 
							+ lb);
				}
				String result = null;
		
				// With signed false no request is made, result stays null, and the result always
				// goes to the queue below.
				if (signed)
					result = DBUtil.serverRequest(new String[]{"e", "d"}, 
							new String[]{"scr2", encrypted}, Game.Instance);
				
				if (result == null || "".equals(result))
				{
					// The extra encrypt call only tests that encryption works; its output is
					// discarded, and the queued value is the first ciphertext.
					if (DBUtil.encrypt(encrypted) != null)
					{
						SharedPreferences.Editor edit = pref.edit();
						String scRequests = pref.getString("sc_req", "");
						// Queued entries are joined with the character 65535 after each one, so
						// two failures leave "A" + (char)65535 + "B" + (char)65535 in "sc_req".
						scRequests += encrypted + (char)65535;
						
						edit.putString("sc_req", scRequests);
						edit.apply();
						
						if (po != null)
						{
							Game.Instance.runOnUiThread(new Runnable()
							{
								public void run()
								{
									Game.Instance.showOldDialog(101, 
											Game.r.getString(R.string.info), 
											Game.r.getString(R.string.cant_send_result), null);
								}
							});
						}
						else
						{
							Game.Instance.runOnUiThread(new Runnable()
							{
								public void run()
								{
									Game.Instance.showOldDialog(101, 
											Game.r.getString(R.string.info), 
											Game.r.getString(R.string.magazine_done));
								}
							});
						}
					}
					else
					{
						Log.d(Game.TAG, "Invalid Request encryption");
					}
				}
				else if ("-1".equals(result))
				{
					Log.d(Game.TAG, "Server can`t process request." + encrypted);
				}
				else
				{
					long stamp;
					final int raw_score;
					final int score;
					int raw_lb_score;
					
					String decrypted = decrypt(result);
					// The reply fields are separated by "|", which split treats as a regex, hence
					// the escape; a reply that fails to decrypt gives an empty array.
					String[] quick_details = decrypted != null ? decrypted.split("\\|") : new String[0];
					
					try
					{
						stamp = Long.parseLong(quick_details[0]);
						// Fewer than three fields or a non-numeric field throws here; the error is
						// logged and nothing is stored or shown.
						raw_score = score = Integer.parseInt(quick_details[1]);
						raw_lb_score = Integer.parseInt(quick_details[2]);
					}
					catch (RuntimeException e)
					{
						Log.e(Game.TAG, "Invalid score response", e);
						return;
					}

					// A task's score is stored as "<task id>_score", a whole magazine's as
					// "_score", in the magazine's own preferences.
					SharedPreferences.Editor edit = mag.pref.edit();
					
					if (po != null)
					{
						edit.putInt(po.Settings.id + "_score", score);
					}
					else
					{
						edit.putInt("_score", score);
					}
					
					edit.apply();

					if (po == null)
					{
						Game.Instance.runOnUiThread(new Runnable()
						{
							public void run()
							{
								Game.Instance.showOldDialog(101, 
										Game.r.getString(R.string.info), 
										String.format(Game.r.getString(R.string.magazine_done_score), 
										score));
							}
						});
					}
					
					// A stamp of 1 stops after storing the score; any other stamp also submits the
					// leaderboard score, shows a toast, reloads the page texture and handles
					// invites.
					if (stamp != 1)
					{
						Game.Instance.submitScore(raw_lb_score);

						Game.Instance.runOnUiThread(new Runnable()
						{
							public void run()
							{
								String s = Game.r.getString(R.string.received_score) + ": " + score;
								Toast.makeText(Game.Instance, s, Toast.LENGTH_SHORT).show();
							}
						});
						
						// Only a score of exactly 100 increments the stored counter; achievements
						// unlock when the counter reaches 1, 5 and 10.
						if (raw_score == 100)
						{
							int ncount = Game.getIntCrypt("num_f", 0);
							ncount++;
							
							if (ncount == 1)
								Game.unlockAchivement(Game.r.getString(R.string.achievement_gold_medal));
							
							if (ncount == 5)
								Game.unlockAchivement(Game.r.getString(R.string.achievement_5_gold_medals));
							
							if (ncount == 10)
								Game.unlockAchivement(Game.r.getString(R.string.achievement_10_gold_medals));
							
							Game.setIntCrypt("num_f", ncount);
						}

						if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null)
							Game.mMagazineUI.mPageView.reloadTexture();
						
						Game.Instance.handleInvites();
					}
				}
			}
		}, "Do Send Score Thread").start();
	}
	
	/**
	 * Re-posts the pending result only when both fields are set and the user is signed in; the
	 * fields are cleared either way, so a call while signed out drops the pending result.
	 */
	public static void resendScoreResult()
	{
		if (toResendMag != null && toResendPo != null && Game.Instance.isSignedIn())
			postScoreResult(toResendMag, toResendPo);
		
		toResendMag = null;
		toResendPo = null;
	}
	
	/**
	 * Like resendScoreResult, but calls doSendScoreResult with signed false, so the result goes
	 * straight to the "sc_req" queue and no request is sent.
	 */
	public static void resendNotSigned()
	{
		if (toResendMag != null && toResendPo != null && Game.Instance.isSignedIn())
			doSendScoreResult(toResendMag, toResendPo, false);
		
		toResendMag = null;
		toResendPo = null;
	}

	/**
	 * Returns the Base64 MD5 of the bytes of "complete" followed by the bytes of key, so "abc" is
	 * hashed as "completeabc". Any exception yields "".
	 */
	public static String getHash(String key) 
	{
		MessageDigest mda;
		
		try  
		{
			String sharedKey = Game.s_NoAvailableScans;
			mda = MessageDigest.getInstance("MD5");
			
			mda.reset();
			mda.update("complete".getBytes());
			
			byte[] digest = mda.digest(key.getBytes());
			
			return Base64.encode(digest);
		}
		catch (Exception e)
		{
			
		}
		
		return "";
	}

	/**
	 * Returns a 4-byte little-endian length followed by the gzip of the text's bytes. The length
	 * counts characters, not bytes: "hello" gives 05 00 00 00.
	 */
	public static byte[] compressZip(String text) throws IOException 
	{
		final byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length()).array();	
		
		final int BUFFER_SIZE = text.length();

		ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);

		GZIPOutputStream gos = new GZIPOutputStream(os);

		gos.write(text.getBytes());
		gos.close();
		os.close();
		byte [] zipped =  new byte[os.toByteArray().length + 4];

		System.arraycopy(length, 0, zipped, 0, 4);
		System.arraycopy(os.toByteArray(), 0, zipped, 4, os.toByteArray().length);
		
		return zipped;
	}

	/**
	 * Ignores the 4-byte length prefix, gunzips the rest, decodes it as UTF-8 and trims it. Arrays
	 * of 4 bytes or fewer give null; corrupt gzip data throws.
	 */
	public static String decompressZip(byte[] binstr) throws Exception 
	{
		String str = null;
		
		if (binstr.length > 4)
		{
			// The stream starts at offset 4, past the prefix written by compressZip.
			GZIPInputStream gs = new GZIPInputStream(new ByteArrayInputStream(binstr, 4, binstr.length - 4));
	
			ByteArrayOutputStream o = new ByteArrayOutputStream();
	
			int count = 0;
			
			while (count != -1) 
			{
				byte[] buff = new byte[2048];
				count = gs.read(buff);
				
				if (count != -1)
					o.write(buff, 0, count);
			}
	
			gs.close();
	
			o.close();
	
			str = new String(o.toByteArray(), "UTF-8");
	
			str = str.trim();
		}
		
		return str;
	}

	/**
	 * Deletes depth-first, children before the folder, because deleting a folder that still has
	 * entries fails. Exceptions are ignored, so a partial delete is not reported.
	 */
	public static void deleteRecursive(File fileOrDirectory) 
	{
	    try
	    {
	    	if (fileOrDirectory.isDirectory())
		    {
		    	File[] files = fileOrDirectory.listFiles();
		    	if (files != null)
		        for (File child : files)
		            deleteRecursive(child);
		    }
		    
		    fileOrDirectory.delete();
		}
		catch (Exception e) {}
	}

	/**
	 * Formats milliseconds as HH:MM:SS, with a leading day field once a full day is reached.
	 * 3,725,000 ms is 3725 s, giving "01:02:05"; 90,061,000 ms is 90061 s, giving "01:01:01:01".
	 */
	public static String getTimeString(long timeLeft) 
	{
		int totalSeconds = (int)(timeLeft / 1000);
		int hours = totalSeconds / 3600;
	    int minutes = (totalSeconds % 3600) / 60;
	    int seconds = totalSeconds % 60;
	    int days = hours / 24;
	    
	    String str;
	    // In the day form the hour field is taken modulo 24; without days the hours are shown as
	    // they are.
	    if (days > 0)
	    	str = String.format("%02d:%02d:%02d:%02d", days, hours % 24, minutes, seconds);
	    else 
	    	str = String.format("%02d:%02d:%02d", hours, minutes, seconds);
	    
	    return str;
	}

	/**
	 * Reads a long stored as an encrypted decimal string. It returns the default when pref is null
	 * or the key is absent; a value that fails to decrypt makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public static long getCodedLong(SharedPreferences pref, String key, long _default) 
	{
		if (pref != null && pref.contains(key))
			return Long.parseLong(decrypt(pref.getString(key, null)));
		else
			return _default;
	}

	/**
	 * Requests the info text (e=i) with version, language and an encrypted "hash,random number";
	 * the random part changes the ciphertext on each call. Returns the trimmed body, or "" on any
	 * failure.
	 */
	public static String getInfoString() 
	{
		String hash = Game.getHash();
		String encrypt = DBUtil.encrypt(hash + "," + Math.random());
		
		String result = DBUtil.serverRequest(new String[]{"e", "v", "l", "d"}, 
				new String[]{"i", "" + Game.mVersion, Game.lang, encrypt}, Game.Instance);
		
		try 
		{
			if (result != null && result.length() > 0)
			{
				result = result.trim();
				return result;
			}
		}
		catch (Exception e) {}
		
		return "";
	}

	/**
	 * Reports installation by whether the package manager finds the package; only
	 * NameNotFoundException counts as not installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) 
	{
		PackageManager pm = context.getPackageManager();
		try 
		{
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return false;
		}
	}
	
	/**
	 * Chooses the word for "days" by the number's last digit: 1 gives day1 unless the number is
	 * 11, 2 to 4 give day2 unless 12 to 14, and everything else gives day3. So 21 gives day1, 22
	 * day2, 25 day3, 11 day3.
	 */
	public static String getDayString(int num)
	{
		String day;
		
		String s = "" + num;
				
		// The test is on the decimal string, so 111 ends with "1" and, not being 11, gets day1.
		if (num != 11 && s.endsWith("1"))
			day = Game.r.getString(R.string.day1);
		else if (num != 12 && s.endsWith("2"))
			day = Game.r.getString(R.string.day2);
		else if (num != 13 && s.endsWith("3"))
			day = Game.r.getString(R.string.day2);
		else if (num != 14 && s.endsWith("4"))
			day = Game.r.getString(R.string.day2);
		else 
			day = Game.r.getString(R.string.day3);
		
		return day;
	}
	
	/**
	 * Decodes a raw resource through the engine's shared decode options, which are set to
	 * ARGB_8888 first; the stream is closed even when decoding throws. Returns null when the data
	 * cannot be decoded.
	 */
	public static Bitmap initResourceBitmap(int resource)
	{
		// The preferred config is set on the shared options object, so it stays in force for every
		// later decode that uses those options.
		AngleResourceTexture.sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		InputStream inputStream = AngleSurfaceView.mContext.getResources().openRawResource(resource);
		
		Bitmap bitmap = null;
		try 
		{
			bitmap = BitmapFactory.decodeStream(inputStream, null, AngleResourceTexture.sBitmapOptions);
		} finally 
		{
			try 
			{
				inputStream.close();
			} 
			catch (IOException e) 
			{

			}
		}

		return bitmap;
	}

	/**
	 * Folds letters so word comparisons treat them as equal: Russian Ё becomes Е and Й becomes И;
	 * Spanish and Portuguese remove the listed accents. Only capital letters are replaced, so
	 * words are expected in upper case; other languages are returned unchanged.
	 */
	public static String wordNormalize(String word)
	{
		if (Game.lang_ru)
		{
			return word.replace("Ё", "Е").replace("Й", "И");
		}
		else if (Game.lang_es)
		{
			return word
					.replace("Á", "A")
					.replace("É", "E")
					.replace("Í", "I")
					.replace("Ó", "O")
					.replace("Ö", "O")
					.replace("Ü", "U")
					.replace("Ú", "U");
		}
		else if (Game.lang_pt)
		{
			return word
					.replace("Á", "A")
					.replace("É", "E")
					.replace("Í", "I")
					.replace("Ó", "O")
					.replace("Ö", "O")
					.replace("Ü", "U")
					.replace("Ú", "U");
		}
		else 
		{
			return word;
		}
	}
	
    /**
     * Scans every installed application for the package name; it gives the same answer as
     * isPackageInstalled, by a full list instead of a single lookup.
     */
    public boolean isPackageExisted(String targetPackage, Context context)
    {
        PackageManager pm = context.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        boolean toRet = false;
        
        for (ApplicationInfo packageInfo : packages)
        {
            if (packageInfo.packageName.equals(targetPackage))
            {
            	toRet = true;
            	break;
            }
        }
        
        return toRet;
    }
	
	/**
	 * Opens the store page for the package through a market: URI, then records the package name in
	 * "lpack".
	 */
	public static void showMarketPackage(String fullName)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData((Uri.parse("market://details?id=" + fullName)));
		
		Game.Instance.startActivity(marketIntent);
		
		// The name is stored even if no activity handles the intent, since startActivity runs
		// first and only an exception would stop this step.
		SharedPreferences.Editor edit = Game.pref.edit();
		edit.putString("lpack", fullName);
		edit.apply();
	}

	/**
	 * Returns the app's external files folder, choosing the second storage volume when
	 * Settings.EXTERNAL_STORAGE is set and more than one volume is listed; otherwise the first.
	 */
	public static File appFolder(Context context)
	{
		// An entry of this array can be null when its volume is not mounted, and callers build
		// paths from the returned File directly.
		File[] paths = ContextCompat.getExternalFilesDirs(context, null);
		
		if (Settings.EXTERNAL_STORAGE && paths.length > 1)
			return paths[1];
		
		return paths[0];
	}
}
