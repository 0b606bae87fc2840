/*
 * Supplies rows for a spinner from a plain list, inflating one layout for the closed view and
 * another for the drop-down, and fills them through ViewBinder objects keyed by view id. getView
 * and getDropDownView both go through bindView, which reuses a recycled view when one is given.
 * The Filter copies the list under a shared lock on its worker thread, then replaces the list
 * contents on the UI thread before notifying observers.
 */
package app.ui2;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterableSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, Filterable {

    private String logTag = getClass().getName();
    private int dropDownResource;
    private int resource;
    private List items;
    /**
     * Guards items between the filter's worker-thread copy and the UI-thread replacement in
     * publishResults.
     */
    private final Object lock = new Object();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Because this is a Hashtable, a null key or binder in the map passed to the constructor
     * throws at putAll.
     */
    private Map<Integer, ViewBinder> viewBindings = new Hashtable<>();

    public FilterableSpinnerAdapter(Context ctx, List items, int resource, Map<Integer, ? extends ViewBinder> viewBindings) {
        this.context = ctx;
        this.resource = resource;
        // The list is stored, not copied, so filtering clears and refills the caller's own list;
        // null becomes an empty list.
        this.items = items == null ? new ArrayList(0) : items;
        this.viewBindings.putAll(viewBindings);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View bindView(int position, View view, ViewGroup parent, int res) {

        if (null == view) {
            view = inflater.inflate(res, parent, false);
        }

        // A binder registered for the root view's own id binds the root, then each registered id
        // is looked up inside the row and its binder receives that sub-view and the item, which is
        // null when the position is out of range.
        try {
            Object o = getItem(position);
            final ViewBinder myViewBinder = viewBindings.get(view.getId());
            if (viewBindings.get(view.getId()) != null) {
                myViewBinder.bind(view, o);
            }
            Set<Integer> ids = viewBindings.keySet();
            for (Integer id : ids) {
                View sub = view.findViewById(id);
                final ViewBinder vb = viewBindings.get(id);
                vb.bind(sub, o);
            }

        } catch (ClassCastException e) {
            Log.e("Adapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "Adapter requires the resource ID to be a TextView", e);
        }

        return view;
    }

    /**
     * getDropDownView inflates this layout, and the field stays 0 until this is called.
     */
    public void setDropDownViewResource(int resource) {
        this.dropDownResource = resource;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, dropDownResource);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position yields null instead of throwing, so binders must accept a null
        // item.
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, resource);
    }

    private Filter filter = new Filter() {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                items.clear();
                items.addAll((List) results.values);
            }
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both branches copy every item, so the result is the whole current list whatever the
            // constraint.
            List listCopy = new ArrayList();
            synchronized (lock) {
                if (constraint == null || constraint.length() == 0) {
                    listCopy.addAll(items);
                } else {
                    listCopy.addAll(items);
                }
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = listCopy;
            return filterResults;
        }
    };
}
