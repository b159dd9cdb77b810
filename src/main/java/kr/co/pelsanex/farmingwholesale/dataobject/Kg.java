/*
 * Wraps a weight in kilograms, parsed from a numeric string, as a NameObject whose code and name
 * come from the same float. Labels drop the fraction for whole numbers and otherwise show at most
 * one decimal. Equality, hashing and ordering go by the float value, and the object travels
 * through a Parcel as two floats.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

public class Kg extends NameObject implements Parcelable, Comparable {
    /**
     * The pattern "#.#" keeps at most one decimal digit and shows no trailing zero, so 2.5 formats
     * as "2.5".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public float cd;
    public float nm;

    public Kg() {
    }

    /**
     * Text that is not a number throws NumberFormatException, and a null string throws
     * NullPointerException.
     */
    public Kg(String str) {
        this.cd = Float.parseFloat(str);
        this.nm = this.cd;
    }

    public static List<Kg> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<Kg> kgs = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            String str = (String) jsonArray.get(i);
            Kg item = new Kg(str);

            kgs.add(item);
        }

        return kgs;
    }

    /**
     * A whole weight prints without a decimal point, so 5.0 gives "5 kg". A fractional one such as
     * 2.5 goes through decimalFormat and gives "2.5 kg".
     */
    @Override
    public String getName() {
        if (0 == (nm % 1.0)) {
            return "" + Float.valueOf(cd).intValue() + " kg";
        } else {
            return decimalFormat.format(cd) + " kg";
        }
    }

    /**
     * Uses the same whole-number test as getName but without the unit, so 5.0 gives "5" and 2.5
     * gives "2.5".
     */
    @Override
    public String getCode() {
        if (0 == (nm % 1.0)) {
            return "" + Float.valueOf(cd).intValue();
        } else {
            return decimalFormat.format(cd);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Kg) {
            Kg kg = (Kg) obj;
            if (cd == kg.cd) {
                return true;
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Float.toString(cd).hashCode();
    }

    /**
     * Float.compareTo makes the ordering numeric, so 2.5 sorts before 10.0. A non-Kg argument
     * compares as equal.
     */
    @Override
    public int compareTo(Object another) {
        if (another instanceof Kg) {
            return Float.valueOf(cd).compareTo(Float.valueOf(((Kg) another).cd));
        }
        return 0;
    }

    public static final Parcelable.Creator<Kg> CREATOR = new Parcelable.Creator<Kg>() {
        @Override
        public Kg createFromParcel(Parcel in) {
            // Reads cd then nm, the same order writeToParcel writes them; changing one order
            // without the other swaps the fields.
            Kg kg = new Kg();

            kg.cd = in.readFloat();
            kg.nm = in.readFloat();

            return kg;
        }

        @Override
        public Kg[] newArray(int size) {
            return new Kg[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(cd);
        dest.writeFloat(nm);
    }
}
