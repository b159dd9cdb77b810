/*
 * A code/name pair read from the "grad_cd" and "grad_nm" keys, usable wherever a NameObject is
 * expected. Equality, hash code and ordering all go by the code string. The object passes through
 * an Android Parcel: writeToParcel hands each string to ParcelUtil.writeObject, and CREATOR reads
 * the fields back in the same order.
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

public class Grad extends NameObject implements Parcelable, Comparable {
    public String cd;
    public String nm;

    public Grad() {
    }

    public Grad(String cd) {
        this.cd = cd;
    }

    public Grad(JSONObject jsonObject) {
        cd = (String) jsonObject.get("grad_cd");
        nm = (String) jsonObject.get("grad_nm");
    }

    public static List<Grad> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<Grad> grads = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Grad item = new Grad(jsonObject);

            grads.add(item);
        }

        return grads;
    }

    @Override
    public String getName() {
        return nm;
    }

    @Override
    public String getCode() {
        return cd;
    }

    /**
     * Equal when this code is non-empty and matches the other's code. Two Grads with null or empty
     * codes are equal only if they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Grad) {
            Grad grad = (Grad) obj;
            if (StringUtil.isNotEmpty(cd) && cd.equals(grad.cd)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    /**
     * Agrees with equals, since equal codes give equal hashes; a null code hashes to 0.
     */
    @Override
    public int hashCode() {
        return cd != null ? cd.hashCode() : 0;
    }

    /**
     * Orders by code string. If this code is empty or the argument is not a Grad, it returns 0 and
     * treats them as equal.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof Grad) {
            Grad grad = (Grad) another;
            if (StringUtil.isNotEmpty(cd)) {
                return cd.compareTo(grad.cd);
            }
        }
        return 0;
    }

    public static final Parcelable.Creator<Grad> CREATOR = new Parcelable.Creator<Grad>() {
        @Override
        public Grad createFromParcel(Parcel in) {
            Grad grad = new Grad();

            // An int precedes each string, and the string is read only when that int is positive.
            // This layout must match what ParcelUtil.writeObject writes, in the order cd then nm.
            grad.cd = in.readInt() > 0 ?  in.readString(): null;
            grad.nm = in.readInt() > 0 ?  in.readString(): null;

            return grad;
        }

        @Override
        public Grad[] newArray(int size) {
            return new Grad[size];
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
    }
}
