package sg.com.norreto.skylink.sdk.rtc;

/**
 * Used for identifying specific information callbacks.
 */
public class Info {

	/**
	 * Information code for a callback that is General.
	 */
	public static final int GENERAL = 0;

	/**
	 * Information code for data feature required message
	 */
	public static final int SKYLINKCONIFG_DATA_NEEDED = 1;

	/**
	 * Information code for file feature required message
	 */
	public static final int SKYLINKCONIFG_FILE_NEEDED = 2;

	/**
	 * Information code for public or private message enabled message
	 */
	public static final int SKYLINKCONIFG_PEER_MSG_NEEDED = 3;

	/**
	 * Information code for front camera is switched
	 */
	public static final int CAM_SWITCH_FRONT = 4;

	/**
	 * Information code for non front camera is switched
	 */
	public static final int CAM_SWITCH_NON_FRONT = 5;

	/**
	 * Media types: used to identify all media types.
	 */
	public static final int MEDIA_ALL = 6;

	/**
	 * Media types: used to identify audio-only, as opposed to video-only or both.
	 */
	public static final int MEDIA_AUDIO = 7;

	/**
	 * Media types: used to identify video-only, as opposed to audio-only or both.
	 */
	public static final int MEDIA_VIDEO = 8;

	/**
	 * Direction of media streams: both sending & receiving media streams to/from remote Peer(s).
	 */
	public static final int MEDIA_DIRECTION_BOTH = 9;

	/**
	 * Direction of media streams: sending media stream to remote Peer(s).
	 */
	public static final int MEDIA_DIRECTION_SEND = 10;

	/**
	 * Direction of media streams: receiving media stream from remote Peer(s).
	 */
	public static final int MEDIA_DIRECTION_RECV = 11;

	/**
	 * Permissions: used to identify the runtime Permission type "android.permission.RECORD_AUDIO"
	 */
	public static final int PERM_AUDIO_MIC = 1000;

	/**
	 * Permissions: used to identify the runtime Permission type "android.permission.CAMERA"
	 */
	public static final int PERM_VIDEO_CAM = 1001;

	/**
	 * Permissions: used to identify the runtime Permission type "android.permission.READ_EXTERNAL_STORAGE".
	 */
	public static final int PERM_STORAGE_READ = 1002;

	/**
	 * Permissions: used to identify the runtime Permission type "android.permission.WRITE_EXTERNAL_STORAGE".
	 */
	public static final int PERM_STORAGE_WRITE = 1003;

	/**
	 * Returns the user-friendly String corresponding to an integer Info code, according to
	 * Skylink Info enumerated constants.
	 * 
	 * @param code The integer code of the message.
	 * @return The message, or null if the code is not one of the Skylink Info integer constants.
	 */
	public static String getInfoString(int code) {
		// Stays null for any code without a case below. Callers that concatenate the result get
		// the text "null".
		String message = null;

		// Each case needs a distinct constant value, since two constants sharing a value would
		// fail to compile as duplicate case labels. Codes 0 to 11 are general and media codes, and
		// the permission codes start at 1000.
		switch (code) {
			case GENERAL:
				message = "A general information message.";
				break;
			case SKYLINKCONIFG_DATA_NEEDED:
				message = "An action could not be performed as it required SkylinkConfig to have " +
						"data transfer to be enabled.";
				break;
			case SKYLINKCONIFG_FILE_NEEDED:
				message = "An action could not be performed as it required SkylinkConfig to have " +
						"file transfer to be enabled.";
				break;
			case SKYLINKCONIFG_PEER_MSG_NEEDED:
				message = "An action could not be performed as it required SkylinkConfig to have " +
						"peer messaging enabled.";
				break;
			case CAM_SWITCH_FRONT:
				message = "The camera has been successfully started using (or switched to) the " +
						"front camera.";
				break;
			case CAM_SWITCH_NON_FRONT:
				message = "The camera has been successfully started using (or switched to) a " +
						"non front camera.";
				break;
			// The media type names are short nouns because StatsAdapter places them mid-sentence,
			// e.g. "WebRTC stats received for Video sent to Peer ...".
			case MEDIA_ALL:
				message = "All media types";
				break;
			case MEDIA_AUDIO:
				message = "Audio";
				break;
			case MEDIA_VIDEO:
				message = "Video";
				break;
			case MEDIA_DIRECTION_BOTH:
				message = "Media direction: Both sending & receiving of media streams to/from remote Peer(s).";
				break;
			case MEDIA_DIRECTION_SEND:
				message = "Media direction: Sending, i.e. uploading of our media stream to remote Peer(s).";
				break;
			case MEDIA_DIRECTION_RECV:
				message = "Media direction: Receiving, i.e. downloading of remote Peer's media stream.";
				break;
			case PERM_AUDIO_MIC:
				message = "Android runtime permission, \"android.permission.RECORD_AUDIO\" is " +
						"required to record audio from our microphone. Sending of our audio to " +
						"remote Peer(s) will ONLY be possible if this permission is granted.";
				break;
			case PERM_VIDEO_CAM:
				message = "Android runtime permission, \"android.permission.CAMERA\" is " +
						"required to record video from our camera. Sending of our video to remote " +
						"Peer(s) will ONLY be possible if this permission is granted.";
				break;
			case PERM_STORAGE_READ:
				message = "Android runtime permission, \"android.permission.READ_EXTERNAL_STORAGE\" is " +
						"required to read from device storage. Sending of files to remote Peer(s) will " +
						"ONLY be possible if this permission is granted.";
				break;
			case PERM_STORAGE_WRITE:
				message = "Android runtime permission, \"android.permission.WRITE_EXTERNAL_STORAGE\" is " +
						"required to write to device storage. Receiving of files from remote Peer(s) will " +
						"ONLY be possible if this permission is granted.";
				break;
			// An unknown code leaves message null rather than throwing.
			default:
				break;
		}
		return message;
	}
}
