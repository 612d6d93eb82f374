/*
 * A FileTransferListener whose seven callbacks only compose a description and return, so an app
 * can subclass it and override just the file events it needs. None of them answers an offer or
 * acts on a transfer.
 */
package sg.com.norreto.skylink.sdk.adapter;

import sg.com.norreto.skylink.sdk.listener.FileTransferListener;

public class FileTransferAdapter implements FileTransferListener {

    // Log tag name
    private static final String logTag = FileTransferAdapter.class.getName();

    public FileTransferAdapter() { }

    @Override
    public void onFileTransferPermissionRequest(String peerId, String filePath, boolean wasExplicit) {
        // Overriding nothing here leaves an incoming offer unanswered. DataChannelManager keeps it
        // pending until acceptFileTransfer answers it, and only then does any file data arrive.
        String logMessage = "[FtA][onPermReq] Peer " + peerId + " offers file " + filePath +
                ". However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileTransferPermissionResponse(String peerId, String filePath, boolean granted) {
        // granted is printed as true or false. On false the sender's DataChannelManager has
        // already dropped the offer.
        String logMessage = "[FtA][onPermRes] Peer " + peerId + " answered " + granted + " for file " +
                filePath + ". However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileTransferDrop(String remotePeerId, String filename, String reason, boolean isOutgoing) {
        // isOutgoing is not part of the text, so a sent drop and a received drop read alike.
        String logMessage = "[FtA][onDrop] File " + filename + " with Peer " + remotePeerId +
                " dropped: " + reason + ". However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileSendComplete(String remotePeerId, String filePath) {
        String logMessage = "[FtA][onSendComplete] File " + filePath + " sent to Peer " + remotePeerId +
                ". However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileReceiveComplete(String remotePeerId, String filePath) {
        String logMessage = "[FtA][onRecvComplete] File " + filePath + " received from Peer " +
                remotePeerId + ". However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileSendProgress(String remotePeerId, String filePath, double progressPercentage) {
        // The percentage is concatenated as a double, e.g. 42.0 gives "42.0% of report.pdf sent".
        // DataChannelManager calls this at each new whole percent.
        String logMessage = "[FtA][onSendProgress] " + progressPercentage + "% of " + filePath +
                " sent. However, app did not implement FileTransferListener, hence not sending to app.";
    }

    @Override
    public void onFileReceiveProgress(String remotePeerId, String filePath, double progressPercentage) {
        // Same form as the send case, e.g. 100.0 for a completed or empty file.
        String logMessage = "[FtA][onRecvProgress] " + progressPercentage + "% of " + filePath +
                " received. However, app did not implement FileTransferListener, hence not sending to app.";
    }
}
