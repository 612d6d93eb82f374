package sg.com.norreto.skylink.sdk.rtc;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static sg.com.norreto.skylink.sdk.rtc.SkylinkLogger.logDebug;
import static sg.com.norreto.skylink.sdk.rtc.SkylinkLogger.logError;
import static sg.com.norreto.skylink.sdk.rtc.SkylinkLogger.logWarning;

/**
 * Class for asychronous communication with the App Server.
 * <p>
 * This class requires an {@link AppServerListener} interface to get App Server connection
 * call-backs.
 * </P>
 */
class AppServerClient {

    private static final String TAG = AppServerClient.class.getName();

    private AppServerListener appServerListener;
    private RoomParameterHandler roomParameterHandler;

    /**
     * Constructor to set the interface that will obtain the App Server callbacks, and the
     * handler that will process the Room Parameters.
     * @param appServerListener interface to get App Server callbacks.
     **/
    public AppServerClient(AppServerListener appServerListener,
            RoomParameterHandler roomParameterHandler) {
        this.appServerListener = appServerListener;
        this.roomParameterHandler = roomParameterHandler;
        // The handler reports its results to the same listener; setAppServerClientListener does
        // not update this registration.
        roomParameterHandler.setRoomParameterListener(appServerListener);
    }

    /**
     * This method will asynchronously get the App Server Room Parameters.
     * <p>
     * The response is passed to the Room Parameter handler for processing, otherwise
     * {@link AppServerListener#onErrorAppServer onErrorAppServer} is fired on failure.
     * </P>
     */
    public void getAppParams(String getAppParamsUrl) {
        // The connection runs in the background, off the main thread.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {

                // Only the first argument is used; execute passes the single URL.
                final String appServerUrl = params[0];

                logDebug(TAG, "[ASC][getAppParams]<" + SkylinkConnection.getThreadName()
                        + "> Connecting to App Server with: " + appServerUrl);

                HttpURLConnection connection=null;

                // Declared outside the try so the stream obtained inside it can be read after the
                // try block.
                InputStream inputStream = null;

                try {
                    URL url = new URL(appServerUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Include the SDK platform and version used
                    connection.setRequestProperty(SkylinkConnection.SdkPlatform.getTypeKey(),
                            SkylinkConnection.getPlatform().platformName);
                    connection.setRequestProperty(SkylinkConnection.SdkVersion.getVersionKey(),
                            SkylinkConnection.getSkylinkVersion());
                    connection.connect();

                    // Cater for both error and input streams
                    inputStream = connection.getErrorStream();
                    // getErrorStream is null unless the server answered with an error status, so
                    // the body is read from whichever stream carries it; an error body is still
                    // handed to processRoomParameters.
                    if (inputStream == null) {
                        inputStream = connection.getInputStream();
                    }
                } catch (Exception e) {
                    final String error = "[ERROR:34] Unable to connect to Server!";
                    final String detailedError = error + "\nException: " + e.getMessage();
                    // Any failure while opening the connection, including a malformed URL, ends
                    // the task here after a single error callback, fired on the background thread.
                    appServerListener.onErrorAppServer(
                            detailedError);
                    logError(TAG, error);
                    logDebug(TAG, detailedError);
                    return null;
                }
                if (inputStream != null) {
                    String responseJson = Utils.convertInputStreamToString(inputStream);
                    roomParameterHandler.processRoomParameters(responseJson);
                    // A failed close is only logged as a warning, since the room parameters have
                    // already been processed.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        final String warn = "[WARN:42] There are some minor connectivity " +
                                "issue with the Server.";
                        final String detailedWarn = warn + "\nUnable to close InputStream from " +
                                "App Server.\nException: " + e.getMessage();
                        logWarning(TAG, warn);
                        logDebug(TAG, detailedWarn);
                    }
                } else {
                    final String error = "[ERROR:40] Unable to get response from the Server!";
                    // No response from app server was received, report error
                    final String detailedError = error + "\nCould not obtain Room Parameters: "
                            + "App Server did not return a response!";
                    // In this branch the room parameter handler is never called, so the listener
                    // learns of the failure only through this callback.
                    appServerListener.onErrorAppServer(detailedError);
                    logError(TAG, error);
                    logDebug(TAG, detailedError);
                }
                return null;
            }
        }.execute(getAppParamsUrl);
    }

    /**
     * Method that other modules can use to set the AppServer listener.
     * @param appServerListener Class implementing
     *            {@link sg.com.norreto.skylink.sdk.rtc.AppServerListener AppServerListener}
     *            interface.
     * @see sg.com.norreto.skylink.sdk.rtc.AppServerListener AppServerListener
     **/
    public void setAppServerClientListener(AppServerListener appServerListener) {
        // Only this client's callbacks move to the new listener; the room parameter handler keeps
        // the one passed to the constructor.
        this.appServerListener = appServerListener;
    }

}
