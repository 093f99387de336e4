/*
 * Keeps the current login session in static fields and saves it to the activity's private
 * SharedPreferences under the keys login, display_name, token, uid and userpic. login first reuses
 * a stored session of the requested type and reports SUCCESS to the listener. Otherwise it wipes
 * the stored session and hands off to a per-provider method. loginDone stores a finished session
 * and notifies the listener, and cleanLogin resets everything and sends onDisconnect.
 * Game.Instance must be set before any method that reads preferences or starts an intent is
 * called.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AuthUtil {

    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    public static final int LOGIN_NONE = 0;
    public static final int LOGIN_GOOGLE = 1;
    public static final int LOGIN_FB = 2;
    public static final int LOGIN_VK = 3;
    public static final int LOGIN_OK = 4;

    private static WebView vkwebview;

    private static boolean doFbLogin = false;

    private static final String VK_API_ID = "YOUR_VK_API_ID";
    /**
     * Holds one of the LOGIN_* constants, and LOGIN_NONE (0) means no session.
     */
    public static int mLoginType = 0;
    public static String mUserToken = null;
    public static String mUserId = null;
    public static String mUserName = null;
    public static String mUserPictureUrl = null;
    private static IAuthDone mAuthListener;

    public static String getUserName() {
        return mUserName;
    }

    public static String getUserToken() {
        return mUserToken;
    }

    public static String getUserId() {
        return mUserId;
    }

    /**
     * A session counts only when the type is non-zero and a display name exists, so a restored
     * type with no stored display_name reads as logged out.
     */
    public static boolean isLogged() {
        return mLoginType > 0 && mUserName != null;
    }

    public static void logout() {
        if (mLoginType == LOGIN_GOOGLE) {
            System.out.println();
        }
        // Clears the fields and the stored keys and sends onDisconnect to the listener.
        cleanLogin();
    }

    public static String getUserPictureUrl() {
        return mUserPictureUrl;
    }

    /**
     * Only one listener is kept, so this call replaces any earlier one.
     */
    public static void setLoginListener(IAuthDone loginDoneListerner) {
        mAuthListener = loginDoneListerner;
    }

    /**
     * Fields change only when the login key exists, and a missing string key comes back as null.
     */
    public static void restore_login() {
        SharedPreferences pref = Game.Instance.getPreferences(Context.MODE_PRIVATE);
        if (pref.contains("login")) {
            mLoginType = pref.getInt("login", LOGIN_NONE);
            mUserName = pref.getString("display_name", null);
            mUserToken = pref.getString("token", null);
            mUserId = pref.getString("uid", null);
            mUserPictureUrl = pref.getString("userpic", null);
        }
    }

    public static void login(int loginType, IAuthDone loginDoneListerner) {
        mAuthListener = loginDoneListerner;

        SharedPreferences pref = Game.Instance.getPreferences(Context.MODE_PRIVATE);
        if (pref.contains("login")) {
            int type = pref.getInt("login", LOGIN_NONE);
            // a stored login of the same type is reused, any other one is dropped
            if (type == loginType) {
                mLoginType = type;
                mUserName = pref.getString("display_name", null);
                mUserToken = pref.getString("token", null);
                mUserId = pref.getString("uid", null);
                mUserPictureUrl = pref.getString("userpic", null);
                fireDone(SUCCESS);
                return;
            }
            // The new listener was set at the top of login, so this call sends onDisconnect to the
            // listener that asked for the new login.
            cleanLogin();
        }

        // A type with no case here, such as LOGIN_NONE, starts no provider, and no result is
        // reported for it.
        switch (loginType) {
            case LOGIN_GOOGLE:
                googleLogin();
                break;
            case LOGIN_FB:
                fbLogin();
                break;
            case LOGIN_VK:
                vkLogin();
                break;
            case LOGIN_OK:
                okLogin();
                break;
        }
    }

    public static void activityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * With no listener set, the result is dropped.
     */
    private static void fireDone(int result) {
        if (mAuthListener != null)
            mAuthListener.onLoginDone(result);
    }

    private static void googleLogin() {
        System.out.println();
    }

    private static void vkLogin() {
    }

    /**
     * Calls the base handler, then passes the URL of each page that starts loading to parseUrl.
     */
    static class VkontakteWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            parseUrl(url);
        }
    }

    private static void okLogin() {
    }

    private static void vkLoginComplete(final String token, final String vkid) {
    }

    private static void parseUrl(String url) {
    }

    private static void fbLogin() {
    }

    /**
     * The fields are set first and the preferences saved before fireDone, so the listener sees a
     * fully stored session when onLoginDone runs.
     */
    private static void loginDone(int type, final String username, final String userId, final String token, final String pictureUrl) {
        mLoginType = type;
        mUserName = username;
        mUserToken = token;
        mUserId = userId;
        mUserPictureUrl = pictureUrl;

        DBUtil.downloadBitmap(mUserPictureUrl, "user/pic.jpg", Game.Instance);

        SharedPreferences.Editor preferences = Game.Instance.getPreferences(Context.MODE_PRIVATE).edit();
        preferences.putInt("login", mLoginType);
        preferences.putString("display_name", mUserName);
        preferences.putString("token", mUserToken);
        preferences.putString("uid", mUserId);
        preferences.putString("userpic", mUserPictureUrl);
        // commit writes synchronously, and its boolean result is ignored.
        preferences.commit();

        fireDone(SUCCESS);
    }

    /**
     * Also resets doFbLogin, then removes the same five keys that loginDone writes.
     */
    private static void cleanLogin() {
        doFbLogin = false;
        mLoginType = LOGIN_NONE;
        mUserName = null;
        mUserToken = null;
        mUserId = null;
        mUserPictureUrl = null;

        SharedPreferences.Editor preferences = Game.Instance.getPreferences(Context.MODE_PRIVATE).edit();
        preferences.remove("login");
        preferences.remove("display_name");
        preferences.remove("token");
        preferences.remove("uid");
        preferences.remove("userpic");
        preferences.commit();

        if (mAuthListener != null) mAuthListener.onDisconnect();
    }

    /**
     * getSimOperator returns the SIM provider's MCC+MNC code, or an empty string when it is
     * unavailable.
     */
    public static String getOpsos() {
        TelephonyManager manager = (TelephonyManager) Game.Instance.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getSimOperator();
        return carrierName;
    }

    // cached result: -1 unknown, 0 no telephony, 1 telephony present
    private static int hasTelephony = -1;

    /**
     * The first call asks TelephonyManager and caches 1 or 0. A phone type of PHONE_TYPE_NONE
     * gives false, and later calls skip the service.
     */
    public static boolean hasTelephony() {
        if (hasTelephony != -1) return hasTelephony == 1;
        hasTelephony = ((TelephonyManager) Game.Instance.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? 1 : 0;
        return hasTelephony == 1;
    }

    /**
     * ACTION_VIEW on an sms: URI opens a messaging app with the recipient and body filled in, and
     * the user still has to send the message.
     */
    public static void sendSMS(String to, String msg) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", to, null));
        sendIntent.putExtra("sms_body", msg);
        Game.Instance.startActivity(sendIntent);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number entered and places no call.
     */
    public static void dialPhone(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        Game.Instance.startActivity(intent);
    }

}
