/*
 * Wraps a socket.io client socket that carries signaling messages as JSON text on "message"
 * events. The constructor builds a socket with its own connection, no automatic reconnect and
 * websocket transport only, and registers handlers. Incoming message text goes to the
 * SignalingListener, a successful connect goes to the service's onSignalingConnected, and connect
 * errors and disconnects go to its onSignalingClosed with a reason. Nothing opens until connect()
 * is called. send drops messages while the socket is down, and close unhooks every handler before
 * closing.
 */
package sg.com.norreto.skylink.sdk.rtc;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * The socket.io connection to the signaling server. Messages go both ways as the JSON text of a
 * "message" event.
 */
final class SocketSignalingConnection implements SignalingConnection {

    private static final String TAG = SocketSignalingConnection.class.getName();
    private static final String EVENT_MESSAGE = "message";

    private final Socket socket;

    SocketSignalingConnection(String url, final SignalingListener listener,
                              final SkylinkConnectionService connectionService) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // forceNew gives this instance its own Manager instead of one shared by URL, so closing it
        // cannot affect another connection.
        options.forceNew = true;
        // The library never retries a dropped link. The disconnect handler reports the drop to the
        // service, which decides what happens next.
        options.reconnection = false;
        options.transports = new String[]{"websocket"};
        socket = IO.socket(url, options);
        socket.on(EVENT_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // String.valueOf yields the JSON text whether the payload arrives as a String or
                // as a parsed JSON object.
                listener.onMessage(String.valueOf(args[0]));
            }
        });
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                SkylinkLogger.logDebug(TAG, "[SSC] Connected to the signaling server.");
                // Passing this lets the service tell which connection has opened.
                connectionService.onSignalingConnected(SocketSignalingConnection.this);
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The library's error value, when one is given, is appended to the reason.
                // Otherwise the reason ends after the fixed text.
                connectionService.onSignalingClosed(SocketSignalingConnection.this,
                        "[ERROR:34] Unable to connect to the signaling server! " +
                                (args.length > 0 ? args[0] : ""));
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                connectionService.onSignalingClosed(SocketSignalingConnection.this,
                        "Lost the connection to the signaling server: " + (args.length > 0 ? args[0] : ""));
            }
        });
    }

    /**
     * Opens the connection; the service hears of it through onSignalingConnected.
     */
    void connect() {
        socket.connect();
    }

    @Override
    public boolean send(String message) {
        // Checking first means a message is dropped and reported with false, rather than left in
        // socket.io's buffer to go out on some later connect.
        if (!socket.connected()) {
            SkylinkLogger.logDebug(TAG, "[SSC][send] Not connected, dropping: " + message);
            return false;
        }
        socket.emit(EVENT_MESSAGE, message);
        return true;
    }

    @Override
    public boolean isConnected() {
        return socket.connected();
    }

    void close() {
        // Removing all listeners before close keeps the close from being reported to the service
        // as a lost connection.
        socket.off();
        socket.close();
    }
}
