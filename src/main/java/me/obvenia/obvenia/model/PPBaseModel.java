/*
 * Base model that gives subclasses JSON readers tolerant of null and missing input, plus a
 * Parcelable and Serializable implementation that carries no data. Subclasses can call
 * super.writeToParcel and super(in) at the start of their own parcel code without shifting their
 * fields.
 */
package me.obvenia.obvenia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPBaseModel implements Parcelable, Serializable{


	private static final long serialVersionUID = 1L;
    
    protected String getJsonValue(JSONObject jsonObj, String name) {
        if (null == jsonObj) return "";
        String tmp = jsonObj.optString(name, "");
        // optString yields the text "null" for a JSON null value, which is folded to "" here.
        if ("null".equalsIgnoreCase(tmp)) tmp = "";
        return tmp;
    }
    
    protected int getJsonInt(JSONObject jsonObj , String name)
    {
        if (null == jsonObj) return 0;
        // optInt falls back to 0 when the key is missing or its value can't be coerced to an int.
        return jsonObj.optInt(name,0);
    }

    protected  JSONArray getJsonArray(JSONObject jsonObj, String name) {
        // Returns a fresh empty array instead of null so callers can iterate without checks.
        if (null == jsonObj) return new JSONArray();
        JSONArray jsonArray = jsonObj.optJSONArray(name);
        if (null == jsonArray) return new JSONArray();
        return jsonArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public PPBaseModel() {
    }

    protected PPBaseModel(Parcel in) {
    }
}
