/*
 * A LifeCycleListener whose five callbacks only compose a description and return, for apps that
 * override only some life-cycle events. A warning passed straight to getLifeCycleListener(), such
 * as the audio permission denial, ends here unseen if onWarning is not overridden.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;

public class LifeCycleAdapter implements LifeCycleListener {

    // Log tag name
    private static final String logTag = LifeCycleAdapter.class.getName();

    public LifeCycleAdapter() { }

    @Override
    public void onConnect(boolean isSuccessful, String message) {
        // No separator is added before "However", e.g. (true, "done") gives "Connected: true. done
        // However, ...".
        String logMessage = "[LcA][onConnect] Connected: " + isSuccessful + ". " + message +
                " However, app did not implement LifeCycleListener, hence not sending to app.";
    }

    @Override
    public void onDisconnect(int errorCode, String message) {
        // e.g. (0, "bye") gives "Disconnected (0): bye However, ...".
        String logMessage = "[LcA][onDisconnect] Disconnected (" + errorCode + "): " + message +
                " However, app did not implement LifeCycleListener, hence not sending to app.";
    }

    @Override
    public void onLockRoomStatusChange(String remotePeerId, boolean lockStatus) {
        String logMessage = "[LcA][onLockRoom] Peer " + remotePeerId + " set room lock to " +
                lockStatus + ". However, app did not implement LifeCycleListener, hence not sending to app.";
    }

    @Override
    public void onWarning(int errorCode, String message) {
        // Warnings such as audio permission denied or camera switch errors carry their error code
        // here.
        String logMessage = "[LcA][onWarning] Warning (" + errorCode + "): " + message +
                " However, app did not implement LifeCycleListener, hence not sending to app.";
    }

    @Override
    public void onReceiveLog(int infoCode, String message) {
        String logMessage = "[LcA][onReceiveLog] Log (" + infoCode + "): " + message +
                " However, app did not implement LifeCycleListener, hence not sending to app.";
    }
}
