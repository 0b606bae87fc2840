/*
 * Request and answer pair whose answer is raw bytes or text, using the same attribute rules as the
 * JSON variant. A text answer with code 200 becomes an untyped JSonResult stored in a
 * ServerResponseJson read through getResult; raw bytes are kept apart and returned by
 * getRawResult. setExpectsRawResult sets which kind expectsRawResult reports.
 */
package net.lanmenex.common.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class InAttributesAnswerBasic extends InOutValues {
	private static final String JSON_PAYLOAD = "payload";
    /**
     * Substring that decides whether a text body is parsed as a result envelope.
     */
    private static final String RESULT_WITH_SUCCESS_INFO = "\"success\":";
    private boolean expectsRawResult;

	private final String LOG_TAG = getClass().getName();

	private final ServerResponseJson res = new ServerResponseJson<>();
	private byte[] rawResult = null;

    private final AtomicBoolean dependsOnSession = new AtomicBoolean(true);

	private Map<String,String> inAttributes;
	private final ConnectionParam connectionParam;

	public InAttributesAnswerBasic(ConnectionParam connectionParam, boolean dependsOnSession) {
		super();
		expectsRawResult = false;
		this.connectionParam = connectionParam;
		this.dependsOnSession.set(dependsOnSession);
	}

    @Override
    public boolean dependsOnSession() {
        return dependsOnSession.get();
    }

    @Override
    public boolean expectsRawResult() {
        return expectsRawResult;
    }

    @Override
	public void fillInRawResponse(int code, byte[] rawResult) {

		// Only the code and bytes are stored; html and payload keep earlier values.
		try {
			res.setHttpCode(code);
			this.rawResult = rawResult;
		} catch (RuntimeException ex) {
			Log.e(LOG_TAG, "error:" + ex);
		}
	}

	@Override
    public void fillInResponseResult(int code, String response) {
		try {
            res.setHttpCode(code);
            res.setHtml(response);
            if (res.getHttpCode() == 200) {
                // A null body returns early, leaving the payload unset and skipping the debug log.
                if(res.getHtml()==null){return;}
                // Plain substring test: {"success":true,"data":1} is parsed, while text such as
                // hello, or "success" : with a space, is wrapped as string data with success true.
                if (response.contains(RESULT_WITH_SUCCESS_INFO)) {
                    TypeToken<JSonResult> typeToken = new TypeToken<JSonResult>(){};
                    // Read without a type argument, so data takes Gson's generic form, such as
                    // numbers as Double and objects as maps.
                    JSonResult result = JsonManager.getGson().fromJson(response, typeToken.getType());
                    res.setPayLoad(result);
                } else {
                    JSonResult result = new JSonResult<>(String.class, true, response);
                    res.setPayLoad(result);
                }
            }
		} catch (RuntimeException ex) {
			// When a body exists, Crashlytics gets the code and body; the exception is always
			// rethrown.
			Log.e(LOG_TAG, "error:" + ex);
            if (res.getHtml() != null) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("status="+code + " crash data :" + response);
                crashlytics.recordException(ex);
            }
			throw ex;
		}
		Log.d(LOG_TAG, "Response code: " + code + " " + res.getHtml() + " payload: " + res.getPayLoad());
	}

	public ConnectionParam getConnectionParam() {
		return connectionParam;
	}

	@Override
	public String getPostParameters() {
		// Empty with no attributes, the raw value when payload is the only key, otherwise an
		// encoded query in Hashtable key order.
		if(inAttributes == null){
			return "";
		}else if(inAttributes.size() == 1 && inAttributes.containsKey(JSON_PAYLOAD)){
			String key = inAttributes.keySet().iterator().next();
			String value = inAttributes.get(key);
			Log.d(LOG_TAG, "Sending: " + JSON_PAYLOAD);
			return value;
		} else {
			Uri.Builder builder = new Uri.Builder();
			Iterator<String> iterator = inAttributes.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				builder.appendQueryParameter(
						name, inAttributes.get(name));
			}
			return builder.build().getEncodedQuery();
		}
	}

	@Override
	public byte[] getRawResult() {
		return rawResult;
	}

	public void setExpectsRawResult(boolean expectsRawResult) {
		this.expectsRawResult = expectsRawResult;
	}

	public ServerResponseJson getResult(){
		return res;
	}

	@Override
	public Map<Header, String> headers() {
		Map<Header, String> result = new Hashtable<>();
		// JSON content type only for an empty body or the raw payload.
		if(inAttributes == null || (inAttributes.size() == 1 && inAttributes.containsKey(JSON_PAYLOAD))){
			result.put(Header.MIME_TYPE, "application/json");
		}
		return result;
	}

	public void setAttribute(String key, String value) {
		if (inAttributes == null) {
			inAttributes = new Hashtable<>();
		}
		inAttributes.put(key, value);
	}

	public void setPayloadAttribute(String payload) {
		if (inAttributes == null) {
			inAttributes = new Hashtable<>();
		}
		inAttributes.put(JSON_PAYLOAD, payload);
	}
}
