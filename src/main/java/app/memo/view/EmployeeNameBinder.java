package app.memo.view;

import android.view.View;
import android.widget.TextView;

import app.ui2.ViewBinder;
import net.lanmenex.common.bean.Employee;
import net.lanmenex.common.util.Utils;

/**
 * Binds {@link Employee} objects to {@link TextView}.
 */
public class EmployeeNameBinder implements ViewBinder {

	private final String logTag = this.getClass().getName();
    private boolean displayNameFirst = true;

	
    /* HELPER */
    private void setTextSafe(final TextView view, final Object obj) {
        // Null clears the text, so a reused view never keeps an earlier name. A CharSequence is
        // passed as is, and other objects use toString.
        if (obj == null) {
            view.setText("");
        } else if (obj instanceof CharSequence){
            view.setText((CharSequence) obj);
        } else {
            view.setText(obj.toString());
        }
    }
    
	
	@Override
	public void bind(View view, Object element) {
		bindEmployee(view, (Employee) element);
	}
	
	/**
	 * Being static, this ignores displayNameFirst and always uses the same single-argument format
	 * as the name-first path.
	 */
	public static String formatName(final Employee aEmployee){
		return Utils.nameDisplay(aEmployee);
	}

	private String formatEmployeeName(Employee aEmployee){
		if (aEmployee == null){
			return "";
		}
		
		if (this.displayNameFirst){
			return Utils.nameDisplay(aEmployee);
		}else{
			// The last name comes first, with an empty string as the third argument.
			return Utils.nameDisplay(aEmployee.getLastName(), aEmployee.getFirstName(), "");
		}
	}

	public void bindEmployee(View view, Employee element) {
		
		// A null employee leaves the view untouched, so it keeps whatever it showed before.
		if (element == null) {
			return;
		}
		
		// The view must itself be a TextView, or the cast throws.
		TextView employeeNameTextView = (TextView) view;
		
		
		String teamName = formatEmployeeName(element);
		setTextSafe(employeeNameTextView, teamName);
		
	}
	
	/**
	 * Builds a {@link EmployeeNameBinder} not toggable on name first or last (default is first)<br>
	 * Usable as {@link ViewBinder}.
	 */
	public EmployeeNameBinder() {
	}

	/**
	 * Builds a {@link EmployeeNameBinder} toggable on name first or last<br>
	 * Usable as {@link ViewBinder}.
	 * @param showFirstNameFirst true to display the first name before the last name
	 */
	public EmployeeNameBinder(final boolean showFirstNameFirst) {
		this.displayNameFirst  = showFirstNameFirst;
	}

}
