// Stand-in for the Nominatim place search (nominatim.openstreetmap.org/search) the app calls:
// answers from the small place list nominatim-places.tsv beside this file, filtered by the query and the viewbox.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /search with q, format (json or jsonv2), limit (default 10, at most 40), viewbox=lon1,lat1,lon2,lat2 and
 * bounded (1: only places inside the viewbox; otherwise places inside it come first). A place matches when every
 * word of q occurs in its display name (case and accents ignored). accept-language and email are accepted and
 * ignored (the list has one language). place_id and osm_id are the place's line number in the list.
 */
public final class NominatimStandIn implements HttpHandler {
    static final Path PLACES = Paths.get("stubs/server/standin/nominatim-places.tsv");
    private static final String LICENCE = "Data © OpenStreetMap contributors, ODbL 1.0. https://osm.org/copyright";
    private static final int MAX_LIMIT = 40;

    private static final class Place {
        long id;
        String name, category, type, displayName, searchText;
        double lat, lon;
    }

    private final List<Place> places = new ArrayList<>();

    public NominatimStandIn() {
        try {
            long id = 0;
            for (String line : Files.readAllLines(PLACES, StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] c = line.split("\t");
                Place p = new Place();
                p.id = ++id;
                p.name = c[0];
                p.category = c[1];
                p.type = c[2];
                p.lat = Double.parseDouble(c[3]);
                p.lon = Double.parseDouble(c[4]);
                p.displayName = c[5];
                p.searchText = fold(c[0] + " " + c[5]);
                places.add(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"/search".equals(ex.getRequestURI().getPath())) {
            StandInServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        String format = params.getOrDefault("format", "json");
        // Nominatim also serves xml, geojson and geocodejson; this stub answers a 400 error for
        // every format but json and jsonv2.
        if (!format.equals("json") && !format.equals("jsonv2")) {
            error(ex, "Parameter 'format' must be json or jsonv2 here");
            return;
        }
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) {
            error(ex, "Nothing to search for");
            return;
        }
        int limit = 10;
        try {
            if (params.containsKey("limit")) limit = Math.max(1, Math.min(MAX_LIMIT, Integer.parseInt(params.get("limit").trim())));
        } catch (NumberFormatException e) {
            error(ex, "Parameter 'limit' must be a number");
            return;
        }
        double[] box = null;
        if (params.containsKey("viewbox")) {
            String[] v = params.get("viewbox").split(",");
            try {
                if (v.length != 4) throw new NumberFormatException();
                double x1 = Double.parseDouble(v[0].trim()), y1 = Double.parseDouble(v[1].trim());
                double x2 = Double.parseDouble(v[2].trim()), y2 = Double.parseDouble(v[3].trim());
                box = new double[] {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
            } catch (NumberFormatException e) {
                error(ex, "Bad parameter 'viewbox'");
                return;
            }
        }
        boolean bounded = "1".equals(params.get("bounded"));

        String[] words = fold(q).split("[^\\p{L}\\p{N}]+");
        List<Place> inside = new ArrayList<>();
        List<Place> outside = new ArrayList<>();
        for (Place p : places) {
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !p.searchText.contains(w)) { all = false; break; }
            }
            if (!all) continue;
            boolean in = box == null
                || (p.lon >= box[0] && p.lon <= box[2] && p.lat >= box[1] && p.lat <= box[3]);
            if (in) inside.add(p);
            else if (!bounded) outside.add(p);
        }
        inside.addAll(outside);

        JsonArray result = new JsonArray();
        for (Place p : inside.subList(0, Math.min(limit, inside.size()))) {
            // Fields such as boundingbox and importance, which Nominatim results carry, are left
            // out here.
            JsonObject o = new JsonObject();
            o.addProperty("place_id", p.id);
            o.addProperty("licence", LICENCE);
            // Every result is reported as a node whose osm_id equals its place_id, while Nominatim
            // gives the real OSM type (node, way or relation) and id.
            o.addProperty("osm_type", "node");
            o.addProperty("osm_id", p.id);
            o.addProperty("lat", Double.toString(p.lat));
            o.addProperty("lon", Double.toString(p.lon));
            o.addProperty(format.equals("jsonv2") ? "category" : "class", p.category);
            o.addProperty("type", p.type);
            o.addProperty("name", p.name);
            o.addProperty("display_name", p.displayName);
            result.add(o);
        }
        StandInServer.send(ex, 200, "application/json", result.toString());
    }

    private static void error(HttpExchange ex, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", 400);
        inner.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        StandInServer.send(ex, 400, "application/json", o.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Lower case without accents, so "koln" finds "Köln". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }
}
