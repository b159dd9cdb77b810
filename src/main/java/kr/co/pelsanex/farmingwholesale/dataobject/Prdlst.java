/*
 * A code/name item read from JSON that also carries an "lcode"/"lclassname" pair, a species count,
 * a Spcies set and a spciessLoaded flag that starts false. Equality goes by code. One static
 * helper drops items whose code is not a number below 6000. Another builds a single shared
 * placeholder whose name comes from the app's string resources.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kr.co.pelsanex.farmingwholesale.R;

import net.velrotor.java.JSONUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Prdlst extends NameObject {
    public String cd;
    public String nm;
    public String lCode;
    public String lClassName;
    public int spciesCount;
    /**
     * LinkedHashSet keeps insertion order, and through Spcies.equals and hashCode it holds only
     * one species per non-null code.
     */
    public Set<Spcies> spciess = new LinkedHashSet<>();
    public boolean spciessLoaded = false;

    public Prdlst() {
    }

    public Prdlst(JSONObject jsonObject) {
        cd = (String) jsonObject.get("cd");
        nm = (String) jsonObject.get("nm");
        lCode = (String) jsonObject.get("lcode");
        lClassName = (String) jsonObject.get("lclassname");
        spciesCount = JSONUtil.getInt(jsonObject, "spcies_count");
    }

    public static List<Prdlst> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<Prdlst> prdlsts = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Prdlst item = new Prdlst(jsonObject);

            prdlsts.add(item);
        }

        return prdlsts;
    }

    /**
     * Equal when this code is non-null and equals the other's code. Otherwise only the same object
     * is equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Prdlst) {
            Prdlst prdlst = (Prdlst) obj;
            if (this.cd != null && this.cd.equals(prdlst.cd)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    @Override
    public String getCode() {
        return cd;
    }

    @Override
    public String getName() {
        return nm;
    }

    // localized 문자를 처리해야해서 이렇게 치환한다.
    public static Prdlst DUMMY_TITLE_PRDLST;
    /**
     * Created on the first call and cached in the static field, so later calls return the same
     * instance and ignore their context. Its code and other fields stay unset.
     */
    public static Prdlst getDummyTitlePrdlst(Context context) {
        if (DUMMY_TITLE_PRDLST != null) return DUMMY_TITLE_PRDLST;

        DUMMY_TITLE_PRDLST = new Prdlst();
        DUMMY_TITLE_PRDLST.nm = context.getString(R.string.main_prdlst_search_results);

        return DUMMY_TITLE_PRDLST;
    }

    public static void filterOnlyAgricultural(List<Prdlst> prdlsts) {
        // Walks from the end so that removing index i never shifts items still to be visited. For
        // example, codes "1001", "6000" and "abc" leave only "1001". A null code is also removed,
        // since parseInt throws on it.
        for (int i = prdlsts.size() - 1; i >= 0; --i) {
            Prdlst deletingItem = prdlsts.get(i);

            // 코드가 6000 미만인 것만 농산물로 남긴다. 숫자가 아닌 코드는 제거.
            boolean remove = false;
            try {
                int iCode = Integer.parseInt(deletingItem.cd);

                if (iCode < 6000) {
                    remove = false;
                } else {
                    remove = true;
                }
            } catch (Exception e) {
                remove = true;
            }

            if (remove) {
                prdlsts.remove(i);
            }
        }
    }
}
