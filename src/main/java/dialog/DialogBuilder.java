/*
 * Adds a title text size to the appcompat AlertDialog.Builder and applies it when the dialog is
 * shown, after the dialog's layout holds the title view.
 */
package dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog builder: an AlertDialog.Builder that can also set the title's text size
 * and a custom content view.
 */
public class DialogBuilder extends AlertDialog.Builder {
    /**
     * Zero by default, which keeps the theme's title size, and a negative value is treated the
     * same way.
     */
    private int titleSizeSp;

    public DialogBuilder(Context context) {
        super(context);
    }

    public DialogBuilder setTitleSize(int sp) {
        this.titleSizeSp = sp;
        return this;
    }

    public DialogBuilder setCustomView(View view) {
        setView(view);
        return this;
    }

    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        if (titleSizeSp > 0) {
            // A later setOnShowListener call on the returned dialog replaces this listener, and
            // the title size is then lost.
            dialog.setOnShowListener(d -> {
                TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                if (title != null) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSizeSp);
                }
            });
        }
        return dialog;
    }
}
