/*
 * Names of the HTTP request headers that headers() maps to values.
 */
package net.lanmenex.common.util;

public enum Header {
	AUTH("Authorization"),
	MIME_TYPE("Content-Type");

	private String headerName;

	Header(String headerName) {
		this.headerName = headerName;
	}

	public String getHeaderName() {
		return headerName;
	}
}
