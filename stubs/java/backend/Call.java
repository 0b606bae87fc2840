// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): one request as a handler sees it: context, action, body (form or JSON), headers,
// cookies and, for session actions, the session's user.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Call {

    private final BackendServer server;
    private final Map<String, List<String>> headers;
    private final String context;
    private final String action;
    private final String body;
    private final Map<String, String> cookies;
    List<String> params = List.of();
    Store.User user;

    /** headers: names case-insensitive. */
    Call(BackendServer server, Map<String, List<String>> headers, String context, String action, String body) {
        this.server = server;
        this.headers = headers;
        this.context = context;
        this.action = action;
        this.body = body;
        this.cookies = parseCookies(headers.get("Cookie"));
    }

    public BackendServer server() { return server; }
    public Store store() { return server.store(); }
    /** "/sitefinder/" or "/app/" ("" for a path outside both). */
    public String context() { return context; }
    /** The path after the context, as sent (e.g. "saveDeviceToken/"). */
    public String action() { return action; }
    /** Path segments after a matched action prefix, e.g. ["alice"] for "savePassword/alice/". */
    public List<String> params() { return params; }
    public String body() { return body; }
    /** The session's user (session actions only), else null. */
    public Store.User user() { return user; }
    /** The first value of a request header (name case-insensitive), or null. */
    public String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
    public String cookie(String name) { return cookies.get(name); }
    public String sessionId() { return cookies.get("JSESSIONID"); }

    /** The body read as a form (a=b&c=d, URL-decoded UTF-8). */
    public Map<String, String> form() {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The body as JSON; JsonNull for an empty body or "null". */
    public JsonElement json() {
        return body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
    }

    /** The body as JSON mapped onto a class (field names = JSON keys); null for an empty body or "null". */
    public <T> T json(Class<T> type) {
        return body.isBlank() ? null : BackendServer.GSON.fromJson(body, type);
    }

    /**
     * Cookies from every Cookie header, leniently: split on ';', keep name=value pairs and skip
     * attributes such as path, domain, HttpOnly and secure. The first value of a name wins.
     */
    static Map<String, String> parseCookies(List<String> headers) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (headers == null) {
            return cookies;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int eq = part.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                String lower = name.toLowerCase(Locale.ROOT);
                if (name.startsWith("$") || lower.equals("path") || lower.equals("domain")
                        || lower.equals("expires") || lower.equals("max-age") || lower.equals("samesite")) {
                    continue;
                }
                cookies.putIfAbsent(name, value);
            }
        }
        return cookies;
    }
}
