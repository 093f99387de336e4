// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the push token of this
// install is a fixed local string.
package com.google.firebase.iid;

public final class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId()
    {
    }

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public String getToken()
    {
        return "local-push-token";
    }
}
