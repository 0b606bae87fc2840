/*
 * Static accessor that returns the single object held by SharedInstanceHolder.
 */
package app.shared;

public abstract class SharedInstanceAccess {

    public static final SharedInstance getSharedInstance() {

        return SharedInstanceHolder.getInstance();
    }
}
