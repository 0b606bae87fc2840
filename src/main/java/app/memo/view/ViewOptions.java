/*
 * Immutable flags read by ScheduleItemBinder: whether to show the day, whether to hide the
 * employee name, and whether the warning sign may appear. The two-argument constructor sets
 * enabled to true.
 */
package app.memo.view;

public class ViewOptions {
	private final boolean showDate;
	private final boolean hideName;
	private final boolean enabled;

	public ViewOptions(boolean showDate, boolean hideName) {
		super();
		this.showDate = showDate;
		this.hideName = hideName;
		enabled = true;
	}

	public ViewOptions(boolean showDate, boolean hideName, boolean enabled) {
		super();
		this.showDate = showDate;
		this.hideName = hideName;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isShowDate() {
		return showDate;
	}

	public boolean isHideName() {
		return hideName;
	}

}
