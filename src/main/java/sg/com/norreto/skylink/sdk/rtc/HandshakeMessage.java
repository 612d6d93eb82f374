package sg.com.norreto.skylink.sdk.rtc;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Peer's handshake settings, as sent in "enter", "welcome" and "restart": its weight, which
 * decides who offers, and whether it uses a data channel and ICE restarts.
 */
class HandshakeMessage {

    private static final Random random = new Random();

    private long weight;
    private boolean enableDataChannel;
    private boolean enableIceRestart;

    HandshakeMessage() {
    }

    /**
     * Our own settings, with a new random weight.
     */
    HandshakeMessage(SkylinkConfig config) {
        weight = random.nextInt(Integer.MAX_VALUE);
        enableDataChannel = config.isEnableDataChannel();
        enableIceRestart = true;
    }

    /**
     * A remote Peer's settings from its message.
     *
     * @param defaultWeight the weight to use when the message has none.
     */
    HandshakeMessage(JSONObject json, long defaultWeight) {
        weight = json.optLong("weight", defaultWeight);
        enableDataChannel = Utils.jsonGetBoolean(json, "enableDataChannel", false);
        enableIceRestart = Utils.jsonGetBoolean(json, "enableIceRestart", false);
    }

    void putInto(JSONObject json) throws JSONException {
        json.put("weight", weight);
        json.put("enableDataChannel", enableDataChannel);
        json.put("enableIceRestart", enableIceRestart);
    }

    long getWeight() {
        return weight;
    }

    void setWeight(long weight) {
        this.weight = weight;
    }

    boolean isEnableDataChannel() {
        return enableDataChannel;
    }

    boolean isEnableIceRestart() {
        return enableIceRestart;
    }
}
