/*
 * Holds one price record parsed from JSON and keyed by the string "_id", with parseJsonArray
 * converting a whole array in order. Most numbers go through JSONUtil, but "kg" must arrive as a
 * string and is parsed here, and kgprice is narrowed from double to float. formattedBiddatetime
 * reparses the numeric bid timestamp with one shared formatter and prints it with another.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OkdabPrice {
    public String id;
    public int biddate;
    public long biddatetime;
    public int marketcode;
    public String marketname;
    public int cocode;
    public String coname;
    public int price;
    public int sanjicode;
    public String sanji;
    public int sumamt;
    public String unitname;
    public float kg;
    public float kgprice;
    public String lcode;
    public String lclassname;
    public String mcode;
    public String mclassname;
    public String scode;
    public String sclassname;

    public OkdabPrice(JSONObject jsonObject) {
        id = (String) jsonObject.get("_id");
        biddate = JSONUtil.getInt(jsonObject, "biddate");
        biddatetime = JSONUtil.getLong(jsonObject, "biddatetime");
        marketcode = JSONUtil.getInt(jsonObject, "marketcode");
        marketname = (String) jsonObject.get("marketname");
        cocode = JSONUtil.getInt(jsonObject, "cocode");
        coname = (String) jsonObject.get("coname");
        price = JSONUtil.getInt(jsonObject, "price");
        sanjicode = JSONUtil.getInt(jsonObject, "sanjicode");
        sanji = (String) jsonObject.get("sanji");
        sumamt = JSONUtil.getInt(jsonObject, "sumamt");
        unitname = (String) jsonObject.get("unitname");
        // A missing "kg" key throws NullPointerException from parseFloat, and a non-string value
        // throws ClassCastException.
        kg = Float.parseFloat((String) jsonObject.get("kg"));
        // Narrowing to float keeps only about seven significant digits.
        kgprice = JSONUtil.getDouble(jsonObject, "kgprice").floatValue();
        lcode = (String) jsonObject.get("lcode");
        lclassname = (String) jsonObject.get("lclassname");
        mcode = (String) jsonObject.get("mcode");
        mclassname = (String) jsonObject.get("mclassname");
        scode = (String) jsonObject.get("scode");
        sclassname = (String) jsonObject.get("sclassname");
    }

    public static List<OkdabPrice> parseJsonArray(JSONArray jsonArray) {
        int jsonArraySize = jsonArray.size();
        List<OkdabPrice> items = new ArrayList<>();

        for (int i = 0; i < jsonArraySize; ++i) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            OkdabPrice item = new OkdabPrice(jsonObject);

            items.add(item);
        }

        return items;
    }

    /**
     * Equal when StringUtil.equals finds both ids the same. Otherwise only the same object is
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OkdabPrice) {
            OkdabPrice okdabPrice = (OkdabPrice) obj;
            if (StringUtil.equals(id, okdabPrice.id)) {
                return true;
            }
        }
        return super.equals(obj);
    }

    /**
     * The input pattern reads 14 digits, from the year down to the second. The output pattern
     * separates the date parts with dots and the time parts with colons.
     */
    public static SimpleDateFormat sdp = new SimpleDateFormat("yyyyMMddHHmmss");
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    /**
     * The long is turned into its decimal digits before parsing. Digits that fail to parse are
     * logged with printStackTrace and give an empty string. The formatters are lenient by default,
     * so out-of-range fields roll over instead of failing.
     */
    public String formattedBiddatetime() {
        try {
            Date d = sdp.parse(Long.toString(biddatetime));
            return sdf.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return "";
    }
}
