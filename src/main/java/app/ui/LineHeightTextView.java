/*
 * Text view that sets its line height from a text appearance style when the theme attribute
 * textAppearanceLineHeightEnabled resolves true, treating it as true when unset. At construction
 * it uses the android:textAppearance style only if the view's own attributes, default style and
 * theme give no line height. Later setTextAppearance calls reapply it from the new appearance. In
 * both paths the platform android:lineHeight beats the Material lineHeight, and a missing value
 * leaves the current line height unchanged.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The context is wrapped with any Material theme overlay before reaching the superclass.
        // getContext() therefore returns the wrapped context, and applyStyleAttributes reads from
        // that context.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        this.applyStyleAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The superclass applies the appearance first, so the line height set afterwards overrides
        // whatever it left.
        super.setTextAppearance(context, resid);

        if (isLineHeightEnabled(context)) {
            final Resources.Theme theme = context.getTheme();
            applyLineHeight(theme, resid);
        }
    }

    private void applyLineHeight(Resources.Theme theme, int resId) {
        final int[] attrs = R.styleable.MaterialTextAppearance;
        // The array is recycled as soon as the value is read, before setLineHeight runs.
        final TypedArray array = theme.obtainStyledAttributes(resId, attrs);
        final int index = readFirstAttribute(
                getContext(),
                array,
                R.styleable.MaterialTextAppearance_android_lineHeight,
                R.styleable.MaterialTextAppearance_lineHeight
        );
        array.recycle();

        // The value is a pixel size, with -1 meaning neither attribute was found. For example, an
        // appearance with android:lineHeight of 20px passes 20, and an appearance without either
        // attribute changes nothing.
        if (index >= 0) {
            this.setLineHeight(index);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private void applyStyleAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Context context = this.getContext();

        // When the flag resolves false, construction leaves the line height to the superclass
        // alone.
        if (isLineHeightEnabled(context)) {
            final Resources.Theme theme = context.getTheme();

            // Only fall back to the text appearance when the view sets no line height itself
            if (!hasLineHeightAttribute(context, theme, attrs, defStyleAttr, defStyleRes)) {
                // -1 means no android:textAppearance was resolved for this view.
                final int resId = getLineHeightResourceId(theme, attrs, defStyleAttr, defStyleRes);
                if (resId != -1) {
                    applyLineHeight(theme, resId);
                }
            }
        }
    }

    private static int getLineHeightResourceId(Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray themeArray = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        final int appearanceResId = themeArray.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        themeArray.recycle();
        return appearanceResId;
    }

    // Returns the first non-negative dimension among the given attributes, or -1
    private static int readFirstAttribute(Context context, TypedArray typedArray, int... attributeIds) {
        int value = -1;
        // Stops at the first value of zero or more. For example, an absent android:lineHeight
        // gives -1, the loop tries the Material lineHeight, and a value of 24px ends the loop and
        // returns 24.
        for (int i = 0; i < attributeIds.length && value < 0; i++) {
            value = MaterialResources.getDimensionPixelSize(context, typedArray, attributeIds[i], -1);
        }
        return value;
    }

    private static boolean hasLineHeightAttribute(Context context, Resources.Theme theme, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray array = theme.obtainStyledAttributes(
                attrs,
                R.styleable.MaterialTextView,
                defStyleAttr,
                defStyleRes
        );

        final int index = readFirstAttribute(
                context,
                array,
                R.styleable.MaterialTextView_android_lineHeight,
                R.styleable.MaterialTextView_lineHeight
        );
        array.recycle();
        // A zero line height still counts as set, because only -1 is treated as absent.
        return index != -1;
    }
}
