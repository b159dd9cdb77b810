/*
 * Models a market with an integer code, a name, a selection flag and the list of Co entries that
 * belong to it. parseJsonArray turns flat rows, each naming one market and maybe one company, into
 * distinct markets that collect their companies, while merge attaches a separate company list by
 * code prefix. Favourite markets and companies are saved as JSON text in the farming_wholesale
 * SharedPreferences under fav_mrkts and fav_cprs and read back through the same parsers. Only
 * codes and names are stored there, so company lists and the selection flag are not kept.
 */
package kr.co.pelsanex.farmingwholesale.dataobject.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.pelsanex.farmingwholesale.dataobject.NameObject;
import kr.co.pelsanex.utility.ParcelUtil;

import net.velrotor.java.JSONUtil;
import net.velrotor.java.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Market extends NameObject implements Parcelable, Comparable {
    /**
     * Left sorted by name once parseJsonArray or merge finishes; exists searches it to find a
     * company.
     */
    public List<Co> coList = new ArrayList<>();
    public int marketcode;
    public String marketname;
    /**
     * Set outside this class; compareTo puts selected markets ahead of unselected ones, but
     * neither writeToParcel nor getJsonObject keeps it, so copies come back unselected.
     */
    public boolean selected;

    public Market() {
        super();
    }

    /**
     * The pblmng_whsal_mrkt_cd and pblmng_whsal_mrkt_nm keys, when present, override marketcode
     * and marketname, so rows with either key set parse here.
     */
    public Market(JSONObject jsonObject) {
        marketcode = JSONUtil.getInt(jsonObject, "marketcode");
        marketname = (String) jsonObject.get("marketname");

        if (jsonObject.containsKey("pblmng_whsal_mrkt_cd"))
            marketcode = JSONUtil.getInt(jsonObject, "pblmng_whsal_mrkt_cd");
        if (jsonObject.containsKey("pblmng_whsal_mrkt_nm"))
            marketname = (String) jsonObject.get("pblmng_whsal_mrkt_nm");
    }

    public static List<Market> parseJsonArray(JSONArray jsonArray) {
        int jsonSize = jsonArray.size();
        List<Market> marketList = new ArrayList<>();

        for (int i = 0; i < jsonSize; i++) {
            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
            Market market = new Market(jsonObject);
            // The same row is also read as a Co, which is kept only with a non-zero code and a
            // non-empty name, so a row carrying only market fields adds no company.
            Co co = new Co(jsonObject);
            co = co.cocode != 0
                    && StringUtil.isNotEmpty(co.coname) ?
                    co : null;
            // contains relies on equals, so rows sharing a positive market code collapse into the
            // first Market built for that code; e.g. rows (market 110, co 110001) and (market 110,
            // co 110002) give one market holding both companies. Rows whose code is not positive
            // fail the code test and are added as new markets unless NameObject's equals matches
            // them.
            if (marketList.contains(market)) {
                market = marketList.get(marketList.indexOf(market));
                if (co != null) market.coList.add(co);
            } else {
                if (co != null) market.coList.add(co);
                marketList.add(market);
            }
        }
        // Companies are sorted by name with Co.compareTo only after every row has been grouped.
        for (Market market : marketList) Collections.sort(market.coList);

        return marketList;
    }

    @Override
    public String getName() {
        return marketname;
    }

    @Override
    public String getCode() {
        return Integer.toString(marketcode);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Market) {
            Market tmpMarket = (Market) o;
            if (marketcode > 0 && marketcode == tmpMarket.marketcode) return true;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return marketcode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(marketcode);
        ParcelUtil.writeObject(dest, marketname);
        // The list is copied into a typed Co[] so writeParcelableArray receives Parcelables;
        // createFromParcel reads it back with Co's class loader.
        dest.writeParcelableArray(Arrays.copyOf(coList.toArray(), coList.size(), Co[].class), 0);
    }

    public static final Parcelable.Creator<Market> CREATOR = new Parcelable.Creator<Market>() {
        public Market createFromParcel(Parcel in) {
            Market market = new Market();
            market.marketcode = in.readInt();
            market.marketname = in.readInt() > 0 ? in.readString() : null;
            // A null array leaves coList as an empty list rather than null.
            Parcelable[] parcelables = in.readParcelableArray(Co.class.getClassLoader());
            if (parcelables != null)
                for (Co c : Arrays.copyOf(parcelables, parcelables.length, Co[].class))
                    market.coList.add(c);

            return market;
        }

        public Market[] newArray(int size) {
            return new Market[size];
        }
    };

    @Override
    public int compareTo(Object another) {
        int result = 0;
        if (another instanceof Market) {
            Market marketAnother = (Market) another;

            // Order: markets with code 0 come before all others, then selected before unselected,
            // then by name; an empty or null own name leaves the result at 0.
            if (marketcode == 0 && marketAnother.marketcode != 0) return -1;
            if (marketcode != 0 && marketAnother.marketcode == 0) return 1;

            if (selected && !marketAnother.selected) return -1;
            if (!selected && marketAnother.selected) return 1;

            if (StringUtil.isNotEmpty(marketname)) result = marketname.compareTo(marketAnother.marketname);
        }

        return result;
    }

    /**
     * Each company goes to the first market whose code string is a prefix of its own; e.g. market
     * 110 takes co 110001 because "110001" starts with "110". A company matching no market is
     * dropped, and one already in a list is added again since there is no duplicate check. A null
     * argument makes the call do nothing.
     */
    public static void merge(List<Market> markets, List<Co> cos) {
        if (markets != null && cos != null) {
            for (Co co : cos) {
                for (Market market : markets) {
                    if (co.getCode().startsWith(market.getCode())) {
                        market.coList.add(co);
                        break;
                    }
                }
            }
            // Every market's list is then re-sorted by name, including markets that received
            // nothing.
            for (Market market : markets) {
                List<Co> sortedList = new ArrayList<>(market.coList);
                Collections.sort(sortedList);
                market.coList.clear();
                market.coList.addAll(sortedList);
            }
        }
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("marketcode", (long) marketcode);
        if (marketname != null) jsonObject.put("marketname", marketname);

        return jsonObject;
    }

    public static JSONObject toJsonObject(List<Market> marketList) {
        if (marketList == null) return null;
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (Market market : marketList) jsonArray.add(market.getJsonObject());
        jsonObject.put("market_items", jsonArray);

        return jsonObject;
    }

    public static void removeFavoriteMarketsCos(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("fav_mrkts");
        editor.remove("fav_cprs");
        editor.apply();
    }

    public static void saveFavoriteMarketsCos(Context context, Collection<Market> markets,
                                              Collection<Co> cos) {
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An empty collection removes the key instead of storing an empty list, so
        // getFavoriteMarketsCos then leaves that entry out of its map; apply writes in the
        // background.
        if (markets.size() > 0)
            editor.putString("fav_mrkts", toJsonObject(new ArrayList<>(markets)).toJSONString());
        else editor.remove("fav_mrkts");
        if (cos.size() > 0)
            editor.putString("fav_cprs", Co.toJsonObject(new ArrayList<>(cos)).toJSONString());
        else editor.remove("fav_cprs");
        editor.apply();
    }

    /**
     * Returns a map holding market_items and co_items only for keys that have stored text. The
     * market entry accepts either market_items or mrkt_items and becomes an empty list when
     * neither is present, while the company entry accepts co_items or cpr_items and maps to null
     * in that case.
     */
    public static Map<String, List<?>> getFavoriteMarketsCos(Context context) {
        String jsonText;
        List<Market> favMarkets = null;
        List<Co> favCos = null;

        Map<String, List<?>> returnMap = new HashMap<>();
        SharedPreferences prefs = context.getSharedPreferences("farming_wholesale",
                Context.MODE_PRIVATE);

        jsonText = prefs.getString("fav_mrkts", null);
        if (StringUtil.isNotEmpty(jsonText)) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(jsonText);
            favMarkets = new ArrayList<>();
            if (jsonObject.containsKey("market_items"))
                favMarkets = parseJsonArray((JSONArray) jsonObject.get("market_items"));
            else if (jsonObject.containsKey("mrkt_items"))
                favMarkets = parseJsonArray((JSONArray) jsonObject.get("mrkt_items"));
            returnMap.put("market_items", favMarkets);
        }

        jsonText = prefs.getString("fav_cprs", null);
        if (StringUtil.isNotEmpty(jsonText)) {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(jsonText);
            if (jsonObject.containsKey("co_items"))
                favCos = Co.parseJsonArray((JSONArray) jsonObject.get("co_items"));
            else if (jsonObject.containsKey("cpr_items"))
                favCos = Co.parseJsonArray((JSONArray) jsonObject.get("cpr_items"));
            returnMap.put("co_items", favCos);
        }

        return returnMap;
    }

    /**
     * A Market is found through equals, so a matching positive code is enough, and a Co is found
     * in any market's company list through Co.equals. Any other type, or a null list, gives false.
     */
    public static boolean exists(List<Market> markets, Object object) {
        if (markets == null) return false;
        if (object instanceof Market) return markets.contains(object);
        if (object instanceof Co) {
            for (Market m : markets) {
                if (m.coList.contains(object)) return true;
            }
        }

        return false;
    }
}
