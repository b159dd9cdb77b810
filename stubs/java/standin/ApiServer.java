/*
 * Stand-in for the app's backend API (not available here): a small HTTP server on 127.0.0.1 that
 * answers the app's endpoints (/versions, /ad.png and the /v3/ search, price, aggregate and
 * daily-average endpoints) from the data set in stubs/server (system property standin.dir).
 * Requests may be POST (application/x-www-form-urlencoded body) or GET (query string); answers are
 * UTF-8 JSON objects with "result": "succeed", or "failed" with error_code and a Korean message,
 * always with HTTP status 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import standin.AuctionData.Product;
import standin.AuctionData.Row;
import standin.AuctionData.Species;

public final class ApiServer {
    static final int ERROR_BAD_PARAMETER = 1003;
    static final int ERROR_UNKNOWN_PATH = 1004;
    static final int ERROR_INTERNAL = 1005;

    /** A bad request; answered as "result": "failed" with this code and message. */
    static final class Bad extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Bad(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final AuctionData data;
    private final List<String> speciesOrder;
    private final String settingsText;
    private final byte[] adPng;
    private final String baseUrl;

    private ApiServer(int port) throws IOException {
        Path dir = Paths.get(System.getProperty("standin.dir", "stubs/server"));
        data = AuctionData.load(dir.resolve("auctions.json"), LocalDate.now(AuctionData.SEOUL));
        speciesOrder = new ArrayList<>(data.species.keySet());
        adPng = Files.readAllBytes(dir.resolve("ad.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        settingsText = Files.readString(dir.resolve("settings.json"), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        if (!(JSONValue.parse(settingsText) instanceof JSONObject)) throw new IOException("settings.json is not a JSON object");
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1 on port (0 = any free port) and starts serving. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            if (path.equals("/ad.png")) {
                send(ex, "image/png", adPng);
                return;
            }
            Object answer;
            try {
                answer = route(path, params(ex));
            } catch (Bad b) {
                answer = failed(b.code, b.getMessage());
            } catch (RuntimeException e) {
                answer = failed(ERROR_INTERNAL, "서버 내부 오류입니다: " + e);
            }
            send(ex, "application/json; charset=utf-8", JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string and form body together; "key[]" values are joined with commas; empty values are dropped. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String key = URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8).trim();
            if (value.isEmpty()) continue;
            if (key.endsWith("[]")) {
                key = key.substring(0, key.length() - 2);
                if (p.containsKey(key)) value = p.get(key) + "," + value;
            }
            p.put(key, value);
        }
        return p;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "succeed");
        return m;
    }

    private static Map<String, Object> failed(int code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "failed");
        m.put("error_code", code);
        m.put("message", message);
        return m;
    }

    // ---- parameters ----

    private static Bad bad(String name, String value) {
        return new Bad(ERROR_BAD_PARAMETER, name + " 값이 올바르지 않습니다: " + value);
    }

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null) throw new Bad(ERROR_BAD_PARAMETER, name + " 값이 필요합니다.");
        return v;
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        if (v == null) return def;
        try {
            int i = Integer.parseInt(v);
            if (i < 0) throw bad(name, v);
            return i;
        } catch (NumberFormatException e) {
            throw bad(name, v);
        }
    }

    /** A yyyyMMdd date as an int, or null when absent. */
    private static Integer date(Map<String, String> p, String name, boolean required) {
        String v = required ? req(p, name) : p.get(name);
        if (v == null) return null;
        try {
            if (!v.matches("\\d{8}")) throw bad(name, v);
            LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE);
            return Integer.valueOf(v);
        } catch (DateTimeParseException e) {
            throw bad(name, v);
        }
    }

    /** Comma-joined values parsed by f, or null (no filter) when absent. */
    private static <T> Set<T> set(Map<String, String> p, String name, Function<String, T> f) {
        String v = p.get(name);
        if (v == null) return null;
        Set<T> s = new HashSet<>();
        for (String item : v.split(",")) {
            if (item.trim().isEmpty()) continue;
            try {
                s.add(f.apply(item.trim()));
            } catch (NumberFormatException e) {
                throw bad(name, v);
            }
        }
        return s;
    }

    /**
     * The rows matching scode, biddate, marketcodes, cocodes, sanjis (names) and kgs. A picked
     * market stands for all its companies and the picked companies are of other markets (as
     * MarketListActivity returns them), so marketcodes and cocodes together match either.
     */
    private List<Row> filter(Map<String, String> p, boolean scodeRequired) {
        String scode = scodeRequired ? req(p, "scode") : p.get("scode");
        Integer biddate = date(p, "biddate", false);
        Set<Integer> markets = set(p, "marketcodes", Integer::valueOf);
        Set<Integer> cos = set(p, "cocodes", Integer::valueOf);
        Set<String> sanjis = set(p, "sanjis", s -> s);
        Set<Double> kgs = set(p, "kgs", Double::valueOf);
        return data.rows.stream().filter(r -> (scode == null || r.species.cd.equals(scode))
                && (biddate == null || r.biddate == biddate)
                && ((markets == null && cos == null) || (markets != null && markets.contains(r.marketcode))
                        || (cos != null && cos.contains(r.cocode)))
                && (sanjis == null || sanjis.contains(r.sanji))
                && (kgs == null || kgs.contains(r.kg))).collect(Collectors.toList());
    }

    // ---- endpoints ----

    @SuppressWarnings("unchecked")
    private Map<String, Object> route(String path, Map<String, String> p) {
        switch (path) {
            case "/versions": {
                Map<String, Object> m = ok();
                m.putAll((JSONObject) JSONValue.parse(settingsText));
                return m;
            }
            case "/v3/search_mclass": return searchMclass(p);
            case "/v3/search_sclass": {
                Product product = data.products.get(req(p, "prdlst_cd"));
                List<Object> items = new ArrayList<>();
                if (product != null) for (String cd : product.speciesCodes) items.add(speciesJson(data.species.get(cd)));
                Map<String, Object> m = ok();
                m.put("spcies_items", items);
                return m;
            }
            case "/v3/top_hit_sclass": return topHit();
            case "/v3/mafra_price": return price(p);
            case "/v3/mafra_price_aggr": return aggr(p);
            case "/v3/mafra_price_daily_average_price": {
                String scode = req(p, "scode");
                int biddate = date(p, "biddate", true);
                return averages(rowsOf(scode, d -> d == biddate), null);
            }
            case "/v3/mafra_price_daily_average_price_prevday": {
                String scode = req(p, "scode");
                int biddate = date(p, "biddate", true);
                Set<Integer> markets = set(p, "marketcodes", Integer::valueOf);
                int prev = rowsOf(scode, d -> d < biddate).stream().mapToInt(r -> r.biddate).max().orElse(0);
                return averages(rowsOf(scode, d -> d == prev), markets);
            }
            case "/v3/mafra_price_daily_average_price_range": {
                String scode = req(p, "scode");
                Set<Integer> markets = set(p, "marketcodes", Integer::valueOf);
                int start = date(p, "biddate_start", true);
                int end = date(p, "biddate_end", true);
                return averages(rowsOf(scode, d -> d >= start && d <= end), markets);
            }
            default:
                throw new Bad(ERROR_UNKNOWN_PATH, "알 수 없는 경로입니다: " + path);
        }
    }

    private static Map<String, Object> productJson(Product pr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cd", pr.cd);
        m.put("nm", pr.nm);
        m.put("lcode", pr.lcode);
        m.put("lclassname", pr.lclassname);
        m.put("spcies_count", pr.speciesCodes.size());
        return m;
    }

    private static Map<String, Object> speciesJson(Species s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("spcies_cd", s.cd);
        m.put("spcies_nm", s.nm);
        m.put("prdlst_cd", s.product.cd);
        m.put("prdlst_nm", s.product.nm);
        return m;
    }

    private Map<String, Object> searchMclass(Map<String, String> p) {
        boolean all = "1".equals(p.get("is_all")) || "true".equalsIgnoreCase(p.get("is_all"));
        String keyword = p.get("keyword");
        if (!all && keyword == null) throw new Bad(ERROR_BAD_PARAMETER, "keyword 또는 is_all 값이 필요합니다.");
        Map<String, Object> m = ok();
        m.put("prdlst_items", data.products.values().stream().filter(pr -> all || pr.nm.contains(keyword))
                .map(ApiServer::productJson).collect(Collectors.toList()));
        m.put("spcies_items", all ? new ArrayList<>() : data.species.values().stream()
                .filter(s -> s.nm.contains(keyword)).map(ApiServer::speciesJson).collect(Collectors.toList()));
        return m;
    }

    private Map<String, Object> topHit() {
        Map<String, Long> counts = data.rows.stream().collect(Collectors.groupingBy(r -> r.species.cd, Collectors.counting()));
        Map<String, Object> m = ok();
        m.put("spcies_items", counts.keySet().stream()
                .sorted(Comparator.comparing((String cd) -> -counts.get(cd)).thenComparing(cd -> cd))
                .limit(20).map(cd -> speciesJson(data.species.get(cd))).collect(Collectors.toList()));
        return m;
    }

    private Map<String, Object> price(Map<String, String> p) {
        List<Row> rows = filter(p, true);
        String field = p.getOrDefault("sort_field", "biddatetime");
        Comparator<Row> order;
        switch (field) {
            case "biddatetime": order = Comparator.comparingLong(r -> r.biddatetime); break;
            case "kgprice": order = Comparator.comparingDouble(r -> r.kgprice); break;
            case "mumm_amt_unit": case "avrg_amt_unit": case "mxmm_amt_unit":
                order = Comparator.comparingInt(r -> r.price); break;
            default: throw bad("sort_field", field);
        }
        String type = p.getOrDefault("sort_type", "desc");
        if (type.equals("desc")) order = order.reversed();
        else if (!type.equals("asc")) throw bad("sort_type", type);
        // Ties: newest first, then by identifier, so pages never overlap.
        order = order.thenComparing(Comparator.comparingLong((Row r) -> r.biddatetime).reversed()).thenComparing(r -> r.identifier);
        int from = intParam(p, "from", 0);
        int size = intParam(p, "size", 50);
        rows.sort(order);
        Map<String, Object> m = ok();
        m.put("total", rows.size());
        m.put("price_items", rows.stream().skip(from).limit(size).map(Row::toJson).collect(Collectors.toList()));
        return m;
    }

    private Map<String, Object> aggr(Map<String, String> p) {
        String target = req(p, "target_field");
        if (!List.of("marketcode", "cocode", "sanjicode", "kg").contains(target)) throw bad("target_field", target);
        Map<Object, Object> distinct = new TreeMap<>();
        for (Row r : filter(p, false)) {
            switch (target) {
                case "marketcode": distinct.put(r.marketcode, pair("marketcode", r.marketcode, "marketname", r.marketname)); break;
                case "cocode": distinct.put(r.cocode, pair("cocode", r.cocode, "coname", r.coname)); break;
                case "sanjicode": distinct.put(r.sanjicode, pair("sanjicode", r.sanjicode, "sanji", r.sanji)); break;
                default: distinct.put(r.kg, AuctionData.kgText(r.kg)); break;
            }
        }
        Map<String, Object> m = ok();
        m.put("items", new ArrayList<>(distinct.values()));
        return m;
    }

    private static Map<String, Object> pair(String k1, Object v1, String k2, Object v2) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    private List<Row> rowsOf(String scode, java.util.function.IntPredicate day) {
        return data.rows.stream().filter(r -> r.species.cd.equals(scode) && day.test(r.biddate)).collect(Collectors.toList());
    }

    /**
     * daily_average_price_items: per day (ascending), one row per market (ascending code) plus
     * marketcode 0 (no market name; the app labels it) over all markets, limited to markets when
     * given.
     */
    private Map<String, Object> averages(List<Row> rows, Set<Integer> markets) {
        List<Object> items = new ArrayList<>();
        Map<Integer, List<Row>> byDay = rows.stream().collect(Collectors.groupingBy(r -> r.biddate, TreeMap::new, Collectors.toList()));
        for (List<Row> dayRows : byDay.values()) {
            Map<Integer, List<Row>> byMarket = new TreeMap<>();
            byMarket.put(0, dayRows);
            for (Row r : dayRows) byMarket.computeIfAbsent(r.marketcode, k -> new ArrayList<>()).add(r);
            for (Map.Entry<Integer, List<Row>> e : byMarket.entrySet()) {
                if (markets == null || markets.contains(e.getKey())) items.add(average(e.getKey(), e.getValue()));
            }
        }
        Map<String, Object> m = ok();
        m.put("daily_average_price_items", items);
        return m;
    }

    private Map<String, Object> average(int marketcode, List<Row> rows) {
        Row first = rows.get(0);
        double kgPriceSum = 0, moneySum = 0, kgSum = 0;
        for (Row r : rows) {
            kgPriceSum += r.kgprice;
            moneySum += (double) r.price * r.quantity;
            kgSum += r.kg * r.quantity;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", ((long) first.biddate * 1000 + speciesOrder.indexOf(first.species.cd)) * 1_000_000L + marketcode);
        m.put("biddate", first.biddate);
        m.put("scode", first.species.cd);
        m.put("sclassname", first.species.nm);
        m.put("marketcode", marketcode);
        m.put("marketname", marketcode == 0 ? "" : data.markets.get(marketcode));
        m.put("average_kg_price", round2(kgPriceSum / rows.size()));
        m.put("effective_average_kg_price", round2(moneySum / kgSum));
        m.put("total_kg", round2(kgSum));
        return m;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
