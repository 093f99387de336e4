// Stand-in for Google Play services' com.google.android.gms.appinvite.AppInviteInvitation: its
// IntentBuilder makes a plain Intent carrying the invitation texts and deep link.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation
{
    private AppInviteInvitation()
    {
    }

    public static final class IntentBuilder
    {
        private final Intent mIntent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title)
        {
            mIntent.putExtra("title", title);
        }

        /**
         * Any length of message is kept here, unlike Play services, whose builder throws for an
         * over-long message.
         */
        public IntentBuilder setMessage(CharSequence message)
        {
            mIntent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink)
        {
            mIntent.putExtra("deepLink", deepLink);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence callToActionText)
        {
            mIntent.putExtra("callToActionText", callToActionText);
            return this;
        }

        public Intent build()
        {
            return mIntent;
        }
    }
}
