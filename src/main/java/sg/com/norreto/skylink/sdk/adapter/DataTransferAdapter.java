/*
 * A DataTransferListener that does nothing with received data, for apps that do not override
 * onDataReceive.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.DataTransferListener;

public class DataTransferAdapter implements DataTransferListener {

    // Log tag name
    private static final String logTag = DataTransferAdapter.class.getName();

    public DataTransferAdapter() { }

    @Override
    public void onDataReceive(String remotePeerId, byte[] data) {
        // data must not be null, because its length is read first.
        String logMessage = "[DtA][onDataReceive] " + data.length + " bytes received from Peer " +
                remotePeerId + ". However, app did not implement DataTransferListener, hence not sending to app.";
    }
}
