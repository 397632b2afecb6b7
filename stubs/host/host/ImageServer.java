// Stand-in for the app's image server, which can't be had here: it serves the app's list, action,
// sign-in and user-info endpoints (the paths of the app's strings.xml) from stubs/catalogue.json,
// keeps users with their favourites, likes and history in memory, and makes each image's original
// and "1920" thumb as real PNG bytes of the catalogue's size and colour. Each reply is the Base64 of
// AES/ECB/PKCS5Padding, keyed with the app's aes_key, of the JSON {"code", "msg", "res"}. Tests and
// the start launcher run it in-process on the port of R.string.host.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Every request enters handle: /img/ paths get raw PNG bytes from image, and all other paths get a
 * map from api that is turned into JSON, encrypted and Base64-encoded. A null map answers an empty
 * 404 and any exception an empty 500. Both the public and the user image lists are built by list.
 */
public class ImageServer {
    /** One user's sets, each in the order the user added to it. */
    static class User {
        /**
         * User lists reverse this insertion order to put the newest first; api removes an id
         * before adding it, so adding it again moves it to the end.
         */
        final Set<String> favo = new LinkedHashSet<>();
        final Set<String> like = new LinkedHashSet<>();
        final Set<String> history = new LinkedHashSet<>();
    }

    private final Gson gson = new Gson();
    private final String host;
    private final SecretKeySpec key;
    /**
     * Keyed by each entry's _id in file order, so public pages follow catalogue.json; entries are
     * Gson maps, so the numbers in them are Double.
     */
    private final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();
    /**
     * Keyed by the token handed out at sign-in; handlers run on four pool threads, so users and
     * the PNG cache are concurrent maps.
     */
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** host: the app's R.string.host; aesKey: its R.string.aes_key. */
    public ImageServer(String host, String aesKey) throws IOException {
        this.host = host;
        // Uses the key's UTF-8 bytes; AES takes 16, 24 or 32 bytes, and any other length makes
        // cipher.init throw inside handle, so every API call answers 500.
        key = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
        for (Object item : gson.fromJson(Files.readString(Paths.get("stubs/catalogue.json")), List.class)) {
            Map<String, Object> image = (Map<String, Object>) item;
            catalogue.put((String) image.get("_id"), image);
        }
        // host must carry an explicit port: without one, getPort gives -1 and the socket address
        // is rejected. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(host).getPort()), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // With zero delay, exchanges still running are not waited for.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                // Drops "/img/", so "/img/v001_1920.png" asks image for "v001_1920.png".
                byte[] png = image(path.substring(5));
                send(exchange, png == null ? 404 : 200, png == null ? new byte[0] : png);
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // Only POST bodies are read, as a JSON object; a GET or an empty body leaves body
            // null, which sign-in and add/remove treat as a missing field.
            Map<String, Object> body = exchange.getRequestMethod().equals("POST")
                    ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class) : null;
            // A request with no token header, or with an unknown token, runs with no user.
            Object reply = api(path, exchange.getRequestHeaders().getFirst("token"), query, body);
            if (reply == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] json = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, Base64.getEncoder().encode(cipher.doFinal(json)));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    /** The reply {code, msg, res} for one call, or null for an unknown path. */
    private Map<String, Object> api(String path, String token, Map<String, String> query, Map<String, Object> body) {
        User user = token == null ? null : users.get(token);
        switch (path) {
            case "/images/vertical":
                return list(new ArrayList<>(catalogue.keySet()), 1, user, query);
            case "/images/recommend":
                return list(new ArrayList<>(catalogue.keySet()), 0, user, query);
            case "/user/tel_speed_login": {
                String code = body == null ? null : (String) body.get("code");
                // A missing or empty code answers code 1 inside an HTTP 200 reply; any other code
                // is accepted.
                if (code == null || code.isEmpty()) return reply(1, "登录失败", null);
                // Each sign-in makes a new user with empty sets, and earlier tokens stay valid.
                String newToken = UUID.randomUUID().toString();
                users.put(newToken, new User());
                return reply(0, "ok", Map.of("token", newToken));
            }
            case "/user/info":
                return user == null ? reply(401, "请先登录", null) : reply(0, "ok", Map.of("token", token, "favo", user.favo.size(), "like", user.like.size()));
        }
        if (!path.startsWith("/user/")) return null;
        // Every other /user/ path needs a known user, so even an unknown path such as /user/x
        // answers 401 before it is found unknown.
        if (user == null) return reply(401, "请先登录", null);
        String[] parts = path.split("/");   // "", "user", set, action
        // split drops trailing empty strings, so "/user/favo/add/" still has four parts.
        if (parts.length != 4) return null;
        Set<String> set = parts[2].equals("favo") ? user.favo : parts[2].equals("like") ? user.like : parts[2].equals("history") ? user.history : null;
        if (set == null) return null;
        switch (parts[3]) {
            case "vertical":
            case "horizontal":
                if (set == user.like) return null;
                List<String> ids = new ArrayList<>(set);
                java.util.Collections.reverse(ids);     // newest first
                return list(ids, parts[3].equals("vertical") ? 1 : 0, user, query);
            case "add":
            case "remove":
                String id = body == null ? null : (String) body.get("id");
                // An absent or unknown id answers code 404 inside an HTTP 200 reply.
                if (!catalogue.containsKey(id)) return reply(404, "图片不存在", null);
                // Removing first makes add move an existing id to the newest place, and lets
                // remove of an absent id still answer ok.
                set.remove(id);
                if (parts[3].equals("add")) set.add(id);
                return reply(0, "ok", null);
        }
        return null;
    }

    /**
     * skip counts only images of the wanted orientation, and the limit is checked before each add.
     * With 14 matching, skip 10 and limit 10 give the last four, while skip 20 gives an empty res,
     * which the app takes as the end. Limit 0 gives none and a negative limit sets no cap. A
     * non-numeric skip or limit throws and answers 500.
     */
    private Map<String, Object> list(List<String> ids, int vertical, User user, Map<String, String> query) {
        int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        List<Map<String, Object>> res = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> image = catalogue.get(id);
            if (((Number) image.get("vertical")).intValue() != vertical) continue;
            if (skip-- > 0) continue;
            if (res.size() == limit) break;
            // Works on a copy, so removing color leaves the catalogue entry intact; size is the
            // byte length of the original PNG, which is generated here if it is not yet cached.
            Map<String, Object> item = new HashMap<>(image);
            item.remove("color");
            item.put("size", image(id + ".png").length);
            item.put("url", host + "/img/" + id + ".png");
            item.put("thumb", Map.of("1920", host + "/img/" + id + "_1920.png"));
            item.put("is_favo", user != null && user.favo.contains(id));
            item.put("is_like", user != null && user.like.contains(id));
            res.add(item);
        }
        return reply(0, "ok", res);
    }

    /**
     * A HashMap because res may be null, which Map.of rejects; Gson's default serialization then
     * leaves res out of the JSON.
     */
    private static Map<String, Object> reply(int code, String msg, Object res) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        reply.put("res", res);
        return reply;
    }

    /** "ID.png" is the original, "ID_1920.png" the thumb at half its size; null for no such image. */
    private byte[] image(String name) {
        // "v001_1920.png" strips to id v001 and is a thumb, and "v001.png" strips to v001; a name
        // without ".png" keeps its whole text as the id and gets null at the check below.
        boolean thumb = name.endsWith("_1920.png");
        Map<String, Object> image = catalogue.get(name.replaceAll("(_1920)?\\.png$", ""));
        if (image == null || !name.endsWith(".png")) return null;
        return images.computeIfAbsent(name, n -> {
            // Thumbs halve each side with integer division, so a 1081-pixel side becomes 540;
            // Color.decode throws on a malformed colour, which surfaces as a 500.
            int scale = thumb ? 2 : 1;
            BufferedImage img = new BufferedImage(((Number) image.get("width")).intValue() / scale, ((Number) image.get("height")).intValue() / scale, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(Color.decode((String) image.get("color")));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        });
    }

    /**
     * Splits on & and on the first =; a key with no = maps to "", a repeated key keeps its last
     * value, and an empty query string gives one "" key.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpExchange reads -1 as no body and 0 as a chunked body of any length, so an empty body
        // is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
