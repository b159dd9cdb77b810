/*
 * Models a company entry with an integer code and a name, built from JSON rows that use either the
 * cocode/coname keys or the cpr_cd/cpr_nm keys. Instances travel between Android components as
 * Parcelables and are written back to JSON under cocode/coname, so stored data parses through the
 * same constructor. Identity rests on a positive code, while sorting orders by name, and Market
 * relies on both when it groups and sorts its company lists.
 */
package kr.co.pelsanex.farmingwholesale.dataobject.v2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.utility.ParcelUtil;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Co extends NameObject implements Parcelable, Comparable {
    public int cocode;
    public String coname;

    public Co() {
        super();
    }

    public Co(int cocode) {
        this.cocode = cocode;
    }

    /**
     * Reads cocode and coname first, then lets cpr_cd and cpr_nm override them when present, so
     * one constructor accepts both key sets; a non-string name value makes the cast throw.
     */
    public Co(JSONObject jsonObject) {
        cocode = JSONUtil.getInt(jsonObject, "cocode");
        coname = (String) jsonObject.get("coname");

        if (jsonObject.containsKey("cpr_cd")) cocode = JSONUtil.getInt(jsonObject, "cpr_cd");
        if (jsonObject.containsKey("cpr_nm")) coname = (String) jsonObject.get("cpr_nm");
    }

    /**
     * Every element must be a JSON object; each becomes one Co in array order, with no filtering
     * or deduplication.
     */
    public static List<Co> parseJsonArray(JSONArray jsonArray) {
        int jsonSize = jsonArray.size();
        List<Co> coList = new ArrayList<>();

        for (int i = 0; i < jsonSize; i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Co co = new Co(jsonObject);
            coList.add(co);
        }

        return coList;
    }

    @Override
    public String getName() {
        return coname;
    }

    @Override
    public String getCode() {
        return Integer.toString(cocode);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Co) {
            Co tmpCo = (Co) o;
            // Only a positive code counts as identity, so two entries with code 0 fail this test
            // and fall through to NameObject's equals.
            if (cocode > 0 && cocode == tmpCo.cocode) return true;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal positive codes give equal hashes, matching the code test in equals.
        return cocode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cocode);
        ParcelUtil.writeObject(dest, coname);
    }

    public static final Parcelable.Creator<Co> CREATOR = new Parcelable.Creator<Co>() {
        public Co createFromParcel(Parcel in) {
            Co co = new Co();
            co.cocode = in.readInt();
            // Reads the flag int written ahead of the name, then the string only when the flag is
            // positive, so this order must match what ParcelUtil.writeObject writes in
            // writeToParcel.
            co.coname = in.readInt() > 0 ? in.readString() : null;

            return co;
        }

        public Co[] newArray(int size) {
            return new Co[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        int result = 0;
        if (another instanceof Co) {
            Co coAnother = (Co) another;
            // With an empty or null name on either side the result stays 0, so such items keep
            // their relative order in a stable sort.
            if (StringUtil.isNotEmpty(coname) && StringUtil.isNotEmpty(coAnother.coname)) result = coname.compareTo(coAnother.coname);
        }

        return result;
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // json-simple parses integral numbers as Long, so writing a long keeps the saved value the
        // same type as a parsed one; coname is left out when null.
        jsonObject.put("cocode", (long) cocode);
        if (coname != null) jsonObject.put("coname", coname);

        return jsonObject;
    }

    public static JSONObject toJsonObject(List<Co> coList) {
        // A null list yields null rather than an empty wrapper; the array goes under co_items, one
        // of the keys Market.getFavoriteMarketsCos looks for.
        if (coList == null) return null;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Co co : coList) jsonArray.add(co.getJsonObject());
        jsonObject.put("co_items", jsonArray);

        return jsonObject;
    }
}
