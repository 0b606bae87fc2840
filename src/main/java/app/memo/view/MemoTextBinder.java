/*
 * Fills a plain-text memo row with its title, a names line, the creation date as "d MMM yyyy" in
 * the resources locale, and the content, using empty text for null values. The names line lists
 * the recipients when the current employee sent the memo, and shows the sender's name otherwise.
 */
package app.memo.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.lanmenex.R;
import net.lanmenex.common.bean.memo.MemoAggregation;
import net.lanmenex.common.bean.memo.MemoEmployee;

public class MemoTextBinder extends AbstractItemBinder {
	private final String tag = getClass().getName();
	private final String employeeCode;
	private DateFormat dateFormat;

	public MemoTextBinder(String employeeCode, Resources resources) {
		this.employeeCode = employeeCode;
		Locale locale = resources.getConfiguration().locale;

		if (locale == null) {
			locale = Locale.getDefault();
		}

		this.dateFormat = new SimpleDateFormat("d MMM yyyy", locale);
	}

	@Override
	public void bindWithFlag(View view, Object memoA, Boolean detail) {
		this.bindMemo(view, (MemoAggregation) memoA, detail);
	}

	public void bindMemo(View view, MemoAggregation aggregation, Boolean detailed){
		if(view == null || aggregation == null){
			return;
		}
		TextView title = view.findViewById(R.id.title);
		String titlemem = aggregation.getMemoInformation().getTitle();
		title.setText(titlemem==null?"":titlemem);

		TextView author = view.findViewById(R.id.names);
		// The sender-side view lists recipients, because showing the current employee's own name
		// would say nothing.
		if(employeeCode.equals(aggregation.getMemoInformation().getFromEmployeCode())) {
			StringBuilder strBuilder = new StringBuilder();
			try {
				int cts = 0;
				int total = aggregation.getRecipients().size();
				// A separator goes only between names: three recipients give "A, B, C", because
				// cts reaches total after the last one.
				for(MemoEmployee emp : aggregation.getRecipients()) {
					strBuilder.append(emp.getEmployeeFullName());
					cts++;
					if(cts < total) {
						strBuilder.append(", ");
					}
				}
			}catch (Exception e) {
			}
			author.setText(strBuilder);
		} else {
			String emplFullName = aggregation.getMemoInformation().getFromEmployeFullName();
			author.setText(emplFullName != null ?  emplFullName : "");
		}

		// A date that cannot be formatted leaves the date text empty.
		try {
			TextView date = view.findViewById(R.id.date);
			date.setText("");
			date.setText(dateFormat.format(aggregation.getMemoInformation().getCreatedDate()));
		} catch (Exception e) {
		}

		TextView note = view.findViewById(R.id.noteTxt);
		String ncontent = aggregation.getMemoInformation().getContent();
		note.setText(ncontent != null ?  ncontent : "");
	}


}
