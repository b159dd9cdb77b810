/*
 * Stand-in for the app's backend API (not available here): the auction data set behind ApiServer.
 * Loads the lookup tables and row templates from auctions.json and generates the auction rows
 * deterministically (no randomness) for the trading days counted back from today in Asia/Seoul.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

final class AuctionData {
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    /** One product (품목) with its species (품종) codes in file order. */
    static final class Product {
        String cd, nm, lcode, lclassname;
        final List<String> speciesCodes = new ArrayList<>();
    }

    static final class Species {
        String cd, nm;
        Product product;
    }

    /** One generated auction row, holding exactly what /v3/mafra_price answers. */
    static final class Row {
        String identifier, sanjicode, sanji, gradecode, grade, standardcode, standard, coname, marketname;
        int biddate, price, quantity, marketcode, cocode;
        long biddatetime;
        double kg, kgprice;
        Species species;

        Map<String, Object> toJson() {
            Product p = species.product;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("identifier", identifier);
            m.put("querydate", biddate);
            m.put("biddate", biddate);
            m.put("biddatetime", biddatetime);
            m.put("price", price);
            m.put("kg", kgText(kg));
            m.put("kgprice", kgprice);
            m.put("bundlequantity", 1);
            m.put("quantity", quantity);
            m.put("totalkg", kg * quantity);
            m.put("sanjicode", sanjicode);
            m.put("sanji", sanji);
            m.put("gradecode", gradecode);
            m.put("grade", grade);
            m.put("standardcode", standardcode);
            m.put("standard", standard);
            m.put("marketcode", marketcode);
            m.put("marketname", marketname);
            m.put("cocode", cocode);
            m.put("coname", coname);
            m.put("lcode", p.lcode);
            m.put("lclassname", p.lclassname);
            m.put("mcode", p.cd);
            m.put("mclassname", p.nm);
            m.put("scode", species.cd);
            m.put("sclassname", species.nm);
            return m;
        }
    }

    final Map<Integer, String> markets = new LinkedHashMap<>();
    final Map<Integer, String> companies = new LinkedHashMap<>();
    final Map<String, String> origins = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Species> species = new LinkedHashMap<>();
    final List<Row> rows = new ArrayList<>();

    /** Kg as the app prints it: 10.0 gives "10", 2.5 gives "2.5". */
    static String kgText(double kg) {
        return BigDecimal.valueOf(kg).stripTrailingZeros().toPlainString();
    }

    static int toInt(Object o) {
        return ((Number) o).intValue();
    }

    static AuctionData load(Path file, LocalDate today) throws IOException {
        JSONObject root = (JSONObject) JSONValue.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (root == null) throw new IOException("cannot parse " + file);
        AuctionData d = new AuctionData();
        Map<String, String> grades = new LinkedHashMap<>();
        Map<String, Object[]> standards = new LinkedHashMap<>();
        for (Object o : (JSONArray) root.get("markets")) d.markets.put(toInt(((JSONObject) o).get("code")), (String) ((JSONObject) o).get("name"));
        for (Object o : (JSONArray) root.get("companies")) d.companies.put(toInt(((JSONObject) o).get("code")), (String) ((JSONObject) o).get("name"));
        for (Object o : (JSONArray) root.get("origins")) d.origins.put((String) ((JSONObject) o).get("code"), (String) ((JSONObject) o).get("name"));
        for (Object o : (JSONArray) root.get("grades")) grades.put((String) ((JSONObject) o).get("code"), (String) ((JSONObject) o).get("name"));
        for (Object o : (JSONArray) root.get("standards")) {
            JSONObject s = (JSONObject) o;
            standards.put((String) s.get("code"), new Object[] {s.get("name"), ((Number) s.get("kg")).doubleValue()});
        }
        for (Object o : (JSONArray) root.get("products")) {
            JSONObject j = (JSONObject) o;
            Product p = new Product();
            p.cd = (String) j.get("cd");
            p.nm = (String) j.get("nm");
            p.lcode = (String) j.get("lcode");
            p.lclassname = (String) j.get("lclassname");
            for (Object so : (JSONArray) j.get("species")) {
                Species s = new Species();
                s.cd = (String) ((JSONArray) so).get(0);
                s.nm = (String) ((JSONArray) so).get(1);
                s.product = p;
                p.speciesCodes.add(s.cd);
                d.species.put(s.cd, s);
            }
            d.products.put(p.cd, p);
        }

        DateTimeFormatter ymd = DateTimeFormatter.BASIC_ISO_DATE;
        JSONArray daysBack = (JSONArray) root.get("days_back");
        JSONArray templates = (JSONArray) root.get("templates");
        // Oldest day first, so rows are stored in time order.
        for (int di = daysBack.size() - 1; di >= 0; di--) {
            int back = toInt(daysBack.get(di));
            int biddate = Integer.parseInt(today.minusDays(back).format(ymd));
            for (int t = 0; t < templates.size(); t++) {
                JSONArray tp = (JSONArray) templates.get(t);
                if (tp.size() > 7 && !((JSONArray) tp.get(7)).contains((long) back)) continue;
                Species s = d.species.get((String) tp.get(0));
                int cocode = toInt(tp.get(1));
                Object[] std = standards.get((String) tp.get(4));
                int n = toInt(tp.get(5));
                int base = toInt(tp.get(6));
                if (s == null || std == null || !d.companies.containsKey(cocode) || !d.markets.containsKey(cocode / 100)
                        || !d.origins.containsKey((String) tp.get(2)) || !grades.containsKey((String) tp.get(3))) {
                    throw new IOException("template " + t + " refers to an unknown code");
                }
                for (int k = 0; k < n; k++) {
                    Row r = new Row();
                    r.species = s;
                    r.biddate = biddate;
                    int minutes = 60 + (t * 37 + k * 11 + back * 3) % 300;
                    int seconds = (t * 7 + k * 17) % 60;
                    r.biddatetime = biddate * 1000000L + (minutes / 60) * 10000 + (minutes % 60) * 100 + seconds;
                    r.identifier = String.format("%d-%s-%02d-%d", biddate, s.cd, t, k);
                    // Within +-6% of the base, drifting up about 1% per day towards today.
                    double factor = 1 + ((back * 7 + t * 5 + k * 3) % 13 - 6) / 100.0 - back / 100.0;
                    r.price = (int) Math.round(base * factor / 100.0) * 100;
                    r.kg = (Double) std[1];
                    r.kgprice = Math.round(r.price / r.kg * 10) / 10.0;
                    r.quantity = 5 + (back * 11 + t * 7 + k * 13) % 40;
                    r.cocode = cocode;
                    r.coname = d.companies.get(cocode);
                    r.marketcode = cocode / 100;
                    r.marketname = d.markets.get(r.marketcode);
                    r.sanjicode = (String) tp.get(2);
                    r.sanji = d.origins.get(r.sanjicode);
                    r.gradecode = (String) tp.get(3);
                    r.grade = grades.get(r.gradecode);
                    r.standardcode = (String) tp.get(4);
                    r.standard = (String) std[0];
                    d.rows.add(r);
                }
            }
        }
        return d;
    }
}
