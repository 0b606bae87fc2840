/*
 * Shows a date held in a field of any object in a TextView, finding the field by reflection. The
 * field is the first declared field whose Gson SerializedName equals the given name, else a
 * declared field with exactly that Java name; inherited fields are not searched. A Date is
 * formatted directly and a Long is read as epoch milliseconds; other types and null values leave
 * the text unchanged. Failures are logged, not thrown.
 */
package app.memo.view;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.google.gson.annotations.SerializedName;
import app.ui2.ViewBinder;

public class DateFieldBinder implements ViewBinder {
    private final DateFormat dateFormat;
    private final String fieldName;
    /**
     * No separator is added, so this binder logs under net.lanmenexDateFieldBinder.
     */
    private final String tag = ("net.lanmenex" + getClass().getSimpleName());

    public DateFieldBinder(String fld, String pattern, Locale appLocale) {
        this.fieldName = fld;
        if (appLocale == null) {
            appLocale = Locale.getDefault();
        }
        this.dateFormat = new SimpleDateFormat(pattern, appLocale);
    }

    /**
     * Two-digit day and full month name with no year, in the locale given to the constructor.
     */
    public static String defaultPattern() {
        return "dd MMMM";
    }

    private void setDateText(View rootView, Date date) {
        try {
            if (date == null) {
                ((TextView) rootView).setText("");
            } else {
                ((TextView) rootView).setText(this.dateFormat.format(date));
            }
        } catch (Exception e) {
            Log.e(this.tag, "invalid date " + date);
        }
    }

    private Field findAnnotatedField(Object value) {
        for (Field one : value.getClass().getDeclaredFields()) {
            // An annotated match wins over a field whose Java name equals fieldName.
            if (one.isAnnotationPresent(SerializedName.class) && one.getAnnotation(SerializedName.class).value().equals(this.fieldName)) {
                return one;
            }
        }
        try {
            return value.getClass().getDeclaredField(this.fieldName);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @Override
    public void bind(View rootView, Object entity) {
        if (entity != null) {
            Field one = null;
            try {
                one = findAnnotatedField(entity);
                if (one == null) {
                    Log.e(this.tag, "No such field :" + this.fieldName + " class:" + entity.getClass().getName());
                    return;
                }
                one.setAccessible(true);
                Object fieldValue = one.get(entity);
                // Unlike FieldTextBinder, the view is not cleared first, so a null value keeps
                // whatever text it had.
                if (fieldValue != null) {
                    if (rootView instanceof TextView) {
                        if (fieldValue instanceof Date) {
                            setDateText(rootView, (Date) fieldValue);
                        } else if (fieldValue instanceof Long) {
                            Calendar c = Calendar.getInstance();
                            // Calendar.getInstance uses the device time zone, so 0L shows the
                            // local date at the epoch.
                            c.setTimeInMillis(((Long) fieldValue).longValue());
                            setDateText(rootView, c.getTime());
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                Log.e(this.tag, "fails on field :" + (one == null ? "null" : one.getName()), e);
            } catch (Exception e2) {
                Log.e(this.tag, "another one : ", e2);
            }
        }
    }
}
