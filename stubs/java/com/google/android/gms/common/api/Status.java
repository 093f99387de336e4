// Stand-in for Google Play services' com.google.android.gms.common.api.Status: a status code with
// an optional message. Codes of 0 and below mean success, as in the real class.
package com.google.android.gms.common.api;

public final class Status implements Result
{
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode)
    {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage)
    {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public String getStatusMessage()
    {
        return mStatusMessage;
    }

    public boolean isSuccess()
    {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}
