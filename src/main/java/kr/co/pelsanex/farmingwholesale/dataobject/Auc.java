/*
 * Holds one auction record read from a JSON object. Numeric keys are read through JSONUtil and
 * text keys are cast straight to String. parseJsonArray turns a whole JSON array into a list in
 * the same order, and equality is decided by the long id.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.java.JSONUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Auc {
    public long id;
    public int aucngDe;
    public int pblmngWhsalMrktCd;
    public String pblmngWhsalMrktNm;
    public int cprCd;
    public String cprNm;
    public String prdlstCd;
    public String prdlstNm;
    public String spciesCd;
    public String spciesNm;
    public String gradCd;
    public String gradNm;
    public int stndrdCd;
    public String stndrd;
    public int delngbundleQy;
    public int delngQy;
    public int mummAmt;
    public int avrgAmt;
    public int mxmmAmt;
    public int mummAmtUnit;
    public int avrgAmtUnit;
    public int mxmmAmtUnit;
    public int aucCo;

    public Auc(JSONObject jsonObject) {
        id = JSONUtil.getLong(jsonObject, "id");
        aucngDe = JSONUtil.getInt(jsonObject, "aucng_de");
        pblmngWhsalMrktCd = JSONUtil.getInt(jsonObject, "pblmng_whsal_mrkt_cd");
        // Text fields are cast without a type check, so a non-string value under one of these keys
        // throws ClassCastException. A missing key gives null.
        pblmngWhsalMrktNm = (String) jsonObject.get("pblmng_whsal_mrkt_nm");
        cprCd = JSONUtil.getInt(jsonObject, "cpr_cd");
        cprNm = (String) jsonObject.get("cpr_nm");
        prdlstCd = (String) jsonObject.get("prdlst_cd");
        prdlstNm = (String) jsonObject.get("prdlst_nm");
        spciesCd = (String) jsonObject.get("spcies_cd");
        spciesNm = (String) jsonObject.get("spcies_nm");
        gradCd = (String) jsonObject.get("grad_cd");
        gradNm = (String) jsonObject.get("grad_nm");
        stndrdCd = JSONUtil.getInt(jsonObject, "stndrd_cd");
        stndrd = (String) jsonObject.get("stndrd");
        delngbundleQy = JSONUtil.getInt(jsonObject, "delngbundle_qy");
        delngQy = JSONUtil.getInt(jsonObject, "delng_qy");
        mummAmt = JSONUtil.getInt(jsonObject, "mumm_amt");
        avrgAmt = JSONUtil.getInt(jsonObject, "avrg_amt");
        mxmmAmt = JSONUtil.getInt(jsonObject, "mxmm_amt");
        mummAmtUnit = JSONUtil.getInt(jsonObject, "mumm_amt_unit");
        avrgAmtUnit = JSONUtil.getInt(jsonObject, "avrg_amt_unit");
        mxmmAmtUnit = JSONUtil.getInt(jsonObject, "mxmm_amt_unit");
        aucCo = JSONUtil.getInt(jsonObject, "auc_co");
    }

    /**
     * Each element must be a JSONObject or the cast throws. The result keeps the input order, and
     * an empty array gives an empty list.
     */
    public static List<Auc> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<Auc> aucs = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Auc item = new Auc(jsonObject);

            aucs.add(item);
        }

        return aucs;
    }

    /**
     * Two records with the same id are equal even if every other field differs. Otherwise this
     * falls back to Object identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Auc) {
            Auc auc = (Auc)obj;
            if (id == auc.id) return true;
        }
        return super.equals(obj);
    }
}
