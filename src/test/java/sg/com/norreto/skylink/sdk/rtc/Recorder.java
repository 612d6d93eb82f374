/*
 * Collects SDK callbacks as text lines that tests can search. listenTo registers one Recorder for
 * all eight listener interfaces of a connection. Each callback then goes through record, which
 * joins the callback name and selected arguments with spaces, stores the line and passes it to the
 * optional echo consumer. has and count search the stored lines by prefix, and RemotePeer reuses
 * the static count on lines read from the other process. describe turns byte arrays into short
 * comparable text, both inside record and in tests that build expected lines.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.graphics.Point;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.listener.DataTransferListener;
import sg.com.norreto.skylink.sdk.listener.FileTransferListener;
import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.listener.MessagesListener;
import sg.com.norreto.skylink.sdk.listener.RecordingListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;
import sg.com.norreto.skylink.sdk.listener.StatsListener;

/**
 * Test listener for every SDK callback: each one is kept as a line "name arg1 arg2 ...".
 */
class Recorder implements LifeCycleListener, RemotePeerListener, MessagesListener,
        DataTransferListener, FileTransferListener, MediaListener, RecordingListener, StatsListener {

    /**
     * If callbacks arrive on a thread other than the one calling count, CopyOnWriteArrayList lets
     * the loop in count walk a snapshot while new lines are added.
     */
    final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * When set, this consumer receives every recorded line as well; RemotePeerProcess uses it to
     * print lines prefixed with "EV " for RemotePeer to read. Null means lines are only kept.
     */
    private final Consumer<String> echo;

    Recorder(Consumer<String> echo) {
        this.echo = echo;
    }

    Recorder() {
        this(null);
    }

    /**
     * Builds the name, then a space and each argument's string form. Byte arrays go through
     * describe, and a null argument becomes "null" via StringBuilder.append. For example,
     * record("onConnect", true, "ok") stores "onConnect true ok".
     */
    private void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof byte[] ? describe((byte[]) arg) : arg);
        }
        events.add(line.toString());
        if (echo != null) {
            echo.accept(line.toString());
        }
    }

    /**
     * Bytes are shown by length and hash, e.g. "5:12345".
     */
    static String describe(byte[] data) {
        // Arrays.hashCode depends on content, so arrays with equal bytes give equal text even
        // across JVMs. For {1, 2} the hash is 31 * (31 * 1 + 1) + 2 = 994, giving "2:994".
        return data.length + ":" + java.util.Arrays.hashCode(data);
    }

    boolean has(String prefix) {
        return count(prefix) > 0;
    }

    int count(String prefix) {
        return count(events, prefix);
    }

    /**
     * @return how many of the event lines start with prefix.
     */
    static int count(List<String> events, String prefix) {
        // A plain startsWith test. "onRemotePeerJoin" counts every join line whatever the peer,
        // and "onConnect false" counts each failed connect.
        int count = 0;
        for (String event : events) {
            if (event.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    @Override public void onConnect(boolean isSuccessful, String message) { record("onConnect", isSuccessful, message); }
    @Override public void onDisconnect(int errorCode, String message) { record("onDisconnect", errorCode, message); }
    @Override public void onLockRoomStatusChange(String peerId, boolean lockStatus) { record("onLockRoomStatusChange", peerId, lockStatus); }
    @Override public void onWarning(int errorCode, String message) { record("onWarning", errorCode, message); }
    @Override public void onReceiveLog(int infoCode, String message) { record("onReceiveLog", infoCode, message); }
    /**
     * Several callbacks keep only some arguments, so tests can match only on what is kept. Joins
     * omit hasDataChannel and permission requests omit wasExplicit. Progress lines keep the
     * percentage but not the file name, and views are reduced to whether they were non-null.
     */
    @Override public void onRemotePeerJoin(String peerId, Object userData, boolean hasDataChannel) { record("onRemotePeerJoin", peerId, userData); }
    @Override public void onRemotePeerConnectionRefreshed(String peerId, Object userData, boolean hasDataChannel, boolean media) { record("onRemotePeerConnectionRefreshed", peerId, userData); }
    @Override public void onRemotePeerUserDataReceive(String peerId, Object userData) { record("onRemotePeerUserDataReceive", peerId, userData); }
    @Override public void onOpenDataConnection(String peerId) { record("onOpenDataConnection", peerId); }
    @Override public void onRemotePeerLeave(String peerId, String message, UserInfo userInfo) { record("onRemotePeerLeave", peerId); }
    @Override public void onServerMessageReceive(String peerId, Object message, boolean isPublic) { record("onServerMessageReceive", peerId, message, isPublic); }
    @Override public void onP2PMessageReceive(String peerId, Object message, boolean isPublic) { record("onP2PMessageReceive", peerId, message, isPublic); }
    @Override public void onDataReceive(String peerId, byte[] data) { record("onDataReceive", peerId, data); }
    @Override public void onFileTransferPermissionRequest(String peerId, String fileName, boolean wasExplicit) { record("onFileTransferPermissionRequest", peerId, fileName); }
    @Override public void onFileTransferPermissionResponse(String peerId, String fileName, boolean granted) { record("onFileTransferPermissionResponse", peerId, fileName, granted); }
    @Override public void onFileTransferDrop(String peerId, String fileName, String reason, boolean isOutgoing) { record("onFileTransferDrop", peerId, fileName, reason); }
    @Override public void onFileSendComplete(String peerId, String fileName) { record("onFileSendComplete", peerId, fileName); }
    @Override public void onFileReceiveComplete(String peerId, String fileName) { record("onFileReceiveComplete", peerId, fileName); }
    @Override public void onFileSendProgress(String peerId, String fileName, double percentage) { record("onFileSendProgress", peerId, percentage); }
    @Override public void onFileReceiveProgress(String peerId, String fileName, double percentage) { record("onFileReceiveProgress", peerId, percentage); }
    @Override public void onLocalMediaCapture(SurfaceViewRenderer view) { record("onLocalMediaCapture", view != null); }
    @Override public void onRemotePeerAudioToggle(String peerId, boolean muted) { record("onRemotePeerAudioToggle", peerId, muted); }
    @Override public void onRemotePeerVideoToggle(String peerId, boolean muted) { record("onRemotePeerVideoToggle", peerId, muted); }
    @Override public void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer view) { record("onRemotePeerMediaReceive", peerId, view != null); }
    @Override public void onInputVideoResolutionObtained(int w, int h, int fps, SkylinkCaptureFormat format) { record("onInputVideoResolutionObtained", w, h, fps); }
    @Override public void onReceivedVideoResolutionObtained(String peerId, int w, int h, int fps) { record("onReceivedVideoResolutionObtained", peerId, w, h, fps); }
    @Override public void onSentVideoResolutionObtained(String peerId, int w, int h, int fps) { record("onSentVideoResolutionObtained", peerId, w, h, fps); }
    @Override public void onVideoSizeChange(String peerId, Point size) { record("onVideoSizeChange", peerId, size.x, size.y); }
    @Override public void onRecordingStart(String recordingId) { record("onRecordingStart", recordingId); }
    @Override public void onRecordingStop(String recordingId) { record("onRecordingStop", recordingId); }
    @Override public void onRecordingVideoLink(String recordingId, String peerId, String link) { record("onRecordingVideoLink", recordingId, peerId, link); }
    @Override public void onRecordingError(String recordingId, int errorCode, String message) { record("onRecordingError", recordingId, errorCode, message); }
    /**
     * Only the number of stats entries is kept, not their values.
     */
    @Override public void onWebrtcStatsReceived(String peerId, int direction, int mediaType, HashMap<String, String> stats) { record("onWebrtcStatsReceived", peerId, direction, mediaType, stats.size()); }
    @Override public void onTransferSpeedReceived(String peerId, int direction, int mediaType, double kbps) { record("onTransferSpeedReceived", peerId, direction, mediaType, kbps); }

    /**
     * Sets this recorder as every listener of the connection.
     */
    void listenTo(SkylinkConnection connection) {
        // Each setter gets the same object, so one events list receives the callbacks of every
        // listener type.
        connection.setLifeCycleListener(this);
        connection.setRemotePeerListener(this);
        connection.setMessagesListener(this);
        connection.setDataTransferListener(this);
        connection.setFileTransferListener(this);
        connection.setMediaListener(this);
        connection.setRecordingListener(this);
        connection.setStatsListener(this);
    }
}
