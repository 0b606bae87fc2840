/*
 * Collects information strings into one text, adding a newline after each.
 */
package net.lanmenex.common;

public class LogInfoCallback {
	private final StringBuilder sb = new StringBuilder();

	public void addInformation(String info) {
		sb.append(info).append("\n");
	}

	public String getInfo() {
		return sb.toString();
	}
}
