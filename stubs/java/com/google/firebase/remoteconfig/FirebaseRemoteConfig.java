// Stand-in for Firebase's com.google.firebase.remoteconfig.FirebaseRemoteConfig. There is no
// server to fetch from: a value is the one the host set, else the app's default, else false, 0
// or "" as with the real class.
// Host's hook: FirebaseRemoteConfig.getInstance().setValue(key, value) sets the value a key takes
// from now on (null clears it), as if fetched and activated.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseRemoteConfig
{
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final HashMap<String, String> mDefaults = new HashMap<String, String>();
    private final HashMap<String, String> mValues = new HashMap<String, String>();

    private FirebaseRemoteConfig()
    {
    }

    public static FirebaseRemoteConfig getInstance()
    {
        return INSTANCE;
    }

    /** Replaces the defaults; each value is kept as its string form. */
    public synchronized void setDefaults(Map<String, Object> defaults)
    {
        mDefaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet())
            mDefaults.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    /** The host's hook: the value key takes from now on; null goes back to the default. */
    public synchronized void setValue(String key, String value)
    {
        if (value == null) mValues.remove(key);
        else mValues.put(key, value);
    }

    public synchronized String getString(String key)
    {
        String value = mValues.get(key);
        if (value == null) value = mDefaults.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key)
    {
        String value = getString(key).toLowerCase(Locale.ROOT);
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("y") || value.equals("on");
    }

    public long getLong(String key)
    {
        try
        {
            return Long.parseLong(getString(key).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
