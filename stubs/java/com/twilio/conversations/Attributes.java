// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import org.json.JSONObject;

/**
 * Free-form JSON attached to a participant or a user.
 */
public final class Attributes {

    private final JSONObject jsonObject;

    public Attributes(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** May be null when the attributes hold no JSON object. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
