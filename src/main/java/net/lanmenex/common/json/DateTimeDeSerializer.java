/*
 * Turns a JSON string into a Date by trying each given DateFormat in order and returning the first
 * successful parse. A non-null time zone is set on every passed format, so those format objects
 * are changed for their other holders too.
 */
package net.lanmenex.common.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class DateTimeDeSerializer implements JsonDeserializer<Date> {

	private final String LOG_TAG = getClass().getName();

	private List<DateFormat> listDateFormat;

	public DateTimeDeSerializer(final TimeZone timeZone, DateFormat... variableArgsDateFormat) {
		super();
		// With no formats every parse would fail, so construction is refused.
		if (variableArgsDateFormat.length < 1) {
			throw new IllegalStateException("no date format provided");
		}
		listDateFormat = new LinkedList<>();

		for (DateFormat dateFormat : variableArgsDateFormat) {
			listDateFormat.add(dateFormat);
			if(timeZone != null) {
				dateFormat.setTimeZone(timeZone);
			}
		}
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		ParseException currentParseException = null;
		// Order matters: DateFormat.parse accepts a matching prefix and ignores leftover text, so
		// a date-only pattern placed first would accept a string with a time and drop the time.
		for (DateFormat dateFormat : listDateFormat) {
			try {
				return dateFormat.parse(json.getAsJsonPrimitive().getAsString());
			} catch (ParseException e) {
				currentParseException = e;
				if(!(dateFormat instanceof SimpleDateFormat)){
					// no special handling for other formats
				}
			}
		}
		// Reached only when every format failed; the last ParseException becomes the cause.
		throw new JsonParseException("wrong date format (and alternatives): " + json.getAsJsonPrimitive().getAsString(), currentParseException);
	}
}
