/*
 * Holds one per-kg average price entry read from JSON and orders entries by bid date, then by
 * market. A zero effective average is replaced by the plain average, so readers of
 * effectiveAverageKgPrice need no fallback of their own.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONObject;

public class AveragePrice implements Comparable {
    public long id;
    public int biddate;
    public String scode;
    public String sclassname;
    public int marketcode;
    public String marketname;
    public double averageKgPrice; // 1kg당 평균가
    public double effectiveAverageKgPrice;
    public double totalKg;

    public AveragePrice(JSONObject jsonObject) {
        id = JSONUtil.getLong(jsonObject, "id");
        biddate = JSONUtil.getInt(jsonObject, "biddate");
        scode = (String) jsonObject.get("scode");
        sclassname = (String) jsonObject.get("sclassname");
        marketcode = JSONUtil.getInt(jsonObject, "marketcode");
        marketname = (String) jsonObject.get("marketname");
        averageKgPrice = JSONUtil.getDouble(jsonObject, "average_kg_price");
        effectiveAverageKgPrice = JSONUtil.getDouble(jsonObject, "effective_average_kg_price");
        totalKg = JSONUtil.getDouble(jsonObject, "total_kg");

        // Only an exact 0 is replaced. For example, an average of 1200.0 with an effective value
        // of 0 leaves both at 1200.0.
        if (effectiveAverageKgPrice == 0) {
            effectiveAverageKgPrice = averageKgPrice;
        }
    }

    /**
     * Earlier biddate sorts first, so 100 against 101 gives -1. On equal dates it compares market
     * names when StringUtil finds both non-empty, and market codes otherwise. A non-AveragePrice
     * argument compares as equal.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof AveragePrice)) return 0;

        AveragePrice averagePrice = (AveragePrice)o;
        int diff = biddate - averagePrice.biddate;
        if (diff != 0) {
            return diff;
        } else {
            if (StringUtil.isNotEmpty(marketname) && StringUtil.isNotEmpty(averagePrice.marketname)) {
                return marketname.compareTo(averagePrice.marketname);
            } else {
                return marketcode - averagePrice.marketcode;
            }
        }
    }
}
