// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage, read from
// the extras of a delivered Intent as FCM lays them out: "from" is the sender,
// "gcm.notification.title" and "gcm.notification.body" make the notification (none when both are
// absent), and every other extra not starting with "google." or "gcm." is a data entry (its
// value as a string).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle)
    {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom()
    {
        return mBundle.getString("from");
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet())
        {
            if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.")) continue;
            data.put(key, String.valueOf(mBundle.get(key)));
        }
        return data;
    }

    public Notification getNotification()
    {
        String title = mBundle.getString("gcm.notification.title");
        String body = mBundle.getString("gcm.notification.body");
        if (title == null && body == null) return null;
        return new Notification(title, body);
    }

    public static final class Notification
    {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body)
        {
            mTitle = title;
            mBody = body;
        }

        public String getTitle()
        {
            return mTitle;
        }

        public String getBody()
        {
            return mBody;
        }
    }
}
