/*
 * Carries an exception raised in NavApp across the binder by writing it into the parcel as a
 * Serializable and reading it back through CREATOR; the client then gets the rebuilt exception
 * from getException.
 */
package com.obsatro.navui.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An exception raised in NavApp while serving a request, sent across the binder to the client.
 */
public class ApiException implements Parcelable {

    private final Exception mException;

    public ApiException(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole exception, with its message and cause chain, is serialized, so the receiving
        // side must be able to load its class.
        dest.writeSerializable(mException);
    }

    public static final Creator<ApiException> CREATOR = new Creator<ApiException>() {
        @Override
        public ApiException createFromParcel(Parcel source) {
            return new ApiException((Exception) source.readSerializable());
        }

        @Override
        public ApiException[] newArray(int size) {
            return new ApiException[size];
        }
    };
}
