package app.resources;

/**
 * Holds a fixed id literal and is never instantiated.
 */
public abstract class ViewIds {

	// view resource id
	public static final int VIEW_ID = 2131363041;

}
