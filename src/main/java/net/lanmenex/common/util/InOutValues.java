/*
 * Contract for one request and its answer: subclasses give session need, connection settings,
 * headers, body and a text-answer handler, while the raw-byte methods default to wanting none,
 * ignoring bytes and returning null.
 */
package net.lanmenex.common.util;

import java.io.IOException;
import java.util.Map;

public abstract class InOutValues<T> {

    public abstract boolean dependsOnSession();

    public boolean expectsRawResult() {
        return false;
    }

    public void fillInRawResponse(int code, byte[] rawResult) {
    }

    public abstract void fillInResponseResult(int code, String response) throws IOException;

    public abstract ConnectionParam getConnectionParam();

    public abstract String getPostParameters();

    public byte[] getRawResult() {
        return null;
    }

    public abstract Map<Header, String> headers();
}
