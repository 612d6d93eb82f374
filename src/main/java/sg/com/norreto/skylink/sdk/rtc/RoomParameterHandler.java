/*
 * Parses the App Server's JSON reply into a RoomParameters object and hands it to the listener
 * given to setRoomParameterListener, which has to be set before processRoomParameters is called. A
 * reply ends in onObtainedRoomParameters on success, or in onErrorAppServer with a coded message
 * when "success" is not true or the reply cannot be read.
 */
package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the App Server's answer into RoomParameters and reports it to the AppServerListener.
 */
class RoomParameterHandler {

    private static final String TAG = RoomParameterHandler.class.getName();

    private AppServerListener roomParameterListener;

    void setRoomParameterListener(AppServerListener roomParameterListener) {
        this.roomParameterListener = roomParameterListener;
    }

    /**
     * A response without "success": true, or one that cannot be read, ends in onErrorAppServer.
     */
    void processRoomParameters(String json) {
        try {
            JSONObject response = new JSONObject(json);
            if (!Utils.jsonGetBoolean(response, "success", false)) {
                String error = "[ERROR:34] Unable to connect to Server! " +
                        Utils.jsonGetString(response, "info", "The App Server refused the request.");
                SkylinkLogger.logError(TAG, error);
                roomParameterListener.onErrorAppServer(error);
                return;
            }
            RoomParameters parameters = new RoomParameters();
            // room_key, ipSigserver and portSigserver are required: getString and getInt throw
            // when they are missing, and the catch below turns that into an error; the other
            // fields fall back to null, 0 for len, or "http:" for protocol.
            parameters.roomKey = response.getString("room_key");
            parameters.cid = Utils.jsonGetString(response, "cid", null);
            parameters.apiOwner = Utils.jsonGetString(response, "apiOwner", null);
            parameters.roomCred = Utils.jsonGetString(response, "roomCred", null);
            parameters.start = Utils.jsonGetString(response, "start", null);
            parameters.len = response.optInt("len");
            parameters.username = Utils.jsonGetString(response, "username", null);
            parameters.userCred = Utils.jsonGetString(response, "userCred", null);
            parameters.timeStamp = Utils.jsonGetString(response, "timeStamp", null);
            parameters.ipSigserver = response.getString("ipSigserver");
            parameters.portSigserver = response.getInt("portSigserver");
            // A protocol without a trailing colon, e.g. "https", is completed to "https:" by
            // getSignalingServerUrl when the URL is built for the log.
            parameters.protocol = Utils.jsonGetString(response, "protocol", "http:");
            SkylinkLogger.logDebug(TAG, "[RPH][processRoomParameters] Room " + parameters.roomKey +
                    " on signaling server " + parameters.getSignalingServerUrl() + ".");
            roomParameterListener.onObtainedRoomParameters(parameters);
        } catch (JSONException | NullPointerException e) {
            String error = "[ERROR:40] Unable to get response from the Server! Could not read Room " +
                    "Parameters: " + e.getMessage();
            SkylinkLogger.logError(TAG, error);
            roomParameterListener.onErrorAppServer(error);
        }
    }
}
