package sg.com.norreto.skylink.sdk.rtc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers shared by the SDK: lock logging, log tags, abort checks, JSON reading, the App Server
 * request and SDP edits.
 */
final class Utils {

    private static final String TAG = Utils.class.getName();

    // Request codes handed to the app must fit in the lower 16 bits.
    private static final AtomicInteger idCounter =
            new AtomicInteger((int) (Math.random() * 30000) + 1);

    /**
     * Media sections of an SDP.
     */
    enum SdpMedia {
        AUDIO("audio"),
        VIDEO("video"),
        DATA("application");

        final String mediaName;

        SdpMedia(String mediaName) {
            this.mediaName = mediaName;
        }
    }

    private Utils() {
    }

    // *** Lock logging ***

    static void lockWaiting(Object lock) {
        logLock("waiting for", lock, null);
    }

    static void lockWaiting(Object lock, String tag) {
        logLock("waiting for", lock, tag);
    }

    static void lockWaiting(Object lock, Class tag) {
        logLock("waiting for", lock, tag.getName());
    }

    static void lockAcquired(Object lock) {
        logLock("acquired", lock, null);
    }

    static void lockAcquired(Object lock, String tag) {
        logLock("acquired", lock, tag);
    }

    static void lockAcquired(Object lock, Class tag) {
        logLock("acquired", lock, tag.getName());
    }

    static void lockReleased(Object lock) {
        logLock("released", lock, null);
    }

    static void lockReleased(Object lock, String tag) {
        logLock("released", lock, tag);
    }

    static void lockReleased(Object lock, Class tag) {
        logLock("released", lock, tag.getName());
    }

    /**
     * The U forms are used on the paths that the logger itself takes (getInstance, hasInstance),
     * so they log nothing, or logging would call back into them.
     */
    static void lockWaitingU(Object lock) {
    }

    static void lockAcquiredU(Object lock) {
    }

    static void lockReleasedU(Object lock) {
    }

    private static void logLock(String action, Object lock, String tag) {
        String name = lock instanceof NamedTask ? ((NamedTask) lock).getName() : String.valueOf(lock);
        SkylinkLogger.logVerbose(TAG, "[Lock]<" + SkylinkConnection.getThreadName() + "> "
                + action + " " + name + (tag == null ? "" : " at " + tag) + ".");
    }

    // *** Log tags ***

    /**
     * @return "[Class.method:line]" of the method that called the caller of this method.
     */
    static String getLockTag() {
        return getCallerTag(1);
    }

    /**
     * @param depth 0 for the method that calls getCallerTag, 1 for its caller, and so on.
     * @return "[Class.method:line]" of that stack frame.
     */
    static String getCallerTag(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method, 2 is our caller.
        int index = 2 + depth;
        if (index >= stack.length) {
            return "[unknown]";
        }
        StackTraceElement element = stack[index];
        String className = element.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return "[" + className + "." + element.getMethodName() + ":" + element.getLineNumber() + "]";
    }

    /**
     * @return "[Class][method]" of the method that calls this.
     */
    static String getMethodTag() {
        StackTraceElement element = Thread.currentThread().getStackTrace()[3];
        String className = element.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return "[" + className + "][" + element.getMethodName() + "]";
    }

    /**
     * Asks the AbortPolicy whether the work should stop, and logs the reason if so.
     */
    static boolean shouldAbortnLog(String logTag, String peerId, Class caller) {
        return SkylinkCommonFactory.getInstance().shouldAbortnLog(
                logTag + "(" + caller.getSimpleName() + ") ", peerId);
    }

    // *** JSON ***

    static String jsonGetString(JSONObject json, String key, String defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    static boolean jsonGetBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defaultValue;
        }
        return json.optBoolean(key, defaultValue);
    }

    static JSONObject jsonGetJson(JSONObject json, String key, JSONObject defaultValue) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? defaultValue : value;
    }

    static JSONArray jsonGetArray(JSONObject json, String key, JSONArray defaultValue) {
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? defaultValue : value;
    }

    // *** Misc ***

    /**
     * @return a new id, unique in this process, from 1 to 65535.
     */
    static int generateId() {
        return (idCounter.getAndIncrement() % 65535) + 1;
    }

    /**
     * Reads an option from the system properties.
     *
     * @return the option's value, or null when it is not set.
     */
    static Boolean getBooleanOption(Object context, String key) {
        String value = System.getProperty(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    static String convertInputStreamToString(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            SkylinkLogger.logDebug(TAG, "[convertInputStreamToString] " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the App Server path for a room: appKey/room/start/duration?user=name, with the start
     * time in UTC ISO-8601.
     */
    static String getSkylinkConnectionString(String roomName, String appKey, String user,
                                             Date startTime, int duration) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return encode(appKey) + "/" + encode(roomName) + "/" + encode(format.format(startTime))
                + "/" + duration + "?user=" + encode(user);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // *** SDP edits ***

    /**
     * Moves the payload types of the given codec to the front of the audio (or video) m-line.
     */
    static String preferCodec(String sdp, String codec, boolean isAudio) {
        String[] lines = sdp.split("\r\n");
        String mediaPrefix = isAudio ? "m=audio " : "m=video ";
        int mLineIndex = -1;
        List<String> payloads = new ArrayList<String>();
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + Pattern.quote(codec) + "(/\\d+)+$",
                Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                if (mLineIndex != -1) {
                    break;
                }
                if (lines[i].startsWith(mediaPrefix)) {
                    mLineIndex = i;
                }
                continue;
            }
            if (mLineIndex != -1) {
                Matcher matcher = rtpmap.matcher(lines[i]);
                if (matcher.matches()) {
                    payloads.add(matcher.group(1));
                }
            }
        }
        if (mLineIndex == -1 || payloads.isEmpty()) {
            return sdp;
        }
        // m=<media> <port> <proto> <fmt> ...
        List<String> parts = new ArrayList<String>(Arrays.asList(lines[mLineIndex].split(" ")));
        if (parts.size() <= 3) {
            return sdp;
        }
        List<String> formats = new ArrayList<String>(parts.subList(3, parts.size()));
        formats.removeAll(payloads);
        formats.addAll(0, payloads);
        StringBuilder mLine = new StringBuilder(String.join(" ", parts.subList(0, 3)));
        for (String format : formats) {
            mLine.append(' ').append(format);
        }
        lines[mLineIndex] = mLine.toString();
        return joinSdp(lines);
    }

    /**
     * Sets opus to stereo or mono, following the config.
     */
    static String modifyStereoAudio(String sdp, SkylinkConfig config) {
        Matcher opus = Pattern.compile("a=rtpmap:(\\d+) opus/48000", Pattern.CASE_INSENSITIVE)
                .matcher(sdp);
        if (!opus.find()) {
            return sdp;
        }
        String stereo = config.isStereoAudio() ? "1" : "0";
        String[] lines = sdp.split("\r\n");
        String fmtp = "a=fmtp:" + opus.group(1) + " ";
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(fmtp)) {
                String params = lines[i].substring(fmtp.length())
                        .replaceAll(";?\\s*(sprop-)?stereo=\\d", "");
                lines[i] = fmtp + params + ";stereo=" + stereo + ";sprop-stereo=" + stereo;
            }
        }
        return joinSdp(lines);
    }

    /**
     * Caps the bandwidth of one media section with a "b=AS" line after its "c=" line.
     *
     * @return the edited SDP, or null when the SDP has no such section to edit.
     */
    static String limitBitrate(String sdp, int kbps, SdpMedia media) {
        String[] lines = sdp.split("\r\n");
        List<String> out = new ArrayList<String>();
        boolean inSection = false;
        boolean edited = false;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                inSection = line.startsWith("m=" + media.mediaName + " ");
            } else if (inSection && line.startsWith("b=AS:")) {
                continue;
            }
            out.add(line);
            if (inSection && line.startsWith("c=")) {
                out.add("b=AS:" + kbps);
                edited = true;
            }
        }
        if (!edited) {
            return null;
        }
        return joinSdp(out.toArray(new String[0]));
    }

    static String sdpAudioSendOnly(String sdp) {
        return sdpSendOnly(sdp, SdpMedia.AUDIO);
    }

    static String sdpVideoSendOnly(String sdp) {
        return sdpSendOnly(sdp, SdpMedia.VIDEO);
    }

    private static String sdpSendOnly(String sdp, SdpMedia media) {
        String[] lines = sdp.split("\r\n");
        boolean inSection = false;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                inSection = lines[i].startsWith("m=" + media.mediaName + " ");
            } else if (inSection && lines[i].equals("a=sendrecv")) {
                lines[i] = "a=sendonly";
            }
        }
        return joinSdp(lines);
    }

    private static String joinSdp(String[] lines) {
        return String.join("\r\n", lines) + "\r\n";
    }
}
