/*
 * Models an entry with a string code, a name, and the name as returned by
 * UnicodeKorean.separatedKorean, which is computed when JSON is parsed and then carried through
 * parcels. The JSON constructor accepts sanjicode/sanji or code/name keys, and getJsonObject
 * writes the first pair, so favourites saved under fav_sanjis in the farming_wholesale
 * SharedPreferences parse back through the same path. Equality and hashing use only the name,
 * while ordering uses name and then code.
 */
package kr.co.pelsanex.farmingwholesale.dataobject.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.utility.ParcelUtil;
import kr.co.pelsanex.utility.UnicodeKorean;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Sanji extends NameObject implements Parcelable, Comparable {
    public String sanjicode;
    public String sanjiname;
    /**
     * Derived from sanjiname only in the JSON constructor and not updated when sanjiname changes
     * later; the other constructors leave it null.
     */
    public String separatedSanjiName;

    public Sanji() {
        super();
    }

    public Sanji(String sanjicode) {
        this.sanjicode = sanjicode;
    }

    /**
     * The code/name keys override sanjicode/sanji when present, with the numeric code turned into
     * its decimal string. Any exception, such as a non-string sanji value failing the cast, is
     * swallowed and leaves the fields assigned so far; separatedSanjiName is set last, so it stays
     * null whenever an earlier step throws.
     */
    public Sanji(JSONObject jsonObject) {
        try {
            sanjicode = (String) jsonObject.get("sanjicode");
            sanjiname = (String) jsonObject.get("sanji");

            if (jsonObject.containsKey("code"))
                sanjicode = Integer.toString(JSONUtil.getInt(jsonObject, "code"));
            if (jsonObject.containsKey("name")) sanjiname = (String) jsonObject.get("name");

            separatedSanjiName = UnicodeKorean.separatedKorean(sanjiname);
        } catch (Exception e) {
            // 아무것도 안함...
        }
    }

    public static List<Sanji> parseJsonArray(JSONArray jsonArray) {
        int jsonSize = jsonArray.size();
        List<Sanji> sanjiList = new ArrayList<>();

        for (int i = 0; i < jsonSize; i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            // Every element becomes an entry, even one whose constructor swallowed an exception
            // and left fields null.
            Sanji sanji = new Sanji(jsonObject);
            sanjiList.add(sanji);
        }

        return sanjiList;
    }

    @Override
    public String getName() {
        return sanjiname;
    }

    @Override
    public String getCode() {
        return sanjicode;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Sanji) {
            Sanji tmpSanji = (Sanji) o;
            // Two entries with the same name match whatever their codes, so a list's contains
            // cannot tell same-named entries with different codes apart, though compareTo orders
            // them by code.
            if (StringUtil.equals(sanjiname, tmpSanji.sanjiname, false)) return true;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, in line with the name-based test in equals.
        return sanjiname != null ? sanjiname.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeObject(dest, sanjicode);
        ParcelUtil.writeObject(dest, sanjiname);
        ParcelUtil.writeObject(dest, separatedSanjiName);
    }

    public static final Parcelable.Creator<Sanji> CREATOR = new Parcelable.Creator<Sanji>() {
        public Sanji createFromParcel(Parcel in) {
            Sanji sanji = new Sanji();
            // Each string is read as a flag int and then the string when the flag is positive, in
            // the same order writeToParcel writes them.
            sanji.sanjicode = in.readInt() > 0 ? in.readString() : null;
            sanji.sanjiname = in.readInt() > 0 ? in.readString() : null;
            sanji.separatedSanjiName = in.readInt() > 0 ? in.readString() : null;

            return sanji;
        }

        public Sanji[] newArray(int size) {
            return new Sanji[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        int result = 0;
        if (another instanceof Sanji) {
            Sanji sj = (Sanji) another;
            // Names are compared without regard to case before the code fallback below.
            if (StringUtil.isNotEmpty(sanjiname) && StringUtil.isNotEmpty(sj.sanjiname))
                result = sanjiname.compareToIgnoreCase(sj.sanjiname);
            // Names that compare equal, or are missing on either side, are ordered by code, so
            // distinct codes keep a deterministic order.
            if (result == 0 && StringUtil.isNotEmpty(sanjicode) && StringUtil.isNotEmpty(sj.sanjicode))
                result = sanjicode.compareToIgnoreCase(sj.sanjicode);
        }

        return result;
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // Unlike Co and Market, null values are written as JSON nulls rather than left out;
        // separatedSanjiName is not stored and is rebuilt from the name on parse.
        jsonObject.put("sanjicode", sanjicode);
        jsonObject.put("sanji", sanjiname);

        return jsonObject;
    }

    public static JSONObject toJsonObject(List<Sanji> sanjisList) {
        if (sanjisList == null) return null;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Sanji sanji : sanjisList) jsonArray.add(sanji.getJsonObject());
        jsonObject.put("sanji_items", jsonArray);

        return jsonObject;
    }

    public static void saveFavoriteSanjis(Context context, Collection<Sanji> sanjis) {
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty collection removes the key, so getFavoriteSanjis then returns null rather than
        // an empty list.
        if (sanjis.size() > 0)
            editor.putString("fav_sanjis", toJsonObject(new ArrayList<>(sanjis)).toJSONString());
        else editor.remove("fav_sanjis");
        editor.apply();
    }

    public static void removeFavoriteSanjis(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("fav_sanjis");
        editor.apply();
    }

    /**
     * Returns null when nothing is stored; otherwise it returns the list parsed from the
     * sanji_items array that saveFavoriteSanjis writes.
     */
    public static List<Sanji> getFavoriteSanjis(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);
        String jsonText = prefs.getString("fav_sanjis", null);
        if (StringUtil.isNotEmpty(jsonText)) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(jsonText);
            return parseJsonArray((JSONArray) jsonObject.get("sanji_items"));
        }
        return null;
    }
}
