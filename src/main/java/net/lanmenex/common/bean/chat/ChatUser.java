/*
 * A serializable value that names a chat user by three strings, usid, sid and serviceName, which
 * Gson reads and writes under the same JSON keys. It has no setters or constructors, so only
 * reflective readers such as Gson fill its fields.
 */
package net.lanmenex.common.bean.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class ChatUser implements Serializable {

	@Expose
	@SerializedName(value = "usid")
	private String usid;

	@Expose
	@SerializedName(value = "sid")
	private String sid;

	@Expose
	@SerializedName(value = "serviceName")
	private String serviceName;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ChatUser))
			return false;
		ChatUser chatUser = (ChatUser) o;
		// Each field is compared null-safely, so two users with equal usid and sid and a null
		// serviceName on both sides count as equal.
		return Objects.equals(usid, chatUser.usid) && Objects.equals(sid, chatUser.sid)
				&& Objects.equals(serviceName, chatUser.serviceName);
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * @return the usid
	 */
	public String getUsid() {
		return usid;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal users always share a hash
		// code.
		return Objects.hash(usid, sid, serviceName);
	}
}
