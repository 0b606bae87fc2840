/*
 * Result envelope with a success flag, message, description and typed data, read and written under
 * the JSON keys message, description, success and data fixed by SerializedName. It also stores a
 * Type describing its own generic type.
 */
package net.lanmenex.common.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class JSonResult<T> {
	/**
	 * OK and FAILED are single shared instances with mutable fields, so setMessage, setData or
	 * withMessage on them changes what every user sees.
	 */
	public static JSonResult<Integer> OK = new JSonResult<>(new TypeToken<JSonResult<Integer>>() {}.getType(), true);

	public static JSonResult<Integer> FAILED = new JSonResult<>(new TypeToken<JSonResult<Integer>>() {}.getType(), false);

	/**
	 * Wraps a string as data of a successful result: "abc" gives success true, data "abc", message
	 * null.
	 */
	public static JSonResult<String> createJSonResString(String json){
		return new JSonResult<>(new TypeToken<JSonResult<String>>(){}.getType(),true, json);
	}
	
	@Expose @SerializedName("message") private String m_Message;
	@Expose @SerializedName("description") private String description;
	@Expose @SerializedName("success") private boolean m_Success;
	@Expose @SerializedName("data") private T m_Data;
	
	Type m_Type;
	
	public JSonResult(Type typeOfThisClass) {
		super();
		m_Type = typeOfThisClass;
	}
	
	public JSonResult(Type typeOfThisClass, boolean success) {
		this(typeOfThisClass);
		m_Success = success;
	}
	
	public JSonResult(Type typeOfThisClass, boolean success, T data) {
		this(typeOfThisClass);
		m_Success = success;
		m_Message = null;
		m_Data = data;
	}

	public T getData() {
		return m_Data;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return m_Message;
	}
	
	public boolean isSuccess() {
		return m_Success;
	}

	public void setData(T p_Data) {
		m_Data = p_Data;
	}
	
	public void setMessage(String p_Message) {
		m_Message = p_Message;
	}
	
	public void setSuccess(boolean p_Success) {
		m_Success = p_Success;
	}

	/**
	 * Changes this object and returns it for chaining; no copy is made.
	 */
	public JSonResult<T> withMessage(String p_Message) {
		m_Message = p_Message;
		return this;
	}
}
