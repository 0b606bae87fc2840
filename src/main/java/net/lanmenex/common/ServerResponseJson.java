/*
 * Reads the outcome and user-facing text of a server reply from its JSON result payload, treating
 * a missing payload as neither success nor error.
 */
package net.lanmenex.common;

import net.lanmenex.common.json.JSonResult;

public class ServerResponseJson<T> extends ServerResponse<JSonResult<T>> {

    public String getMessage() {
        String message = "Error Protocol - No Payload.";

        JSonResult<T> payLoad = getPayLoad();
        // Prefers a non-empty message and otherwise falls back to the description, which may
        // itself be null.
        if (payLoad != null)
            message = (payLoad.getMessage() != null && !payLoad.getMessage().isEmpty()) ? payLoad.getMessage() : payLoad.getDescription();

        return message;
    }

    public boolean isError() {
        JSonResult<T> payLoad = getPayLoad();
        return payLoad != null && !payLoad.isSuccess();
    }

    public boolean isSuccess() {
        JSonResult<T> payLoad = getPayLoad();
        return payLoad != null && payLoad.isSuccess();
    }

}
