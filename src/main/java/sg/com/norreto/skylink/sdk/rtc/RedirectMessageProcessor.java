/*
 * Reads a "redirect" message's action and info: an action of "reject", in any letter case, fails
 * the connection attempt with the info text, and any other action, including a missing one,
 * becomes a warning with code 0. A missing info falls back to a default text.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "redirect": the signaling server turned our join away (action "reject"), or warns us.
 */
class RedirectMessageProcessor implements MessageProcessor {
    private final static String LOG_TAG = RedirectMessageProcessor.class.getName();
    private SkylinkConnection skylinkConnection;

    @Override
    public void process(JSONObject jsonObject) throws JSONException {
        String action = Utils.jsonGetString(jsonObject, "action", "");
        String info = Utils.jsonGetString(jsonObject, "info", "Redirected by the Server.");
        if ("reject".equalsIgnoreCase(action)) {
            skylinkConnection.connectionService.connectFailed(info);
        } else {
            skylinkConnection.notifyWarning(0, info, LOG_TAG);
        }
    }

    @Override
    public void setSkylinkConnection(SkylinkConnection skylinkConnection) {
        this.skylinkConnection = skylinkConnection;
    }
}
