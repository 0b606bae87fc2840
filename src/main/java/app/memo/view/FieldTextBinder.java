/*
 * Writes the value of a reflected field of an object into a TextView as text, using the same
 * SerializedName-then-Java-name lookup as DateFieldBinder. Text is cleared first, so a missing
 * field or any failure leaves the view empty. CharSequence values go in as they are, enums go
 * through the label provider when one is set, and everything else uses toString.
 */
package app.memo.view;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.google.gson.annotations.SerializedName;
import app.ui2.ViewBinder;

public class FieldTextBinder implements ViewBinder {
    private final String tag = ("net.lanmenex" + getClass().getSimpleName());
    /**
     * When null, enum values fall back to toString.
     */
    private EnumLabelProvider labelProvider = null;
    private final String fieldName;

    public FieldTextBinder(String fld) {
        this.fieldName = fld;
    }

    public FieldTextBinder(String fld, EnumLabelProvider labelProviderArg) {
        this.fieldName = fld;
        this.labelProvider = labelProviderArg;
    }

    private void setTextValue(TextView target, Object fieldValue) {
        if (fieldValue == null) {
            target.setText("");
        } else if (fieldValue instanceof CharSequence) {
            target.setText((CharSequence) fieldValue);
        } else if (!(fieldValue instanceof Enum) || this.labelProvider == null) {
            target.setText(fieldValue.toString());
        } else {
            target.setText(this.labelProvider.labelFor((Enum) fieldValue));
        }
    }

    private Field findAnnotatedField(Object value) {
        for (Field one : value.getClass().getDeclaredFields()) {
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
        Field one = null;
        try {
            ((TextView) rootView).setText("");
            // A null entity throws inside the lookup; the general catch logs it and the cleared
            // text stays.
            one = findAnnotatedField(entity);
            if (one == null) {
                Log.e(this.tag, "No such field :" + this.fieldName + " class:" + entity.getClass().getName());
                return;
            }
            one.setAccessible(true);
            setTextValue((TextView) rootView, one.get(entity));
        } catch (IllegalAccessException e) {
            Log.e(this.tag, "fails on field :" + (one == null ? "null" : one.getName()), e);
        } catch (Exception e2) {
            Log.e(this.tag, "other exception: ", e2);
        }
    }
}
