/*
 * Immutable request settings made through Builder: app context, language, domain, action, user
 * info and timeout type, plus two public measurement fields that stay writable. Builder checks
 * nothing, so every field left unset is null except language, which starts as "en".
 */
package net.lanmenex.common.util;

import net.lanmenex.common.bean.UserInfo;

public class ConnectionParam {

	private final String appContext;
	private final String language;
	private final String domainName;
	private final String action;
	private final UserInfo info;
	/**
	 * Start and end of a timed request in milliseconds; the JSON answer's getResult divides their
	 * difference by 1000 to log whole seconds.
	 */
	public long measurementStart;
	public long measurementEnd;
	private TimeoutType timeoutType;

	public String getAction() {
		return action;
	}

	public String getAppContext() {
		return appContext;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getLanguage() {
		return language;
	}

	public TimeoutType getTimeoutType() {
		// A null timeout type, which is the Builder default, reads as READ.
		return (timeoutType == null) ? TimeoutType.READ : timeoutType;
	}

	public UserInfo getUserInfo() {
		return info;
	}

	private ConnectionParam(String applicationContext, String language, String domain, String action, TimeoutType timeoutType, UserInfo info) {
		this.appContext = applicationContext;
		this.language = language;
		this.domainName = domain;
		this.action = action;
		this.info = info;
		this.timeoutType = timeoutType ;
	}

	public enum TimeoutType {
		READ, WRITE, LIMITED
	}

	public static class Builder {
		private String appContext;
		/**
		 * Starts as "en"; language(null) replaces it with null.
		 */
		private String language = "en";
		private  String domainName;
		private String action;
		private UserInfo info;
		private TimeoutType timeoutType;

		public Builder timeoutType(TimeoutType timeoutType) {
			this.timeoutType = timeoutType;
			return this;
		}

		public Builder applicationContext(String applicationContext) {
			this.appContext = applicationContext;
			return this;
		}

		/**
		 * Each call makes a new object from the Builder's current values, so one Builder can build
		 * several.
		 */
		public ConnectionParam build() {
			return new ConnectionParam(appContext, language, domainName, action, timeoutType, info);
		}

		public Builder domain(String domain) {
			this.domainName = domain;
			return this;
		}

		public Builder action(String action) {
			this.action = action;
			return this;
		}

		public Builder info(UserInfo info) {
			this.info = info;
			return this;
		}

		public Builder language(String language) {
			this.language = language;
			return this;
		}
	}
}
