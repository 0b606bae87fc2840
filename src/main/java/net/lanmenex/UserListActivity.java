/*
 * Shows the recently used accounts from RecentUserStore as a single-choice list and returns the
 * one picked to the calling activity. Tapping a row only records the name. The check action in the
 * toolbar sends the name back as the SELECTED_USER extra with RESULT_OK, while the back button
 * returns RESULT_CANCELED. When there are no recent users, an empty-state view replaces the list.
 */
package net.lanmenex;

import app.chat.RecentUserStore;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserListActivity extends BaseActivity {

    private final String logTag = this.getClass().getName();
    /**
     * Holds the names from RecentUserStore; each row's value is cast to String both when bound and
     * when clicked.
     */
    private List users;
    /**
     * Stays null until a row is tapped, so confirming without a selection returns a null
     * SELECTED_USER extra.
     */
    private String selectedUser;


    /**
     * Fills the text view of each checked list row. On Android M and later, where the color lookup
     * taking a theme exists, the check mark is also tinted with the app's green color list.
     */
    private void bindUserItem(final View view, final String userName) {
        final TextView viewUser = (TextView) view;
        viewUser.setText(userName);
        if (viewUser instanceof CheckedTextView && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ColorStateList colorStateList = getResources().getColorStateList(R.color.green_lanmenex, null);
            ((CheckedTextView) viewUser).setCheckMarkTintList(colorStateList);
        }
    }

    private void onUserClicked(AdapterView<?> adapterView, View view, int position, long id) {
        this.selectedUser = (String) adapterView.getItemAtPosition(position);
        Log.d(logTag, " clicked on " + this.selectedUser);
    }


    @Override
    protected int getTitleResId() {
        return R.string.recent_account_label;
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        final Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        this.setupToolbar(true, false);

        this.users = new LinkedList();
        final RecentUserStore recentUserStore = new RecentUserStore();
        this.users.addAll(recentUserStore.getRecentUsers(getApplicationContext()));
        final ListView listView = (ListView) findViewById(R.id.user_list_userListView);
        final View emptyView = findViewById(R.id.emptyResult);

        if (users.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            final Map<Integer, ViewBinder> viewBinderHelper = new HashMap();
            // Only android.R.id.text1, the text view of simple_list_item_checked, is bound, and it
            // goes through bindUserItem.
            ViewBinder viewBinder = (v, value) -> bindUserItem(v, (String) value);
            viewBinderHelper.put(android.R.id.text1, viewBinder);
            ListAdapter dataAdapter = new FilterableSpinnerAdapter(this,
                    users, android.R.layout.simple_list_item_checked, viewBinderHelper);
            listView.setAdapter(dataAdapter);
            listView.setOnItemClickListener((view, view1, position, id) -> {
                this.onUserClicked(view, view1, position, id);
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 1 is the value onOptionsItemSelected checks to confirm the choice; the empty
        // title leaves only the check icon.
        final MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, "");
        item.setIcon(R.drawable.ic_check_black_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == 1) {
            this.returnSelectedUser(this.selectedUser);
            return true;
        }
        // Any other item returns false without reaching the superclass handler.
        return false;
    }

    public void returnSelectedUser(final String user) {
        Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
        final Intent myIntent = new Intent();
        myIntent.putExtra("SELECTED_USER", user);
        setResult(RESULT_OK, myIntent);
        // Calls the superclass back handling directly, skipping this class's onBackPressed so that
        // its RESULT_CANCELED does not replace the RESULT_OK just set.
        super.onBackPressed();
    }

}
