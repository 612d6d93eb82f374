/*
 * Holds a Peer's user data, its send flags and its mute flags, and converts them to and from the
 * "userInfo" JSON of signaling messages. The config constructor sets only the send flags, leaving
 * both mutes false and userData null. The JSON constructor falls back to false or null for every
 * missing piece. toJson writes settings.audio/video, mediaStatus.audioMuted/videoMuted and
 * userData in the shape the JSON constructor reads, so a round trip keeps every value. The send
 * flags can only be set by a constructor.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Peer's user data, the media it sends and its mute state, as carried in the "userInfo" of
 * signaling messages.
 */
public class UserInfo {

    private Object userData;
    private boolean audio;
    private boolean video;
    private boolean audioMuted;
    private boolean videoMuted;

    public UserInfo() {
    }

    UserInfo(SkylinkConfig config) {
        // Only the send side of the config is read here.
        audio = config.hasAudioSend();
        video = config.hasVideoSend();
    }

    /**
     * @param json the "userInfo" of a message; null gives an empty UserInfo.
     */
    UserInfo(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing "settings" leaves settings null, and jsonGetBoolean returns its default for a
        // null object. Both flags then stay false, and the same holds for "mediaStatus" below.
        JSONObject settings = Utils.jsonGetJson(json, "settings", null);
        audio = Utils.jsonGetBoolean(settings, "audio", false);
        video = Utils.jsonGetBoolean(settings, "video", false);
        JSONObject mediaStatus = Utils.jsonGetJson(json, "mediaStatus", null);
        audioMuted = Utils.jsonGetBoolean(mediaStatus, "audioMuted", false);
        videoMuted = Utils.jsonGetBoolean(mediaStatus, "videoMuted", false);
        // isNull is true both for a missing key and for a JSON null, so either gives a null
        // userData. Any other value, such as a string, number, object or array, is kept as it
        // came.
        userData = json.isNull("userData") ? null : json.opt("userData");
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("settings", new JSONObject().put("audio", audio).put("video", video));
        json.put("mediaStatus", new JSONObject().put("audioMuted", audioMuted)
                .put("videoMuted", videoMuted));
        // JSONObject.put with a null value removes the key, so NULL is used to keep "userData"
        // present. The JSON constructor reads it back as null.
        json.put("userData", userData == null ? JSONObject.NULL : userData);
        return json;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public boolean hasAudio() {
        return audio;
    }

    public boolean hasVideo() {
        return video;
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }
}
