package app.ui2;

import android.view.View;

/**
 * Fills one view of a list row from the row's item.
 */
public interface ViewBinder<T> {
    void bind(View view, T data);
}
