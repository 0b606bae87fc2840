/*
 * Builds a new Gson on each call: fields without SerializedName get upper camel case names
 * (userName becomes UserName), nulls are written, and Date uses the serializer and deserializer
 * below in the default time zone.
 */
package net.lanmenex.common.json;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class JsonManager {
	public static Gson getGson(){
		final GsonBuilder gsonBuilder = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.serializeNulls();

		// kk is the 1-24 hour, so half past midnight is written as 24:30; Z writes an offset such
		// as +0100.
		gsonBuilder.registerTypeAdapter(Date.class, new DateTimeSerializer(new SimpleDateFormat("yyyy-MM-dd kk:mm Z"), TimeZone.getDefault()));
		// formats are tried in this order when parsing
		gsonBuilder.registerTypeAdapter(Date.class, new DateTimeDeSerializer(TimeZone.getDefault(),
				new SimpleDateFormat("yyyy-MM-dd kk:mm Z"),
				new SimpleDateFormat("yyyy-MM-dd Z"),
				new SimpleDateFormat("yyyy-MM-dd kk:mm"),
				new SimpleDateFormat("yyyy-MM-dd")));

		return gsonBuilder.create();
	}
}
