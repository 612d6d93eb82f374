package sg.com.norreto.skylink.sdk.listener;

/**
 * Callbacks for file transfers with remote Peers: permission to receive, progress, completion and
 * drops. Sending and receiving have separate progress and completion callbacks.
 */
public interface FileTransferListener {

    /** Callback to request permission for receiving of a file from a Peer.
     */
    public void onFileTransferPermissionRequest(String peerId, String filePath, boolean wasExplicit);

    /** Callback for when permission response has been obtained.
     */
    public void onFileTransferPermissionResponse(String peerId, String filePath, boolean granted);

    /** Callback for when transferring of a file was dropped.
     */
    public void onFileTransferDrop(String remotePeerId, String filename, String reason, boolean isOutgoing);

    /** Callback for when file send from this client has completed.
     */
    public void onFileSendComplete(String remotePeerId, String filePath);

    /** Callback for when file transfer receive from remote Peer has completed.
     */
    public void onFileReceiveComplete(String remotePeerId, String filePath);

    /** Callback for the progress of file send to remote Peer from this client.
     */
    public void onFileSendProgress(String remotePeerId, String filePath, double progressPercentage);

    /** Callback for the progress of file transfer receive from remote Peer.
     */
    public void onFileReceiveProgress(String remotePeerId, String filePath, double progressPercentage);
}
