package sg.com.norreto.skylink.sdk.rtc;

/**
 * Callbacks of the App Server request.
 */
interface AppServerListener {

    void onErrorAppServer(String error);

    void onObtainedRoomParameters(RoomParameters roomParameters);
}
