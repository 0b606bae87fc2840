/*
 * Shows a special availability event read-only, taken from the "element" extra. Without that extra
 * it shows an error toast and finishes before building anything. Otherwise onCreate prepares the
 * day and time formats, and showEventDetails fills the footer with the approval state, the date if
 * set, the start–end range, and the user's and approver's notes when they are not empty.
 */
package net.lanmenex;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import net.lanmenex.common.bean.availability.SpecialEvent;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.Utils;

public class DispoSpecialEventUnmodifiableDetailActivity extends DetailsBaseActivity {

  private final String tag = getClass().getName();

  private SpecialEvent event = null;

  private SimpleDateFormat dayFormat;
  private SimpleDateFormat timeFormat;

  /**
   * The footer is emptied first, so calling this again replaces the rows instead of adding to
   * them. Both notes use the same note label.
   */
  protected void showEventDetails(SpecialEvent event) {
    LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
    footer.removeAllViews();

    footer.addView(createStateView(getResources().getText(R.string.approvalState),
        event.getState()));
    if (event.getEventDate() != null) {
      footer.addView(
          createFieldView(R.string.date,
              dayFormat.format(event.getEventDate())));
    }
    footer.addView(createDateRangeView(
        getResources().getString(R.string.from_period),
        event.getStartHour(),
        getResources().getString(R.string.to_period),
        event.getEndHour(), timeFormat, true));
    if (!StringUtil.isEmpty(event.getNote())) {
      footer.addView(createFieldView(R.string.note,
          event.getNote()));
    }
    if (!StringUtil.isEmpty(event.getNoteFromApprover())) {
      footer.addView(createFieldView(R.string.note,
          event.getNoteFromApprover()));
    }
  }

  @Override
  protected int getTitleResId() {
    return R.string.DemandeIndispo;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dispo_specialevent_unmodifiable_detail);
    Bundle extra = this.getIntent().getExtras();
    // Returning right after finish skips the format setup and display, which need the event.
    if ((extra != null) && extra.containsKey("element"))
      event = (SpecialEvent) extra.getSerializable("element");
    else {
      Toast.makeText(getApplicationContext(), R.string.erreurReponseServeur, Toast.LENGTH_SHORT)
          .show();
      finish();
      return;
    }

    // Includes the weekday name, in the configuration locale.
    dayFormat = new SimpleDateFormat("EEE d MMMM yyyy", getResources().getConfiguration().locale);

    String format = Utils.getDefaultTimeFormat(this);
    timeFormat = new SimpleDateFormat(format);

    Log.d(tag, "display details of event");
    showEventDetails(event);
  }
}
