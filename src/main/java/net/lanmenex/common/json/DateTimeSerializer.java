/*
 * Writes each Date as a JSON string through one DateFormat; a non-null time zone is set on that
 * passed format object itself, and the output follows that zone.
 */
package net.lanmenex.common.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeSerializer implements JsonSerializer<Date> {	

	private DateFormat m_DateFormat;
	
	public DateTimeSerializer(DateFormat dateFormat, final TimeZone timeZone){
		super();
		m_DateFormat = dateFormat;
		if(timeZone != null){
			m_DateFormat.setTimeZone(timeZone);
		}
	}

	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context){
		return new JsonPrimitive(m_DateFormat.format(src));
	}
}
