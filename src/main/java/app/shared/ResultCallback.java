/*
 * Callback contract with three methods: one takes a command, a result and an error serializer
 * together, and two report success or failure separately.
 */
package app.shared;

import app.functions.Provider;
import app.serialization.ValueSerializer;
import app.types.TypeRef;

public interface ResultCallback {

    public void handleResult(TypeRef command, TypeRef result, ValueSerializer error);
    public void onSuccessEvent(TypeRef command, Provider result);
    public void onFailureEvent(TypeRef command, Provider error);
}
