// Stand-in for the app's Cloud Endpoints API (countriesbeenapi v1.2) and its static file host for state data and flags.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * GET /_ah/api/countriesbeenapi/v1.2/&lt;method&gt;?params answers from data/places.json and data/subunits.json;
 * GET /files/&lt;path&gt; serves the files under files/. Usage: java stubs/server/ApiServer.java &lt;port&gt; &lt;dir&gt;
 */
public class ApiServer {
    static final String API = "/_ah/api/countriesbeenapi/v1.2/";
    static final int MAX_PLACES = 100, MAX_LIST = 20;
    // cell size at level 0 in degrees, halved per level (LocationQueryGrid: 8 x 4 cells at level 0)
    static final double LEVEL0_CELL = 45.0;

    final File files;
    final Map<Long, Map<String, Object>> places = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> subUnits = new LinkedHashMap<>();
    final Map<String, int[]> activity = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("ApiServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts on 127.0.0.1:port (0 = any free port, see getAddress().getPort()); dir holds data/ and files/. */
    public static HttpServer start(int port, File dir) throws IOException {
        ApiServer api = new ApiServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, api::api);
        server.createContext("/files/", api::file);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    ApiServer(File dir) throws IOException {
        files = new File(dir, "files").getCanonicalFile();
        for (Object o : (List<Object>) read(new File(dir, "data/places.json"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            places.put(num(p, "id"), p);
        }
        for (Object o : (List<Object>) read(new File(dir, "data/subunits.json"))) {
            Map<String, Object> s = (Map<String, Object>) o;
            subUnits.put(num(s, "countryIdx") + "/" + num(s, "subUnitIdx"), s);
        }
    }

    void api(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestURI().getPath().substring(API.length());
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            host = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/files/";
            String body;
            synchronized (this) {
                body = answer(method, q, host);
            }
            if (body == null) {
                send(ex, 404, "application/json", error(404, "Not found"));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", error(400, String.valueOf(e.getMessage())));
        }
    }

    /** The JSON answer, or null for an unknown method or id. */
    String answer(String method, Map<String, List<String>> q, String host) {
        switch (method) {
            case "getPlacesFromLocation_v2": {
                long level = lng(q, "level");
                if (level < 0 || level > 20) throw new IllegalArgumentException("bad level " + level);
                double size = LEVEL0_CELL / (1 << level);
                long cell = cell(dbl(q, "latitude"), dbl(q, "longitude"), size);
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> p : places.values()) {
                    if (cell(real(p, "lat"), real(p, "lon"), size) == cell) found.add(p);
                }
                return placeList(found, MAX_PLACES);
            }
            case "getPopularPlacesPerSubUnit":
                return placeList(filter(lng(q, "countryIdx"), lng(q, "subUnitIdx"), null, null), MAX_LIST);
            case "getPlacesFromName":
                return placeList(filter(opt(q, "countryIdx", -1), opt(q, "subUnitIdx", -1), str(q, "name"), str(q, "kind")), MAX_LIST);
            case "getPlacesByIds": {
                List<Map<String, Object>> found = new ArrayList<>();
                for (String id : q.getOrDefault("placeIds", List.of())) {
                    if (places.containsKey(Long.parseLong(id))) found.add(places.get(Long.parseLong(id)));
                }
                return "{\"places\": [" + join(found, this::placeJson) + "]}";
            }
            case "getPlacesUpdate": {
                StringBuilder sb = new StringBuilder();
                for (String id : q.getOrDefault("countriesBeenIds", List.of())) {
                    Map<String, Object> p = places.get(Long.parseLong(id));
                    if (p != null) sb.append(sb.length() > 0 ? ", " : "").append("{\"placeID\": \"").append(id)
                        .append("\", \"popularity\": \"").append(popularity(p)).append("\"}");
                }
                return "{\"updatedPlaces\": [" + sb + "]}";
            }
            case "getPlaceDataById": {
                Map<String, Object> p = places.get(lng(q, "placeID"));
                if (p == null) return null;
                return "{\"placeID\": \"" + num(p, "id") + "\", \"name\": " + quote((String) p.get("name"))
                    + ", \"countryIdx\": \"" + num(p, "countryIdx") + "\", \"subUnitIdx\": \"" + num(p, "subUnitIdx")
                    + "\", \"imageURL\": \"\", \"iconURL\": " + quote(flag(host, num(p, "countryIdx"), num(p, "subUnitIdx")))
                    + ", \"wikipediaURL\": \"\", \"wikivoyageURL\": \"\", \"timeZone\": " + quote((String) p.get("timeZone"))
                    + weather(p) + "}";
            }
            case "getSubUnitData": {
                long c = lng(q, "countryIdx"), s = lng(q, "subUnitIdx");
                Map<String, Object> su = subUnits.get(c + "/" + s);
                if (su == null) return null;
                Map<String, Object> cap = places.get(num(su, "capitalID"));
                return "{\"capital\": " + quote(cap == null ? "" : (String) cap.get("name"))
                    + ", \"capitalID\": \"" + (cap == null ? -1 : num(cap, "id")) + "\", \"capitalTimeZone\": "
                    + quote(cap == null ? "" : (String) cap.get("timeZone")) + ", \"subUnitImageURL\": \"\", \"subUnitFlagURL\": "
                    + quote(flag(host, c, s)) + ", \"wikipediaURL\": \"\", \"wikivoyageURL\": \"\"" + weather(cap) + "}";
            }
            case "setPlaceActivity":
                return count(places.containsKey(lng(q, "placeId")) ? "place/" + lng(q, "placeId") : null, q);
            case "setSubUnitActivity": {
                String key = lng(q, "countryIdx") + "/" + lng(q, "subUnitIdx");
                return count(subUnits.containsKey(key) ? "subunit/" + key : null, q);
            }
            case "addSuggestion": {
                String message = str(q, "message");
                boolean added = message != null && !message.trim().isEmpty();
                if (added) System.out.println("suggestion from " + str(q, "uid") + " (" + str(q, "type") + "): " + message);
                return "{\"added\": " + added + "}";
            }
            default:
                return null;
        }
    }

    /** Cell of (lat, lon) for this cell size, as LocationQueryGrid: lon wrapped into [-180,180), lat clamped into [-90,90). */
    static long cell(double lat, double lon, double size) {
        lon -= 360 * Math.floor((lon + 180) / 360);
        lat = Math.max(-90, Math.min(lat, 89.999));
        return (long) Math.floor((lat + 90) / size) * 100000 + (long) Math.floor((lon + 180) / size);
    }

    /** Lower case without accents, as the app's Utils.normalizeString: "São" matches "sao". */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase();
    }

    /** Places in country c and sub unit s (-1 = any) whose name holds name and whose kinds hold kind (null/""/"all" = any). */
    List<Map<String, Object>> filter(long c, long s, String name, String kind) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> p : places.values()) {
            if ((c != -1 && num(p, "countryIdx") != c) || (s != -1 && num(p, "subUnitIdx") != s)) continue;
            if (name != null && !fold((String) p.get("name")).contains(fold(name.trim()))) continue;
            if (kind != null && !kind.isEmpty() && !kind.equalsIgnoreCase("all") && !((List<?>) p.get("kind")).contains(kind.toLowerCase())) continue;
            found.add(p);
        }
        return found;
    }

    /** Activity codes 101 been, 102 lived, 103 want count; 104 is none. */
    String count(String key, Map<String, List<String>> q) {
        if (key == null) return null;
        int[] counts = activity.computeIfAbsent(key, k -> new int[3]);
        long now = lng(q, "newValue"), before = opt(q, "previousValue", 104);
        if (before >= 101 && before <= 103 && counts[(int) before - 101] > 0) counts[(int) before - 101]--;
        if (now >= 101 && now <= 103) counts[(int) now - 101]++;
        return "{\"added\": true}";
    }

    long popularity(Map<String, Object> p) {
        int[] counts = activity.getOrDefault("place/" + num(p, "id"), new int[3]);
        return num(p, "popularity") + counts[0] + counts[1] + counts[2];
    }

    String placeList(List<Map<String, Object>> list, int max) {
        list.sort(Comparator.comparingLong(p -> -popularity(p)));
        return "{\"places\": [" + join(list.subList(0, Math.min(max, list.size())), this::placeJson) + "]}";
    }

    String placeJson(Map<String, Object> p) {
        long c = num(p, "countryIdx"), s = num(p, "subUnitIdx");
        StringBuilder kinds = new StringBuilder();
        for (Object k : (List<?>) p.get("kind")) kinds.append(kinds.length() > 0 ? ", " : "").append(quote((String) k));
        return "{\"placeID\": \"" + num(p, "id") + "\", \"placeName\": " + quote((String) p.get("name")) + ", \"kind\": [" + kinds
            + "], \"countryIdx\": \"" + c + "\", \"countryName\": " + quote(name(c, 0)) + ", \"subUnitIdx\": \"" + s
            + "\", \"subUnitName\": " + quote(s > 0 ? name(c, s) : "") + ", \"latitude\": " + real(p, "lat")
            + ", \"longitude\": " + real(p, "lon") + ", \"popularity\": \"" + popularity(p) + "\"}";
    }

    String name(long c, long s) {
        Map<String, Object> su = subUnits.get(c + "/" + s);
        return su == null ? "" : (String) su.get("name");
    }

    /** Flag of a country (world/c.jpg) or of a sub unit (c/(s-1).png) when the file host has it, else "". */
    String flag(String host, long c, long s) {
        String path = s > 0 ? "flags/" + c + "/" + (s - 1) + ".png" : "flags/world/" + c + ".jpg";
        return new File(files, path).isFile() ? host + path : "";
    }

    @SuppressWarnings("unchecked")
    static String weather(Map<String, Object> p) {
        Map<String, Object> w = p == null ? null : (Map<String, Object>) p.get("weather");
        if (w == null) return ", \"hasWeather\": false";
        StringBuilder sb = new StringBuilder(", \"hasWeather\": true, \"weatherData\": {");
        for (String key : new String[]{"maxTemperatureData", "minTemperatureData", "precipitationData", "precipProbData"}) {
            boolean asNumber = key.equals("precipitationData");
            sb.append(key.startsWith("max") ? "" : ", ").append(quote(key)).append(": [");
            List<Object> values = (List<Object>) w.get(key);
            for (int i = 0; i < values.size(); i++) {
                double v = (Double) values.get(i);
                sb.append(i > 0 ? ", " : "").append(asNumber ? String.valueOf(v) : "\"" + Math.round(v) + "\"");
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    void file(HttpExchange ex) throws IOException {
        File f = new File(files, URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8)).getCanonicalFile();
        if (!f.toPath().startsWith(files.toPath()) || !f.isFile() || !ex.getRequestMethod().equals("GET")) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = f.getName();
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atOffset(ZoneOffset.UTC)));
        send(ex, 200, n.endsWith(".json") ? "application/json" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
            : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] error(int code, String message) {
        return ("{\"error\": {\"code\": " + code + ", \"message\": " + quote(message) + "}}").getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String str(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    static long lng(Map<String, List<String>> q, String key) {
        String v = str(q, key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return Long.parseLong(v);
    }

    static long opt(Map<String, List<String>> q, String key, long fallback) {
        return q.containsKey(key) ? lng(q, key) : fallback;
    }

    static double dbl(Map<String, List<String>> q, String key) {
        String v = str(q, key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(v);
    }

    static long num(Map<String, Object> m, String key) {
        return ((Double) m.get(key)).longValue();
    }

    static double real(Map<String, Object> m, String key) {
        return (Double) m.get(key);
    }

    static <T> String join(List<T> list, java.util.function.Function<T, String> f) {
        StringBuilder sb = new StringBuilder();
        for (T t : list) sb.append(sb.length() > 0 ? ", " : "").append(f.apply(t));
        return sb.toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static Object read(File f) throws IOException {
        return new Json(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).value();
    }

    /** Minimal JSON reader for the data files: objects, arrays, strings, numbers (as Double), booleans, null. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            char c = s.charAt(skip());
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                for (i++; s.charAt(skip()) != '}'; ) {
                    String key = (String) value();
                    i = skip() + 1;
                    m.put(key, value());
                    if (s.charAt(skip()) == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                for (i++; s.charAt(skip()) != ']'; ) {
                    l.add(value());
                    if (s.charAt(skip()) == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        // An escape other than u, n or t yields the character after the backslash,
                        // so \r, \b and \f come out as the letters r, b and f, unlike JSON, where
                        // they stand for control characters; \", \\ and \/ give the same result as
                        // in JSON.
                        ch = s.charAt(++i);
                        if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            // Any word Double.valueOf accepts is taken as a number, including NaN, Infinity and
            // forms with a trailing d or f, which JSON does not allow; a word it rejects throws
            // NumberFormatException.
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE : word.equals("null") ? null : (Object) Double.valueOf(word);
        }

        /** Skips whitespace and returns the index of the next character. */
        int skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }
    }
}
