package sg.com.norreto.skylink.sdk.rtc;

/**
 * Thrown when the SDK is unable to carry out a request.
 */
public class SkylinkException extends Exception {

    public SkylinkException(String message) {
        super(message);
    }
}
