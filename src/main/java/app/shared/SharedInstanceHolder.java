/*
 * Holds one SharedInstance, built eagerly at class initialization from five DefaultValues.create()
 * results, and returns that same object on every call.
 */
package app.shared;

import app.defaults.DefaultValues;

public abstract class SharedInstanceHolder {

    private final static SharedInstance INSTANCE = new app.shared.SharedInstanceImpl(
            DefaultValues.create(),
            DefaultValues.create(),
            DefaultValues.create(),
            DefaultValues.create(),
            DefaultValues.create()
    );

    public static final SharedInstance getInstance() {

        return INSTANCE;
    }
}
