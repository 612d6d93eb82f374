package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles one type of signaling message.
 */
interface MessageProcessor {

    void process(JSONObject jsonObject) throws JSONException;

    void setSkylinkConnection(SkylinkConnection skylinkConnection);
}
