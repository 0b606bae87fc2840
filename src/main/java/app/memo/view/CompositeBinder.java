/*
 * Passes each bind call to two binders in order, first then second; the array is public and
 * replaceable, and a null array makes bind do nothing.
 */
package app.memo.view;

import android.view.View;

import app.ui2.ViewBinder;

public class CompositeBinder implements ViewBinder {
    public ViewBinder[] binders;

    public CompositeBinder(ViewBinder one, ViewBinder two) {
        this.binders = new ViewBinder[]{one, two};
    }

    @Override
    public void bind(View rootView, Object item) {
        if (this.binders != null) {
            ViewBinder[] viewBinderArr = this.binders;
            int length = viewBinderArr.length;
            int i = 0;
            while (i < length) {
                viewBinderArr[i].bind(rootView, item);
                i++;
            }
        }
    }
}
