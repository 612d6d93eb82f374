/*
 * Wires the example into the shared SkylinkConnection: onCreate registers four listeners that
 * print each event, sends messages back from the join and data-channel callbacks, then configures,
 * initialises and connects. The listeners are set before init and connectToRoom, so the connect
 * result can reach onConnect. onDestroy leaves the room on the same instance. All output goes
 * through print, so every line carries the user name.
 */
package sg.com.norreto.skylink.example;

import android.app.Activity;
import android.os.Bundle;

import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.adapter.LifeCycleAdapter;
import sg.com.norreto.skylink.sdk.adapter.MediaAdapter;
import sg.com.norreto.skylink.sdk.adapter.MessagesAdapter;
import sg.com.norreto.skylink.sdk.adapter.RemotePeerAdapter;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConfig;
import sg.com.norreto.skylink.sdk.rtc.SkylinkConnection;
import sg.com.norreto.skylink.sdk.rtc.SkylinkException;
import sg.com.norreto.skylink.sdk.rtc.UserInfo;

/**
 * Example app: joins the room named by the Intent extra "room" as the extra "user", prints what
 * arrives, and sends every Peer that joins one server message and, once their data channel is
 * open, one P2P message.
 */
public class ExampleActivity extends Activity {

    /**
     * The process-wide instance from getInstance, used by the callbacks to reply and by onDestroy
     * to disconnect.
     */
    private SkylinkConnection skylink;
    /**
     * Taken from the Intent extra "user". It is the log prefix, the name passed to connectToRoom
     * and part of every message text. It is null if the extra is missing.
     */
    private String user;

    /**
     * Writes to standard output with the user as prefix, e.g. user "alice" printing "leaving"
     * gives "[alice] leaving".
     */
    private void print(String line) {
        System.out.println("[" + user + "] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first, because print and every message text depend on it.
        user = getIntent().getStringExtra("user");
        skylink = SkylinkConnection.getInstance();
        skylink.setLifeCycleListener(new LifeCycleAdapter() {
            @Override public void onConnect(boolean ok, String message) { print("connected: " + ok + " " + message); }
            @Override public void onDisconnect(int code, String message) { print("disconnected: " + code + " " + message); }
            @Override public void onWarning(int code, String message) { print("warning: " + code + " " + message); }
        });
        skylink.setRemotePeerListener(new RemotePeerAdapter() {
            @Override public void onRemotePeerJoin(String peerId, Object userData, boolean hasDataChannel) {
                print("joined: " + peerId + " " + userData);
                // Sent as soon as the Peer joins. This goes through the server, so it does not
                // wait for a data channel.
                skylink.sendServerMessage(peerId, "server message from " + user);
            }
            @Override public void onOpenDataConnection(String peerId) {
                print("data channel open: " + peerId);
                try {
                    // A P2P message needs the Peer's data channel, so it is only sent once that
                    // channel reports open. A SkylinkException is printed here instead of leaving
                    // the callback.
                    skylink.sendP2PMessage(peerId, "P2P message from " + user);
                } catch (SkylinkException e) {
                    print("P2P message failed: " + e.getMessage());
                }
            }
            @Override public void onRemotePeerLeave(String peerId, String message, UserInfo info) { print("left: " + peerId + " " + message); }
        });
        skylink.setMessagesListener(new MessagesAdapter() {
            @Override public void onServerMessageReceive(String peerId, Object message, boolean isPublic) { print("server message from " + peerId + ": " + message); }
            @Override public void onP2PMessageReceive(String peerId, Object message, boolean isPublic) { print("P2P message from " + peerId + ": " + message); }
        });
        skylink.setMediaListener(new MediaAdapter() {
            @Override public void onLocalMediaCapture(SurfaceViewRenderer view) { print("local media captured"); }
            @Override public void onRemotePeerMediaReceive(String peerId, SurfaceViewRenderer view) { print("media from " + peerId); }
            @Override public void onRemotePeerAudioToggle(String peerId, boolean muted) { print("audio muted " + peerId + ": " + muted); }
            @Override public void onRemotePeerVideoToggle(String peerId, boolean muted) { print("video muted " + peerId + ": " + muted); }
        });

        // Audio, video and the data channel are on by default; P2P messages are not.
        SkylinkConfig config = new SkylinkConfig();
        // Without this, the P2P message sent on data-channel open and the P2P receive callback
        // would not be used.
        config.setHasPeerMessaging(true);
        skylink.init("exampleKey", config, this);
        // The third argument is built from the user, e.g. "alice" gives "alice-data". The room is
        // null if the "room" extra is missing.
        skylink.connectToRoom(user, getIntent().getStringExtra("room"), user + "-data");
    }

    @Override
    protected void onDestroy() {
        print("leaving");
        // Leaves the room before the Activity is torn down. The outcome is reported through
        // onDisconnect.
        skylink.disconnectFromRoom();
        super.onDestroy();
    }
}
