package sg.com.norreto.skylink.sdk.rtc;

/**
 * Used for identifying specific error and warning callbacks.
 */
public class Errors {

	/**
	 * Error code when the camera cannot be switched or the local video source is not available.
	 */
	public static final int VIDEO_SWITCH_CAMERA_ERROR = 13;

	/**
	 * Error code when the information to connect with a Peer could not be generated.
	 */
	public static final int HANDSHAKE_INFO_ERROR = 23;

	/**
	 * Error code when Peers could not be told of our audio mute status.
	 */
	public static final int AUDIO_MUTE_SEND_ERROR = 24;

	/**
	 * Error code when Peers could not be told of our video mute status.
	 */
	public static final int VIDEO_MUTE_SEND_ERROR = 25;

	/**
	 * Error code for a Server message meant for another Peer or room.
	 */
	public static final int SIG_MSG_TARGET_MISMATCH = 28;

	/**
	 * Error code for a Server message of unknown type.
	 */
	public static final int SIG_MSG_UNKNOWN_TYPE = 29;

	/**
	 * Error code when a grouped Server message could not be created.
	 */
	public static final int SIG_MSG_UNABLE_TO_CREATE_GROUP_JSON = 32;

	/**
	 * Error code when a Server message could not be read.
	 */
	public static final int SIG_MSG_UNABLE_TO_READ_JSON = 33;

	/**
	 * Error code when the Server could not be reached.
	 */
	public static final int SERVER_UNABLE_TO_CONNECT = 34;

	/**
	 * Error code when the Server gave no response.
	 */
	public static final int SERVER_NO_RESPONSE = 40;

	/**
	 * Warning code for minor connectivity issues with the Server.
	 */
	public static final int SERVER_MINOR_ISSUE = 42;

	/**
	 * Error code when a Server message could not be processed.
	 */
	public static final int SIG_MSG_UNABLE_TO_PROCESS = 46;

	/**
	 * Error code for a recording error.
	 */
	public static final int RECORDING_ERROR = 47;

	/**
	 * Warning code when the Android permission to record audio was denied.
	 */
	public static final int AUDIO_PERMISSION_DENIED = 49;

	/**
	 * Warning code when the camera could not be started.
	 */
	public static final int VIDEO_CAMERA_ERROR = 50;

	/**
	 * Warning code when the Android permission to use the camera was denied.
	 */
	public static final int VIDEO_PERMISSION_DENIED = 51;

	/**
	 * Returns the user-friendly String for an error code.
	 *
	 * @param code The integer code of the error.
	 * @return The message, or null if the code is not one of the constants above.
	 */
	public static String getErrorString(int code) {
		switch (code) {
			case VIDEO_SWITCH_CAMERA_ERROR:
				return "Unable to switch camera or to use the local video source.";
			case HANDSHAKE_INFO_ERROR:
				return "Unable to generate information required to connect with a Peer.";
			case AUDIO_MUTE_SEND_ERROR:
				return "Unable to inform Peer(s) of our audio mute status.";
			case VIDEO_MUTE_SEND_ERROR:
				return "Unable to inform Peer(s) of our video mute status.";
			case SIG_MSG_TARGET_MISMATCH:
				return "Ignored a Server message meant for another Peer or room.";
			case SIG_MSG_UNKNOWN_TYPE:
				return "Ignored a Server message of unknown type.";
			case SIG_MSG_UNABLE_TO_CREATE_GROUP_JSON:
				return "Some Server message could not be sent.";
			case SIG_MSG_UNABLE_TO_READ_JSON:
				return "Unable to read some message from the Server.";
			case SERVER_UNABLE_TO_CONNECT:
				return "Unable to connect to the Server.";
			case SERVER_NO_RESPONSE:
				return "Unable to get a response from the Server.";
			case SERVER_MINOR_ISSUE:
				return "There are some minor connectivity issues with the Server.";
			case SIG_MSG_UNABLE_TO_PROCESS:
				return "Unable to process some message from the Server.";
			case RECORDING_ERROR:
				return "An error occurred in recording.";
			case AUDIO_PERMISSION_DENIED:
				return "Android permission to record audio was denied.";
			case VIDEO_CAMERA_ERROR:
				return "The camera could not be started.";
			case VIDEO_PERMISSION_DENIED:
				return "Android permission to use the camera was denied.";
			default:
				return null;
		}
	}
}
