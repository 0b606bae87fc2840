/*
 * Request and answer pair for calls answered with JSON: it holds the connection settings, collects
 * attributes, turns them into a body and headers, and parses a 200 answer into a payload of the
 * typeToken type, kept in a ServerResponseJson read back through getResult. Failures are sorted by
 * markers in the body: a login marker raises an error, the host-interruption message an
 * IOException, and bad JSON triggers a second untyped parse.
 */
package net.lanmenex.common.util;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;

public class InAtributesAnswerWithJson<T> extends InOutValues {
	private static final String JSON_PAYLOAD = "payload";
	private static final String ERROR_MESSAGE = "HTTP request was interrupted by the host";
	/**
	 * Marker searched for anywhere in the body; its presence means login is required.
	 */
	private static final String HOMEMADE_401 = "141414";
	private final String LOG_TAG = getClass().getName();
	private final ServerResponseJson<T> res = new ServerResponseJson<>();
	/**
	 * True unless the three-argument constructor is given false.
	 */
	private final AtomicBoolean dependsOnSession = new AtomicBoolean(true);
	private final TypeToken<?> typeToken;
	private Map<String, String> inAttributes;

	private final ConnectionParam connectionParam;

	public InAtributesAnswerWithJson(ConnectionParam connectionParam, TypeToken<?> typeToken) {
		this(connectionParam, typeToken, true);
	}

	public InAtributesAnswerWithJson(ConnectionParam connectionParam, TypeToken<?> typeToken, boolean dependsOnSession) {
		this.connectionParam = connectionParam;
		this.typeToken = typeToken;
		this.dependsOnSession.set(dependsOnSession);
	}

	@Override
	public boolean dependsOnSession() {
		return dependsOnSession.get();
	}

	@Override
	public void fillInResponseResult(int httpCode, String response) throws IOException {
		try {
			res.setHttpCode(httpCode);
			res.setHtml(response);
			// Only code 200 is parsed; for other codes the body is stored and the payload keeps
			// its earlier value.
			if (res.getHttpCode() == HttpURLConnection.HTTP_OK) {
				String responseNoBrokenUnicode = resultWitoutBrokenUnicode(res.getHtml());
				res.setPayLoad(JsonManager.getGson().fromJson(responseNoBrokenUnicode, typeToken.getType()));
			}
		} catch (RuntimeException ex) {
			// The checks below run on the stored body in this order, so a body holding both
			// markers gives the login error.
			Log.e(LOG_TAG, "JSON - fillInResponseResult ERROR  time:" + System.currentTimeMillis() + "detail");
			Log.e(LOG_TAG, "error:" + ex);

			if (res.getHtml() != null && res.getHtml().contains(HOMEMADE_401)) {
				// IllegalAccessError is an Error, not an Exception, so callers catching Exception
				// do not catch it.
				throw new IllegalAccessError("login required: 401");
			} else if (res.getHtml() != null && res.getHtml().contains(ERROR_MESSAGE)) {
				throw new IOException(ERROR_MESSAGE);
			} else if (ex instanceof JsonSyntaxException) {
				// A syntax error is retried as JSonResult of Object so success and message still
				// come through; if that fails too, Crashlytics gets the action and body. Either
				// way the method returns normally without the debug log.
				try {
					try {
						String responseNoBrokenUnicode = resultWitoutBrokenUnicode(res.getHtml());
						// try to read the payload without the expected data type
						TypeToken<JSonResult<Object>> returnType = new TypeToken<JSonResult<Object>>() {};
						res.setPayLoad(JsonManager.getGson().fromJson(responseNoBrokenUnicode, returnType.getType()));
					} catch (JsonSyntaxException syntaxException) {
						FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
						String crashDetails = "action:" + (connectionParam == null || connectionParam.getAction() == null ? "unknown" : connectionParam.getAction())
								+ " resp:" + (res.getHtml() == null ? "null" : res.getHtml());
						crashlytics.log(ex.getMessage() + crashDetails);
						crashlytics.recordException(ex);
					}
				} catch (Exception f) {

				}
				return;
			}
			// Other runtime failures go to Crashlytics with the body and are rethrown.
			if (res != null || res.getHtml() != null) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log(" crush data :" + res.getHtml());
				crashlytics.recordException(ex);
			}
			throw ex;
		}
		StringBuilder build = new StringBuilder();
		build.append(connectionParam == null ? "connectionParam NULL" : connectionParam.getAction());
		build.append(" Response code: ").append(httpCode).append(" ");
		build.append(res == null ? "res NULL" : res.getHtml()).append(" payload: ").append(res == null ? "res NULL" : res.getPayLoad());
		Log.d(LOG_TAG, build.toString());
	}

	@Override
	public ConnectionParam getConnectionParam() {
		return connectionParam;
	}

	@Override
	public String getPostParameters() {
		// No attributes give an empty body; a lone payload attribute is sent raw; otherwise an
		// encoded query, e.g. a="x y" and b="1" give a=x%20y&b=1, in the Hashtable's unspecified
		// key order.
		if (inAttributes == null) {
			return "";
		} else if (inAttributes.size() == 1 && inAttributes.containsKey(JSON_PAYLOAD)) {
			String key = inAttributes.keySet().iterator().next();
			String value = inAttributes.get(key);
			Log.d(LOG_TAG, "Sending: " + JSON_PAYLOAD);
			return value;
		} else {
			Uri.Builder builder = new Uri.Builder();
			for (String name : inAttributes.keySet()) {
				builder.appendQueryParameter(name, inAttributes.get(name));
			}
			return builder.build().getEncodedQuery();
		}
	}

	/**
	 * Logs elapsed whole seconds, e.g. start 1000 and end 3999 give 2; needs a non-null
	 * connectionParam.
	 */
	public ServerResponseJson<T> getResult() {
		StringBuilder custlog = new StringBuilder();
		custlog.append(connectionParam.getAction());
		custlog.append(" ").append(connectionParam.getTimeoutType());
		custlog.append(" took: ");
		custlog.append(((connectionParam.measurementEnd - connectionParam.measurementStart)) / 1000);
		custlog.append(" sec");
		Log.d(LOG_TAG, custlog.toString());
		return res;
	}

	@Override
	public Map<Header, String> headers() {
		// The form-encoded case gets no Content-Type from here.
		Map<Header, String> result = new Hashtable<>();
		// JSON content type whenever there are no attributes or the payload key is the only key.
		if (inAttributes == null || (inAttributes.size() == 1 && inAttributes.containsKey(JSON_PAYLOAD))) {
			result.put(Header.MIME_TYPE, "application/json");
		}
		return result;
	}

	/**
	 * Hashtable rejects null keys and values with NullPointerException; adding any key besides
	 * payload turns the body into a form query.
	 */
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

	private String resultWitoutBrokenUnicode(String resultWithBrokenUnicode) {
		return resultWithBrokenUnicode;
	}

}
