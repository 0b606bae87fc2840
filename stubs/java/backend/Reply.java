// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): what a handler answers. Normally the JSON envelope
// {"success","message","description","data"} with HTTP 200; or a bare status with an empty body.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {

    int status = 200;
    boolean empty;
    boolean success;
    String message;
    String description;
    Object data;
    /** A body sent as is instead of the envelope (see raw), or null. */
    byte[] raw;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply() {
    }

    /** success true with this data (any object gson can write, or a JsonElement). */
    public static Reply ok(Object data) {
        Reply r = new Reply();
        r.success = true;
        r.data = data;
        return r;
    }

    /** success false with this message and description, data null. */
    public static Reply fail(String message, String description) {
        Reply r = new Reply();
        r.message = message;
        r.description = description;
        return r;
    }

    /** Only an HTTP status, empty body (e.g. 401 for a missing session). */
    public static Reply empty(int status) {
        Reply r = new Reply();
        r.status = status;
        r.empty = true;
        return r;
    }

    /** These bytes as the body with this content type, HTTP 200 (e.g. a file the app downloads). */
    public static Reply raw(byte[] bytes, String contentType) {
        Reply r = new Reply();
        r.raw = bytes;
        r.headers.put("Content-Type", contentType);
        return r;
    }

    public Reply withStatus(int status) {
        this.status = status;
        return this;
    }

    public Reply withHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** The envelope as gson writes it. */
    Map<String, Object> envelope() {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("success", success);
        env.put("message", message);
        env.put("description", description);
        env.put("data", data);
        return env;
    }
}
