// Stand-in for the app's backend (replacement server, in memory): routing on the path, request parsing and the {status,msg,data} envelope.
package albumserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP plumbing: routes on the path alone, reads query, form and multipart params, and writes the
 * app's envelope {"status","msg","data"}.
 */
final class Http implements HttpHandler {

    interface Route {
        /** Returns the JSON body, or null when the route wrote its reply itself. */
        Object handle(Req r) throws Exception;
    }

    /** A failure reported to the app as a status code of HttpRequestUtil.ResponseCode (or "-2"). */
    static final class ApiError extends RuntimeException {
        final String code;

        ApiError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixes = new LinkedHashMap<>();

    Http(Store store) {
        this.store = store;
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    void onPrefix(String prefix, Route route) {
        prefixes.put(prefix, route);
    }

    /** Requests being answered, and when the last one ended: lets a test wait for a quiet server. */
    static final AtomicInteger ACTIVE = new AtomicInteger();
    static volatile long lastAnswered;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        ACTIVE.incrementAndGet();
        try {
            Req r = new Req(this, ex);
            Route route = routes.get(path);
            for (Map.Entry<String, Route> e : prefixes.entrySet()) {
                if (route == null && path.startsWith(e.getKey())) {
                    route = e.getValue();
                }
            }
            if (route == null) {
                send(ex, 404, "application/json; charset=utf-8", json(error("404", "没有这个接口")));
                return;
            }
            Object body;
            Integer down;
            synchronized (store) {
                down = store.down.get(path);
                body = down != null ? null : route.handle(r);
            }
            if (down != null) {
                send(ex, down, "text/plain", new byte[0]);
            }
            if (body != null) {
                send(ex, 200, "application/json; charset=utf-8", json(body));
            }
        } catch (ApiError e) {
            send(ex, 200, "application/json; charset=utf-8", json(error(e.code, e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", json(error("50004", "服务器繁忙，请稍后再试")));
        } finally {
            ex.close();
            lastAnswered = System.currentTimeMillis();
            ACTIVE.decrementAndGet();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] json(Object body) {
        return GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> m = map("status", "200", "msg", msg);
        if (data != null) {
            m.put("data", data);
        }
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return ok("成功", data);
    }

    /** The error envelope: the text both at the top and in data, where getResponseErrorMsg looks first. */
    static Map<String, Object> error(String code, String msg) {
        return map("status", code, "msg", msg, "data", map("msg", msg));
    }

    static ApiError fail(String code, String msg) {
        return new ApiError(code, msg);
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    /** Ids sent as a JSON array ["12","15"] or as Java's list text [12, 15]. */
    static List<Long> idList(String text) {
        List<Long> ids = new ArrayList<>();
        for (String s : text.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (!s.isEmpty()) {
                try {
                    ids.add(Long.parseLong(s));
                } catch (NumberFormatException e) {
                    throw fail("10006", "参数错误");
                }
            }
        }
        return ids;
    }

    /** Tag names from a JSON list of {"id","tag"} objects (or plain strings), else a comma list. */
    static List<String> tagNames(String text) {
        List<String> names = new ArrayList<>();
        JsonArray arr = null;
        try {
            JsonElement el = JsonParser.parseString(text);
            arr = el.isJsonArray() ? el.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            arr = null;
        }
        if (arr == null) {
            for (String s : text.split(",")) {
                addName(names, s);
            }
            return names;
        }
        for (JsonElement e : arr) {
            if (e.isJsonPrimitive()) {
                addName(names, e.getAsString());
            } else if (e.isJsonObject()) {
                for (String key : new String[] {"tag", "title", "name"}) {
                    if (e.getAsJsonObject().has(key)) {
                        addName(names, e.getAsJsonObject().get(key).getAsString());
                        break;
                    }
                }
            }
        }
        return names;
    }

    private static void addName(List<String> names, String s) {
        s = s.trim();
        if (!s.isEmpty() && !names.contains(s)) {
            names.add(s);
        }
    }

    /** One request: its params (query, form or multipart), its files and its caller. */
    static final class Req {
        final HttpExchange ex;
        final Store store;
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, byte[]> files = new HashMap<>();
        private final Map<String, String> fileNames = new HashMap<>();

        Req(Http http, HttpExchange ex) throws IOException {
            this.ex = ex;
            this.store = http.store;
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** The param; "" when absent. */
        String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The param, URL-decoded once more (the app encodes some multipart fields itself). */
        String decoded(String name) {
            try {
                return URLDecoder.decode(p(name), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return p(name);
            }
        }

        String need(String name) {
            String v = p(name).trim();
            if (v.isEmpty()) {
                throw fail("10006", "参数错误");
            }
            return v;
        }

        long id(String name) {
            try {
                return Long.parseLong(need(name));
            } catch (NumberFormatException e) {
                throw fail("10006", "参数错误");
            }
        }

        byte[] file(String name) {
            return files.get(name);
        }

        String fileName(String name) {
            return fileNames.get(name);
        }

        String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return h == null ? "localhost" : h.replaceAll(":\\d+$", "");
        }

        /** The caller, from token/uid or, on uploads, x:token/x:uid. */
        Store.User user() {
            String token = p("token").isEmpty() ? p("x:token") : p("token");
            String uid = p("uid").isEmpty() ? p("x:uid") : p("uid");
            Store.User u = store.tokens.get(token);
            if (u == null || (!uid.isEmpty() && !uid.equals(String.valueOf(u.uid)))) {
                throw fail("10005", "请先登录");
            }
            if (!u.token.equals(token)) {
                throw fail("-2", "您的帐号在其他手机登录");
            }
            return u;
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    params.put(k, v);
                }
            }
        }

        private void parseMultipart(byte[] body, String type) {
            String boundary = null;
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("boundary=")) {
                    boundary = part.substring(9).replace("\"", "");
                }
            }
            if (boundary == null) {
                return;
            }
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
                String name = headerParam(head, "name");
                String fileName = headerParam(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, content);
                        fileNames.put(name, fileName);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String headerParam(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
