/*
 * Mutable holder for an HTTP status code, the response body text and a typed payload.
 */
package net.lanmenex.common;

public class ServerResponse<T> {

	/**
	 * Package-private fields can be set directly by classes in this package.
	 */
	int httpCode;
	String html;

	public String getHtml() {
		return html;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public T getPayLoad() {
		return payLoad;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}

	public void setPayLoad(T payLoad) {
		this.payLoad = payLoad;
	}

	T payLoad;
}
