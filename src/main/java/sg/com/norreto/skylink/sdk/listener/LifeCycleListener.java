package sg.com.norreto.skylink.sdk.listener;

/**
 * Listener for the SDK's connection life cycle.
 */
public interface LifeCycleListener {

    /**
     * Result of connectToRoom.
     *
     * @param isSuccessful True if we are in the room.
     * @param message      The reason when we are not.
     */
    public void onConnect(boolean isSuccessful, String message);

    /**
     * We have left the room.
     *
     * @param errorCode 0 for a requested disconnect.
     * @param message   Description of the disconnect.
     */
    public void onDisconnect(int errorCode, String message);

    /**
     * A Peer locked or unlocked the room.
     */
    public void onLockRoomStatusChange(String remotePeerId, boolean lockStatus);

    /**
     * Something went wrong, but the SDK carries on.
     */
    public void onWarning(int errorCode, String message);

    /**
     * Information for the app, with an Info code.
     */
    public void onReceiveLog(int infoCode, String message);
}
