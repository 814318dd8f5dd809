/*
 * Wraps a JSONObject so that requests and replies can cross the binder: writeToParcel sends only
 * the object's text, and CREATOR parses that text into a new JSONObject on the other side.
 */
package com.obsatro.navui.api;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to NavApp or a reply from it: a JSON object, sent across the binder as its text.
 */
public class ApiMessage implements Parcelable {

    private final JSONObject mObject;

    public ApiMessage(JSONObject object) {
        mObject = object;
    }

    public JSONObject getObject() {
        return mObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text travels, so the receiver gets an equal but separate object.
        dest.writeString(mObject.toString());
    }

    public static final Creator<ApiMessage> CREATOR = new Creator<ApiMessage>() {
        @Override
        public ApiMessage createFromParcel(Parcel source) {
            // createFromParcel cannot throw the checked JSONException, so text that is not a JSON
            // object is turned into the unchecked BadParcelableException.
            try {
                return new ApiMessage(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public ApiMessage[] newArray(int size) {
            return new ApiMessage[size];
        }
    };
}
