/*
 * A species code and name together with the code and name of its parent item, read from either of
 * two JSON key sets. It converts back to JSON only under the "spcies_*" keys, and a whole list is
 * wrapped under "spcies_items". Equality and hash go by code, ordering goes by name, and the
 * object can pass through an Android Parcel.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import kr.co.pelsanex.utility.ParcelUtil;

import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Spcies extends NameObject implements Parcelable, Comparable {
    public String cd;
    public String nm;
    public String prdlstCd;
    public String prdlstNm;

    public Spcies() {
    }

    public Spcies(JSONObject jsonObject) {
        // spcies_cd 가 먼저 있으면 여기
        cd = (String) jsonObject.get("spcies_cd");
        nm = (String) jsonObject.get("spcies_nm");
        prdlstCd = (String) jsonObject.get("prdlst_cd");
        prdlstNm = (String) jsonObject.get("prdlst_nm");

        // spcies_cd 가 없으면 scode 쪽을 사용.
        if (StringUtil.isEmpty(cd)) {
            // The fallback replaces all four fields together, so any prdlst values read from the
            // first key set are discarded.
            cd = (String) jsonObject.get("scode");
            nm = (String) jsonObject.get("sclassname");
            prdlstCd = (String) jsonObject.get("mcode");
            prdlstNm = (String) jsonObject.get("mclassname");
        }
    }

    public static List<Spcies> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<Spcies> spciess = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Spcies item = new Spcies(jsonObject);

            spciess.add(item);
        }

        return spciess;
    }

    /**
     * Null fields are left out instead of being written as JSON null. When read back, the
     * constructor finds no spcies_cd and tries the scode keys.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        if (cd != null) jsonObject.put("spcies_cd", cd);
        if (nm != null) jsonObject.put("spcies_nm", nm);
        if (prdlstCd != null) jsonObject.put("prdlst_cd", prdlstCd);
        if (prdlstNm != null) jsonObject.put("prdlst_nm", prdlstNm);
        return jsonObject;
    }

    /**
     * Produces {"spcies_items": [...]} in list order. An empty list gives an empty array, and a
     * null list throws on iteration.
     */
    public static JSONObject toJsonObject(List<Spcies> items) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray =  new JSONArray();
        for (Spcies spcies : items) {
            jsonArray.add(spcies.getJsonObject());
        }
        jsonObject.put("spcies_items", jsonArray);
        return jsonObject;
    }

    /**
     * A name "A" with prdlstNm "B" gives "A(B)". A null prdlstNm gives "A()", while a null nm
     * prints as "null".
     */
    public String getSpciesNamePrdlstName() {
        return nm + "(" + (prdlstNm != null ? prdlstNm : "") + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Spcies) {
            Spcies spcies = (Spcies) obj;
            if (this.cd != null && this.cd.equals(spcies.cd)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    /**
     * Agrees with equals: equal non-null codes hash alike. Without a code it uses the identity
     * hash, matching the identity fallback in equals.
     */
    @Override
    public int hashCode() {
        return cd != null ? cd.hashCode() : super.hashCode();
    }

    @Override
    public String getCode() {
        return cd;
    }

    @Override
    public String getName() {
        return nm;
    }

    /**
     * Orders by name. It returns 0 when this name is null or the argument is not a Spcies, and a
     * null name on the other side throws NullPointerException.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof Spcies) {
            Spcies spcies = (Spcies) another;
            if (this.nm != null) {
                return this.nm.compareTo(spcies.nm);
            }
        }
        return 0;
    }

    public static final Parcelable.Creator<Spcies> CREATOR = new Parcelable.Creator<Spcies>() {
        @Override
        public Spcies createFromParcel(Parcel in) {
            Spcies spcies = new Spcies();

            // An int precedes each string, and the string is read only when that int is positive.
            // The four fields are read in the same order writeToParcel writes them through
            // ParcelUtil.writeObject.
            spcies.cd = in.readInt() > 0 ? in.readString(): null;
            spcies.nm = in.readInt() > 0 ?  in.readString(): null;
            spcies.prdlstCd = in.readInt() > 0 ? in.readString(): null;
            spcies.prdlstNm = in.readInt() > 0 ?  in.readString(): null;

            return spcies;
        }

        @Override
        public Spcies[] newArray(int size) {
            return new Spcies[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeObject(dest, cd);
        ParcelUtil.writeObject(dest, nm);
        ParcelUtil.writeObject(dest, prdlstCd);
        ParcelUtil.writeObject(dest, prdlstNm);

    }
}
