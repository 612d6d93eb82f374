package sg.com.norreto.skylink.sdk.rtc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import sg.com.norreto.skylink.sdk.listener.DataTransferListener;
import sg.com.norreto.skylink.sdk.listener.FileTransferListener;
import sg.com.norreto.skylink.sdk.listener.MessagesListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;

/**
 * Runs the data channels of the SDK: one channel per Peer, carrying P2P messages, binary data and
 * file transfers.
 *
 * <h3>Wire format</h3>
 * Everything goes over the Peer's data channel (in an MCU room, over the MCU's channel when there
 * is no direct one). Two kinds of frames:
 * <ul>
 * <li><b>Text frames</b> (binary=false): one UTF-8 JSON object with a "type". Every one carries
 * "sender" (the sending client's own peer id) and, when known, "target" (the peer id it is meant
 * for; absent means everyone behind the channel). The receiver takes the sender from the channel
 * the frame came in on; only on the MCU's channel does it read "sender".
 * <ul>
 * <li>{"type":"msg", "isPrivate":bool, "dataType":T, "data":S}: a P2P message. S is the value as
 * a string and T its Java kind (String, JSONObject, JSONArray, Integer, Long, Double, Float, Short,
 * Byte, BigInteger, BigDecimal, Boolean, Character or null), so that the receiver rebuilds a value
 * of the same kind.</li>
 * <li>{"type":"data", "id":I, "size":N}: N bytes of binary data follow as chunks of transfer I.</li>
 * <li>{"type":"file_request", "id":I, "name":F, "size":N, "info":X}: offers file F of N bytes.</li>
 * <li>{"type":"file_answer", "id":I, "accept":bool[, "reason":R]}: the answer to a request. With
 * a "reason" the request was refused automatically (e.g. file transfer disabled), not by the user.
 * On accept the sender streams the N bytes as chunks of transfer I.</li>
 * <li>{"type":"file_done", "id":I}: the receiver has written all N bytes of transfer I.</li>
 * <li>{"type":"file_cancel", "id":I, "reason":R}: either side stops transfer I.</li>
 * </ul></li>
 * <li><b>Binary frames</b> (binary=true): a chunk, at most {@link #CHUNK_SIZE} bytes: 4-byte
 * big-endian transfer id, then the payload. Chunks of one transfer come in order (ordered,
 * reliable channel); the transfer ends when "size" bytes have arrived.</li>
 * </ul>
 * Transfer ids are random per sender. A sender sends its transfers on one channel one after the
 * other, in the order they were started (text frames may go in between), so data arrives in the
 * order it was sent. Sending respects the channel's bufferedAmount: no more frames are fed while
 * it is at or above {@link #HIGH_WATER_MARK}.
 *
 * <h3>Threads</h3>
 * All per-channel queues and transfer state live on one private thread ("DCM"): received frames,
 * sends, answers and timeouts are all handed to it. WebRTC's observer callbacks only copy the
 * frame and hand it over, and never take a lock of this class. Listeners are called on the UI
 * thread.
 */
class DataChannelManager {

    static final String TAG = DataChannelManager.class.getName();

    /** Largest binary frame sent, transfer id included. */
    static final int CHUNK_SIZE = 16 * 1024;
    private static final int CHUNK_ID_BYTES = 4;
    private static final int CHUNK_PAYLOAD = CHUNK_SIZE - CHUNK_ID_BYTES;
    /** No more frames are fed while the channel buffers this many bytes or more. */
    static final long HIGH_WATER_MARK = 1024 * 1024;
    /** How often a channel whose buffer is full is checked again. */
    private static final long BUFFER_POLL_MS = 20;

    private static final String TYPE_MESSAGE = "msg";
    private static final String TYPE_DATA = "data";
    private static final String TYPE_FILE_REQUEST = "file_request";
    private static final String TYPE_FILE_ANSWER = "file_answer";
    private static final String TYPE_FILE_DONE = "file_done";
    private static final String TYPE_FILE_CANCEL = "file_cancel";

    private static final String MCU_PEER_ID = "MCU";

    private SkylinkConnection connection;
    /** Seconds to wait for the answer to a file request; 0 or less waits forever. */
    private final int timeout;
    private final boolean hasPeerMessaging;
    private final boolean hasFileTransfer;
    private volatile boolean isMcuRoom;

    /** Peer id to its channel. Guarded by channelsLock. */
    private final Map<String, Channel> channels = new HashMap<String, Channel>();
    private final NamedLock channelsLock = new NamedLock("DataChannels");

    private final ScheduledThreadPoolExecutor executor;
    private final SecureRandom random = new SecureRandom();

    // The following are used on the DCM thread only.
    /** File offers made by us, by transfer id. */
    private final Map<Integer, OutgoingFile> outgoingFiles = new LinkedHashMap<Integer, OutgoingFile>();
    /** File offers made to us, pending or being received, oldest first. */
    private final List<IncomingFile> incomingFiles = new ArrayList<IncomingFile>();

    DataChannelManager(SkylinkConnection connection, int timeout, boolean hasPeerMessaging,
                       boolean hasFileTransfer) {
        this.connection = connection;
        this.timeout = timeout;
        this.hasPeerMessaging = hasPeerMessaging;
        this.hasFileTransfer = hasFileTransfer;
        this.executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "DCM");
                thread.setDaemon(true);
                return thread;
            }
        });
        this.executor.setRemoveOnCancelPolicy(true);
        this.executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);
        SkylinkLogger.logDebug(TAG, "[DCM][DCM] Created with timeout " + timeout + "s, peerMessaging "
                + hasPeerMessaging + ", fileTransfer " + hasFileTransfer + ".");
    }

    final void setConnectionManager(SkylinkConnection connection) {
        this.connection = connection;
    }

    final void setIsMcuRoom(boolean isMcuRoom) {
        SkylinkLogger.logDebug(TAG, "[DCM][setIsMcuRoom] " + isMcuRoom + ".");
        this.isMcuRoom = isMcuRoom;
    }

    // *** Channels ***

    /**
     * Creates the data channel to a Peer on the given PeerConnection, or, when remoteChannel is
     * not null, adopts that channel opened by the Peer. Either way the channel becomes the one of
     * remotePeerId (peerId if that is null).
     *
     * @return The channel, or null if none could be had.
     */
    final DataChannel createDataChannel(PeerConnection peerConnection, String selfId, String peerId,
                                        String channelName, DataChannel remoteChannel,
                                        String remotePeerId) {
        String logTag = "[DCM][createDataChannel] ";
        final String key = remotePeerId != null ? remotePeerId : peerId;
        if (key == null) {
            SkylinkLogger.logError(TAG, logTag + "No Peer id given, no data channel.");
            return null;
        }
        DataChannel dataChannel;
        if (remoteChannel != null) {
            dataChannel = remoteChannel;
            SkylinkLogger.logDebug(TAG, logTag + "Adopting remote data channel \"" + remoteChannel.label()
                    + "\" of Peer " + key + ".");
        } else {
            if (peerConnection == null) {
                SkylinkLogger.logError(TAG, logTag + "No PeerConnection for Peer " + key + ", no data channel.");
                return null;
            }
            String label = channelName;
            if (label == null || label.isEmpty()) {
                label = (selfId == null || selfId.isEmpty()) ? "DC-" + Integer.toHexString(random.nextInt())
                        : selfId;
            }
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            dataChannel = peerConnection.createDataChannel(label, init);
            if (dataChannel == null) {
                SkylinkLogger.logError(TAG, logTag + "PeerConnection gave no data channel \"" + label
                        + "\" for Peer " + key + ".");
                return null;
            }
            SkylinkLogger.logDebug(TAG, logTag + "Created data channel \"" + label + "\" for Peer " + key + ".");
        }

        Channel channel = new Channel(key, dataChannel);
        Channel old;
        Utils.lockWaiting(channelsLock);
        synchronized (channelsLock) {
            Utils.lockAcquired(channelsLock);
            old = channels.get(key);
            if (old == null || old.dataChannel != dataChannel) {
                channels.put(key, channel);
            }
        }
        Utils.lockReleased(channelsLock);
        if (old != null) {
            if (old.dataChannel == dataChannel) {
                SkylinkLogger.logDebug(TAG, logTag + "Peer " + key + " already has this data channel.");
                return dataChannel;
            }
            SkylinkLogger.logDebug(TAG, logTag + "Replacing the old data channel of Peer " + key + ".");
            old.release();
            final Channel oldFinal = old;
            runOnDcm(logTag, new Runnable() {
                @Override
                public void run() {
                    dropTransfers(oldFinal, null, "The data channel was replaced.");
                }
            });
        }
        dataChannel.registerObserver(channel);
        // A channel adopted from the Peer may already be open.
        channel.onStateChange();
        return dataChannel;
    }

    /**
     * Stops and forgets the channel of a Peer, and drops every file transfer with that Peer.
     *
     * @param isBroadcastStop True when all Peers are going, only logged.
     */
    final void disposeDataChannel(final String peerId, boolean isBroadcastStop) {
        String logTag = "[DCM][disposeDataChannel] ";
        Channel channel;
        Utils.lockWaiting(channelsLock);
        synchronized (channelsLock) {
            Utils.lockAcquired(channelsLock);
            channel = peerId == null ? null : channels.remove(peerId);
        }
        Utils.lockReleased(channelsLock);
        SkylinkLogger.logDebug(TAG, logTag + "Peer " + peerId + ", isBroadcastStop " + isBroadcastStop
                + ", had channel: " + (channel != null) + ".");
        if (channel != null) {
            channel.release();
        }
        final Channel channelFinal = channel;
        runOnDcm(logTag, new Runnable() {
            @Override
            public void run() {
                dropTransfers(channelFinal, peerId, "The data connection with Peer " + peerId + " was closed.");
            }
        });
    }

    // *** Sending ***

    /**
     * Sends a P2P message. A null peerId means every Peer: through the MCU in an MCU room, else
     * through every channel.
     */
    final void sendPeerMessage(final boolean isPrivate, Object message, final String peerId) {
        final String logTag = "[DCM][sendPeerMessage] ";
        // Encoded now, so that later changes to a mutable message do not show.
        final String[] encoded = encodeValue(message);
        runOnDcm(logTag, new Runnable() {
            @Override
            public void run() {
                List<Route> routes = getRoutes(peerId);
                if (routes.isEmpty()) {
                    SkylinkLogger.logError(TAG, logTag + "No data channel to Peer " + peerId
                            + ", message not sent.");
                    return;
                }
                for (Route route : routes) {
                    try {
                        JSONObject json = newFrame(TYPE_MESSAGE, route.target);
                        json.put("isPrivate", isPrivate);
                        json.put("dataType", encoded[0]);
                        json.put("data", encoded[1]);
                        sendText(route.channel, json);
                        SkylinkLogger.logDebug(TAG, logTag + "Queued message to " + route.target + " via "
                                + route.channel.peerId + ".");
                    } catch (JSONException e) {
                        SkylinkLogger.logError(TAG, logTag + "Unable to build message: " + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends binary data of any size, in chunks. A null peerId means every Peer.
     */
    final void sendData(final String peerId, byte[] data) {
        final String logTag = "[DCM][sendData] ";
        if (data == null) {
            SkylinkLogger.logError(TAG, logTag + "No data to send to Peer " + peerId + ".");
            return;
        }
        final byte[] copy = data.clone();
        runOnDcm(logTag, new Runnable() {
            @Override
            public void run() {
                List<Route> routes = getRoutes(peerId);
                if (routes.isEmpty()) {
                    SkylinkLogger.logError(TAG, logTag + "No data channel to Peer " + peerId
                            + ", data not sent.");
                    return;
                }
                for (Route route : routes) {
                    SkylinkLogger.logDebug(TAG, logTag + "Queued " + copy.length + " bytes to "
                            + route.target + " via " + route.channel.peerId + ".");
                    route.channel.streams.add(new DataOut(route.channel, route.target, newTransferId(), copy));
                    pump(route.channel);
                }
            }
        });
    }

    /**
     * Offers the file at filePath to a Peer (null: every Peer). The file is sent once the Peer
     * accepts; without an answer in time the offer is dropped.
     */
    final void sendFileTransferRequest(final String peerId, final String filePath, final String fileInfo) {
        final String logTag = "[DCM][sendFileTransferRequest] ";
        final File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || !file.canRead()) {
            String reason = "Unable to read the file \"" + filePath + "\".";
            SkylinkLogger.logError(TAG, logTag + reason);
            notifyFileDrop(peerId, filePath, reason, true);
            return;
        }
        runOnDcm(logTag, new Runnable() {
            @Override
            public void run() {
                List<Route> routes = getRoutes(peerId);
                if (routes.isEmpty()) {
                    String reason = "No data channel to Peer " + peerId + ".";
                    SkylinkLogger.logError(TAG, logTag + reason);
                    notifyFileDrop(peerId, filePath, reason, true);
                    return;
                }
                for (Route route : routes) {
                    final OutgoingFile outgoing = new OutgoingFile(newTransferId(), route.channel,
                            route.target, filePath, file, file.length());
                    try {
                        JSONObject json = newFrame(TYPE_FILE_REQUEST, route.target);
                        json.put("id", outgoing.id);
                        json.put("name", file.getName());
                        json.put("size", outgoing.size);
                        if (fileInfo != null) {
                            json.put("info", fileInfo);
                        }
                        outgoingFiles.put(outgoing.id, outgoing);
                        sendText(route.channel, json);
                    } catch (JSONException e) {
                        SkylinkLogger.logError(TAG, logTag + "Unable to build request: " + e.getMessage());
                        outgoingFiles.remove(outgoing.id);
                        notifyFileDrop(route.target, filePath, "Unable to build the request.", true);
                        continue;
                    }
                    SkylinkLogger.logDebug(TAG, logTag + "Offered " + filePath + " (" + outgoing.size
                            + " bytes, id " + outgoing.id + ") to " + route.target + ".");
                    if (timeout > 0) {
                        outgoing.timeoutFuture = executor.schedule(guard(logTag, new Runnable() {
                            @Override
                            public void run() {
                                onFileRequestTimeout(outgoing);
                            }
                        }), timeout, TimeUnit.SECONDS);
                    }
                }
            }
        });
    }

    /**
     * Answers the oldest pending file offer from the Peer. On accept the file is saved at
     * savePath.
     */
    final void acceptFileTransfer(final String peerId, final String savePath, final boolean isAccept) {
        final String logTag = "[DCM][acceptFileTransfer] ";
        runOnDcm(logTag, new Runnable() {
            @Override
            public void run() {
                IncomingFile incoming = null;
                for (IncomingFile candidate : incomingFiles) {
                    if (!candidate.accepted && (peerId == null || peerId.equals(candidate.senderId))) {
                        incoming = candidate;
                        break;
                    }
                }
                if (incoming == null) {
                    SkylinkLogger.logError(TAG, logTag + "No pending file offer from Peer " + peerId + ".");
                    return;
                }
                if (!isAccept) {
                    incomingFiles.remove(incoming);
                    SkylinkLogger.logDebug(TAG, logTag + "Declining " + incoming.name + " from " + peerId + ".");
                    sendFileAnswer(incoming.channel, incoming.senderId, incoming.id, false, null);
                    return;
                }
                incoming.savePath = savePath;
                try {
                    if (savePath == null) {
                        throw new IOException("No save path given.");
                    }
                    File target = new File(savePath);
                    File parent = target.getAbsoluteFile().getParentFile();
                    if (parent != null && !parent.isDirectory()) {
                        parent.mkdirs();
                    }
                    incoming.output = new BufferedOutputStream(new FileOutputStream(target), 64 * 1024);
                } catch (IOException e) {
                    incomingFiles.remove(incoming);
                    String reason = "Unable to save the file at \"" + savePath + "\": " + e.getMessage();
                    SkylinkLogger.logError(TAG, logTag + reason);
                    sendFileCancel(incoming.channel, incoming.senderId, incoming.id, reason);
                    notifyFileDrop(incoming.senderId, savePath != null ? savePath : incoming.name, reason, false);
                    return;
                }
                incoming.accepted = true;
                incoming.channel.incoming.put(incoming.id, incoming);
                SkylinkLogger.logDebug(TAG, logTag + "Accepting " + incoming.name + " from " + peerId
                        + " into " + savePath + ".");
                sendFileAnswer(incoming.channel, incoming.senderId, incoming.id, true, null);
                if (incoming.size == 0) {
                    incoming.feed(new byte[0], 0, 0);
                }
            }
        });
    }

    // *** Receiving (DCM thread) ***

    private void onFrame(Channel channel, byte[] bytes, boolean binary) {
        String logTag = "[DCM][onFrame] ";
        if (channel.released) {
            return;
        }
        if (binary) {
            if (bytes.length < CHUNK_ID_BYTES) {
                SkylinkLogger.logError(TAG, logTag + "Short binary frame from " + channel.peerId + " dropped.");
                return;
            }
            int id = ByteBuffer.wrap(bytes, 0, CHUNK_ID_BYTES).getInt();
            Incoming incoming = channel.incoming.get(id);
            if (incoming == null) {
                SkylinkLogger.logError(TAG, logTag + "Chunk of unknown transfer " + id + " from "
                        + channel.peerId + " dropped.");
                return;
            }
            incoming.feed(bytes, CHUNK_ID_BYTES, bytes.length - CHUNK_ID_BYTES);
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, logTag + "Text frame from " + channel.peerId + " is not JSON, dropped.");
            return;
        }
        String type = Utils.jsonGetString(json, "type", "");
        String senderId = channel.peerId;
        if (channel.isMcu()) {
            senderId = Utils.jsonGetString(json, "sender", channel.peerId);
            String target = Utils.jsonGetString(json, "target", null);
            String selfId = getSelfId();
            if (target != null && selfId != null && !target.equals(selfId)) {
                SkylinkLogger.logDebug(TAG, logTag + "Frame for " + target + " is not for us, dropped.");
                return;
            }
        }
        SkylinkLogger.logDebug(TAG, logTag + "\"" + type + "\" from " + senderId + " via " + channel.peerId + ".");
        switch (type) {
            case TYPE_MESSAGE:
                onMessageFrame(senderId, json);
                break;
            case TYPE_DATA:
                onDataFrame(channel, senderId, json);
                break;
            case TYPE_FILE_REQUEST:
                onFileRequestFrame(channel, senderId, json);
                break;
            case TYPE_FILE_ANSWER:
                onFileAnswerFrame(channel, senderId, json);
                break;
            case TYPE_FILE_DONE:
                onFileDoneFrame(senderId, json);
                break;
            case TYPE_FILE_CANCEL:
                onFileCancelFrame(channel, senderId, json);
                break;
            default:
                SkylinkLogger.logError(TAG, logTag + "Unknown frame type \"" + type + "\" dropped.");
                break;
        }
    }

    private void onMessageFrame(final String senderId, JSONObject json) {
        String logTag = "[DCM][onMessage] ";
        if (!hasPeerMessaging) {
            SkylinkLogger.logError(TAG, logTag + "Peer messaging is disabled, message from " + senderId
                    + " dropped.");
            return;
        }
        final Object message;
        try {
            message = decodeValue(json);
        } catch (RuntimeException | JSONException e) {
            SkylinkLogger.logError(TAG, logTag + "Unreadable message from " + senderId + ": " + e.getMessage());
            return;
        }
        final boolean isPublic = !Utils.jsonGetBoolean(json, "isPrivate", false);
        notifyUser(logTag, new Runnable() {
            @Override
            public void run() {
                MessagesListener listener = connection.getMessagesListener();
                if (listener != null) {
                    listener.onP2PMessageReceive(senderId, message, isPublic);
                }
            }
        });
    }

    private void onDataFrame(Channel channel, String senderId, JSONObject json) {
        String logTag = "[DCM][onData] ";
        long size = json.optLong("size", -1);
        if (!json.has("id") || size < 0 || size > Integer.MAX_VALUE - 8) {
            SkylinkLogger.logError(TAG, logTag + "Bad data header from " + senderId + " dropped.");
            return;
        }
        IncomingData incoming = new IncomingData(channel, senderId, json.optInt("id"), (int) size);
        if (size == 0) {
            incoming.feed(new byte[0], 0, 0);
        } else {
            channel.incoming.put(incoming.id, incoming);
        }
    }

    private void onFileRequestFrame(Channel channel, final String senderId, JSONObject json) {
        String logTag = "[DCM][onFileRequest] ";
        int id = json.optInt("id");
        if (!hasFileTransfer) {
            String reason = "File transfer is disabled on the remote Peer.";
            SkylinkLogger.logError(TAG, logTag + "File transfer is disabled, request " + id + " from "
                    + senderId + " refused.");
            sendFileAnswer(channel, senderId, id, false, reason);
            return;
        }
        long size = json.optLong("size", -1);
        final String name = Utils.jsonGetString(json, "name", "");
        if (!json.has("id") || size < 0) {
            SkylinkLogger.logError(TAG, logTag + "Bad file request from " + senderId + " dropped.");
            return;
        }
        incomingFiles.add(new IncomingFile(channel, senderId, id, name, size));
        SkylinkLogger.logDebug(TAG, logTag + senderId + " offers " + name + " (" + size + " bytes, id " + id + ").");
        notifyUser(logTag, new Runnable() {
            @Override
            public void run() {
                FileTransferListener listener = connection.getFileTransferListener();
                if (listener != null) {
                    listener.onFileTransferPermissionRequest(senderId, name, true);
                }
            }
        });
    }

    private void onFileAnswerFrame(Channel channel, final String senderId, JSONObject json) {
        final String logTag = "[DCM][onFileAnswer] ";
        int id = json.optInt("id");
        final OutgoingFile outgoing = outgoingFiles.get(id);
        if (outgoing == null || outgoing.channel != channel || outgoing.accepted
                || (outgoing.remotePeerId != null && !outgoing.remotePeerId.equals(senderId))) {
            SkylinkLogger.logError(TAG, logTag + "Answer from " + senderId + " for no pending offer " + id + ".");
            if (outgoing == null || outgoing.accepted) {
                if (Utils.jsonGetBoolean(json, "accept", false)) {
                    sendFileCancel(channel, senderId, id, "The file offer is no longer open.");
                }
            }
            return;
        }
        boolean accept = Utils.jsonGetBoolean(json, "accept", false);
        String reason = Utils.jsonGetString(json, "reason", null);
        if (!accept && outgoing.remotePeerId == null) {
            // Offered to everyone through the MCU: one Peer saying no leaves it open to others.
            SkylinkLogger.logDebug(TAG, logTag + senderId + " declined " + outgoing.filePath
                    + ", still open to others.");
            if (reason != null) {
                notifyFileDrop(senderId, outgoing.filePath, reason, true);
            } else {
                notifyFilePermissionResponse(senderId, outgoing.filePath, false);
            }
            return;
        }
        outgoing.remotePeerId = senderId;
        outgoing.cancelTimeout();
        if (!accept) {
            outgoingFiles.remove(id);
            if (reason != null) {
                SkylinkLogger.logDebug(TAG, logTag + senderId + " refused " + outgoing.filePath + ": " + reason);
                notifyFileDrop(senderId, outgoing.filePath, reason, true);
                return;
            }
            SkylinkLogger.logDebug(TAG, logTag + senderId + " declined " + outgoing.filePath + ".");
            notifyFilePermissionResponse(senderId, outgoing.filePath, false);
            return;
        }
        SkylinkLogger.logDebug(TAG, logTag + senderId + " accepted " + outgoing.filePath + ".");
        outgoing.accepted = true;
        notifyFilePermissionResponse(senderId, outgoing.filePath, true);
        channel.streams.add(new FileOut(outgoing));
        pump(channel);
    }

    private void onFileDoneFrame(String senderId, JSONObject json) {
        String logTag = "[DCM][onFileDone] ";
        int id = json.optInt("id");
        OutgoingFile outgoing = outgoingFiles.get(id);
        if (outgoing == null || !outgoing.accepted || !senderId.equals(outgoing.remotePeerId)) {
            SkylinkLogger.logError(TAG, logTag + "Done from " + senderId + " for no transfer " + id + ".");
            return;
        }
        outgoing.receiverDone = true;
        outgoing.completeIfDone();
    }

    private void onFileCancelFrame(Channel channel, String senderId, JSONObject json) {
        String logTag = "[DCM][onFileCancel] ";
        int id = json.optInt("id");
        String reason = Utils.jsonGetString(json, "reason", "Cancelled by the remote Peer.");
        OutgoingFile outgoing = outgoingFiles.get(id);
        if (outgoing != null && outgoing.channel == channel
                && (outgoing.remotePeerId == null || outgoing.remotePeerId.equals(senderId))) {
            SkylinkLogger.logDebug(TAG, logTag + senderId + " cancelled sending " + outgoing.filePath + ".");
            outgoing.fail(reason, false);
            return;
        }
        for (IncomingFile incoming : incomingFiles) {
            if (incoming.id == id && incoming.channel == channel && incoming.senderId.equals(senderId)) {
                SkylinkLogger.logDebug(TAG, logTag + senderId + " cancelled receiving " + incoming.name + ".");
                incoming.fail(reason, false);
                return;
            }
        }
        SkylinkLogger.logDebug(TAG, logTag + "Cancel from " + senderId + " for no transfer " + id + ".");
    }

    private void onFileRequestTimeout(OutgoingFile outgoing) {
        String logTag = "[DCM][onFileRequestTimeout] ";
        if (outgoingFiles.get(outgoing.id) != outgoing || outgoing.accepted) {
            return;
        }
        String reason = "No answer from the Peer within " + timeout + " seconds.";
        SkylinkLogger.logDebug(TAG, logTag + "Offer " + outgoing.filePath + " to " + outgoing.remotePeerId
                + ": " + reason);
        outgoing.fail(reason, true);
    }

    /**
     * Drops every transfer on the channel (if not null) or with the Peer (if not null).
     */
    private void dropTransfers(Channel channel, String peerId, String reason) {
        String logTag = "[DCM][dropTransfers] ";
        List<OutgoingFile> outgoingDrops = new ArrayList<OutgoingFile>();
        for (OutgoingFile outgoing : outgoingFiles.values()) {
            if ((channel != null && outgoing.channel == channel)
                    || (peerId != null && peerId.equals(outgoing.remotePeerId))) {
                outgoingDrops.add(outgoing);
            }
        }
        List<IncomingFile> incomingDrops = new ArrayList<IncomingFile>();
        for (IncomingFile incoming : incomingFiles) {
            if ((channel != null && incoming.channel == channel)
                    || (peerId != null && peerId.equals(incoming.senderId))) {
                incomingDrops.add(incoming);
            }
        }
        for (OutgoingFile outgoing : outgoingDrops) {
            SkylinkLogger.logDebug(TAG, logTag + "Dropping sending of " + outgoing.filePath + ".");
            outgoing.fail(reason, false);
        }
        for (IncomingFile incoming : incomingDrops) {
            SkylinkLogger.logDebug(TAG, logTag + "Dropping receiving of " + incoming.name + ".");
            incoming.fail(reason, false);
        }
        if (channel != null) {
            if (!channel.incoming.isEmpty() || !channel.streams.isEmpty() || !channel.control.isEmpty()) {
                SkylinkLogger.logDebug(TAG, logTag + "Dropping " + channel.control.size() + " frames, "
                        + channel.streams.size() + " sends, " + channel.incoming.size()
                        + " receives of channel " + channel.peerId + ".");
            }
            channel.incoming.clear();
            channel.streams.clear();
            channel.control.clear();
        }
    }

    // *** Sending machinery (DCM thread) ***

    private void sendText(Channel channel, JSONObject json) {
        channel.control.add(json.toString().getBytes(StandardCharsets.UTF_8));
        pump(channel);
    }

    private void sendFileAnswer(Channel channel, String target, int id, boolean accept, String reason) {
        try {
            JSONObject json = newFrame(TYPE_FILE_ANSWER, target);
            json.put("id", id);
            json.put("accept", accept);
            if (reason != null) {
                json.put("reason", reason);
            }
            sendText(channel, json);
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[DCM][sendFileAnswer] " + e.getMessage());
        }
    }

    private void sendFileCancel(Channel channel, String target, int id, String reason) {
        try {
            JSONObject json = newFrame(TYPE_FILE_CANCEL, target);
            json.put("id", id);
            json.put("reason", reason);
            sendText(channel, json);
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[DCM][sendFileCancel] " + e.getMessage());
        }
    }

    private void sendFileDone(Channel channel, String target, int id) {
        try {
            JSONObject json = newFrame(TYPE_FILE_DONE, target);
            json.put("id", id);
            sendText(channel, json);
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[DCM][sendFileDone] " + e.getMessage());
        }
    }

    private JSONObject newFrame(String type, String target) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        String selfId = getSelfId();
        if (selfId != null) {
            json.put("sender", selfId);
        }
        if (target != null) {
            json.put("target", target);
        }
        return json;
    }

    /**
     * Feeds queued frames into the channel while it is open and its buffer is below the high
     * water mark: text frames first, then the transfers one after the other, in the order they
     * were queued (so binary data arrives in the order it was sent).
     */
    private void pump(Channel channel) {
        String logTag = "[DCM][pump] ";
        // A transfer that fails inside this loop queues a file_cancel, which pumps again: the
        // outer loop sends it.
        if (channel.released || channel.pumping) {
            return;
        }
        if (channel.control.isEmpty() && channel.streams.isEmpty()) {
            return;
        }
        DataChannel.State state = channel.state();
        if (state != DataChannel.State.OPEN) {
            if (state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED) {
                SkylinkLogger.logError(TAG, logTag + "Channel " + channel.peerId + " is " + state + ".");
                dropTransfers(channel, null, "The data channel is " + state + ".");
            }
            // CONNECTING: sent once open.
            return;
        }
        channel.pumping = true;
        try {
            while (!channel.released && (!channel.control.isEmpty() || !channel.streams.isEmpty())) {
                if (channel.bufferedAmount() >= HIGH_WATER_MARK) {
                    channel.pollLater();
                    return;
                }
                if (!channel.control.isEmpty()) {
                    byte[] frame = channel.control.poll();
                    if (!channel.send(frame, 0, frame.length, false, 0, false)) {
                        SkylinkLogger.logError(TAG, logTag + "Unable to send a text frame to "
                                + channel.peerId + ".");
                    }
                    continue;
                }
                OutStream stream = channel.streams.peek();
                if (stream.sendNext()) {
                    channel.streams.remove(stream);
                }
            }
        } finally {
            channel.pumping = false;
        }
    }

    /** A channel and the id of the Peer a frame sent on it is meant for. */
    private static final class Route {
        final Channel channel;
        final String target;

        Route(Channel channel, String target) {
            this.channel = channel;
            this.target = target;
        }
    }

    /**
     * @param peerId A Peer, or null for every Peer.
     * @return Where to send for that Peer: its own channel, else (MCU room) the MCU's.
     */
    private List<Route> getRoutes(String peerId) {
        List<Route> routes = new ArrayList<Route>();
        Utils.lockWaiting(channelsLock);
        synchronized (channelsLock) {
            Utils.lockAcquired(channelsLock);
            Channel mcu = channels.get(MCU_PEER_ID);
            if (peerId == null) {
                if (isMcuRoom) {
                    if (mcu != null) {
                        routes.add(new Route(mcu, null));
                    }
                } else {
                    for (Channel channel : channels.values()) {
                        routes.add(new Route(channel, channel.peerId));
                    }
                }
            } else {
                Channel channel = channels.get(peerId);
                if (channel != null) {
                    routes.add(new Route(channel, peerId));
                } else if (isMcuRoom && mcu != null) {
                    routes.add(new Route(mcu, peerId));
                }
            }
        }
        Utils.lockReleased(channelsLock);
        return routes;
    }

    private int newTransferId() {
        int id;
        do {
            id = random.nextInt() & Integer.MAX_VALUE;
        } while (id == 0 || outgoingFiles.containsKey(id));
        return id;
    }

    private String getSelfId() {
        SkylinkConnection c = connection;
        if (c == null || c.connectionService == null) {
            return null;
        }
        return c.connectionService.getSid();
    }

    private static double percent(long done, long size) {
        return size <= 0 ? 100.0 : Math.min(100.0, done * 100.0 / size);
    }

    // *** Threads and listeners ***

    private Runnable guard(final String logTag, final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    SkylinkLogger.logError(TAG, logTag + "Failed: " + e);
                }
            }
        };
    }

    private void runOnDcm(String logTag, Runnable runnable) {
        executor.execute(guard(logTag, runnable));
    }

    /**
     * Posts a listener call to the UI thread, unless the connection is going or gone.
     */
    private void notifyUser(final String logTag, final Runnable call) {
        final SkylinkConnection c = connection;
        if (c == null || c.isDisconnectingOrDisconnected()) {
            SkylinkLogger.logDebug(TAG, logTag + "Disconnecting or disconnected, not calling listener.");
            return;
        }
        SkylinkConnection.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (c.isDisconnectingOrDisconnected()) {
                    SkylinkLogger.logDebug(TAG, logTag + "Disconnecting or disconnected, not calling listener.");
                    return;
                }
                call.run();
            }
        });
    }

    private void notifyFileDrop(final String peerId, final String fileName, final String reason,
                                final boolean isOutgoing) {
        notifyUser("[DCM][notifyFileDrop] ", new Runnable() {
            @Override
            public void run() {
                FileTransferListener listener = connection.getFileTransferListener();
                if (listener != null) {
                    listener.onFileTransferDrop(peerId, fileName, reason, isOutgoing);
                }
            }
        });
    }

    private void notifyFilePermissionResponse(final String peerId, final String filePath,
                                              final boolean granted) {
        notifyUser("[DCM][notifyFilePermissionResponse] ", new Runnable() {
            @Override
            public void run() {
                FileTransferListener listener = connection.getFileTransferListener();
                if (listener != null) {
                    listener.onFileTransferPermissionResponse(peerId, filePath, granted);
                }
            }
        });
    }

    private void notifyFileProgress(final String peerId, final String filePath, final double percent,
                                    final boolean isOutgoing) {
        notifyUser("[DCM][notifyFileProgress] ", new Runnable() {
            @Override
            public void run() {
                FileTransferListener listener = connection.getFileTransferListener();
                if (listener == null) {
                    return;
                }
                if (isOutgoing) {
                    listener.onFileSendProgress(peerId, filePath, percent);
                } else {
                    listener.onFileReceiveProgress(peerId, filePath, percent);
                }
            }
        });
    }

    private void notifyFileComplete(final String peerId, final String filePath, final boolean isOutgoing) {
        notifyUser("[DCM][notifyFileComplete] ", new Runnable() {
            @Override
            public void run() {
                FileTransferListener listener = connection.getFileTransferListener();
                if (listener == null) {
                    return;
                }
                if (isOutgoing) {
                    listener.onFileSendComplete(peerId, filePath);
                } else {
                    listener.onFileReceiveComplete(peerId, filePath);
                }
            }
        });
    }

    // *** Message values ***

    /**
     * @return {kind, value as string} of a P2P message.
     */
    static String[] encodeValue(Object message) {
        Object value = message;
        if (value != null && !(value instanceof String) && !(value instanceof Number)
                && !(value instanceof Boolean) && !(value instanceof Character)
                && !(value instanceof JSONObject) && !(value instanceof JSONArray)
                && (value instanceof Map || value instanceof Collection || value.getClass().isArray())) {
            value = JSONObject.wrap(value);
        }
        if (value == null || value == JSONObject.NULL) {
            return new String[]{"null", ""};
        }
        String kind;
        if (value instanceof String || value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof Float || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger || value instanceof BigDecimal
                || value instanceof Boolean || value instanceof Character) {
            kind = value.getClass().getSimpleName();
        } else {
            kind = "String";
        }
        return new String[]{kind, String.valueOf(value)};
    }

    /**
     * Rebuilds the value of a "msg" frame.
     */
    static Object decodeValue(JSONObject json) throws JSONException {
        if (!json.has("dataType")) {
            Object data = json.opt("data");
            return data == JSONObject.NULL ? null : data;
        }
        String kind = json.getString("dataType");
        String data = json.optString("data", "");
        switch (kind) {
            case "null":
                return null;
            case "String":
                return data;
            case "JSONObject":
                return new JSONObject(data);
            case "JSONArray":
                return new JSONArray(data);
            case "Integer":
                return Integer.valueOf(data);
            case "Long":
                return Long.valueOf(data);
            case "Double":
                return Double.valueOf(data);
            case "Float":
                return Float.valueOf(data);
            case "Short":
                return Short.valueOf(data);
            case "Byte":
                return Byte.valueOf(data);
            case "BigInteger":
                return new BigInteger(data);
            case "BigDecimal":
                return new BigDecimal(data);
            case "Boolean":
                return Boolean.valueOf(data);
            case "Character":
                return data.isEmpty() ? null : Character.valueOf(data.charAt(0));
            default:
                return data;
        }
    }

    // *** Channel ***

    /**
     * One Peer's data channel, its observer and its queues. The queues and the incoming map are
     * used on the DCM thread only.
     */
    private final class Channel implements DataChannel.Observer {
        final String peerId;
        final DataChannel dataChannel;
        /** Guards the native channel between sends and release. Never taken in observer callbacks. */
        final NamedLock lock;
        volatile boolean released;
        /** True while pump runs for this channel (DCM thread only). */
        boolean pumping;
        final AtomicBoolean openNotified = new AtomicBoolean();
        final AtomicBoolean pumpPosted = new AtomicBoolean();
        final AtomicBoolean pollPosted = new AtomicBoolean();
        final ArrayDeque<byte[]> control = new ArrayDeque<byte[]>();
        final ArrayDeque<OutStream> streams = new ArrayDeque<OutStream>();
        final Map<Integer, Incoming> incoming = new HashMap<Integer, Incoming>();

        Channel(String peerId, DataChannel dataChannel) {
            this.peerId = peerId;
            this.dataChannel = dataChannel;
            this.lock = new NamedLock("DataChannel(" + peerId + ")");
        }

        boolean isMcu() {
            return MCU_PEER_ID.equals(peerId);
        }

        DataChannel.State state() {
            if (released) {
                return DataChannel.State.CLOSED;
            }
            DataChannel.State state;
            Utils.lockWaiting(lock);
            synchronized (lock) {
                Utils.lockAcquired(lock);
                state = released ? DataChannel.State.CLOSED : dataChannel.state();
            }
            Utils.lockReleased(lock);
            return state;
        }

        long bufferedAmount() {
            long amount;
            Utils.lockWaiting(lock);
            synchronized (lock) {
                Utils.lockAcquired(lock);
                amount = released ? 0 : dataChannel.bufferedAmount();
            }
            Utils.lockReleased(lock);
            return amount;
        }

        /**
         * Sends bytes[offset, offset+length), prefixed with the transfer id if withId.
         */
        boolean send(byte[] bytes, int offset, int length, boolean binary, int id, boolean withId) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(length + (withId ? CHUNK_ID_BYTES : 0));
            if (withId) {
                buffer.putInt(id);
            }
            buffer.put(bytes, offset, length);
            buffer.flip();
            boolean sent;
            Utils.lockWaiting(lock);
            synchronized (lock) {
                Utils.lockAcquired(lock);
                sent = !released && dataChannel.send(new DataChannel.Buffer(buffer, binary));
            }
            Utils.lockReleased(lock);
            return sent;
        }

        /** Unregisters, closes and disposes the native channel. */
        void release() {
            Utils.lockWaiting(lock);
            synchronized (lock) {
                Utils.lockAcquired(lock);
                if (!released) {
                    released = true;
                    try {
                        dataChannel.unregisterObserver();
                        dataChannel.close();
                        dataChannel.dispose();
                    } catch (RuntimeException e) {
                        SkylinkLogger.logError(TAG, "[DCM][release] Channel " + peerId + ": " + e);
                    }
                }
            }
            Utils.lockReleased(lock);
        }

        void schedulePump() {
            if (pumpPosted.compareAndSet(false, true)) {
                runOnDcm("[DCM][pump] ", new Runnable() {
                    @Override
                    public void run() {
                        pumpPosted.set(false);
                        pump(Channel.this);
                    }
                });
            }
        }

        void pollLater() {
            if (pollPosted.compareAndSet(false, true)) {
                executor.schedule(guard("[DCM][poll] ", new Runnable() {
                    @Override
                    public void run() {
                        pollPosted.set(false);
                        pump(Channel.this);
                    }
                }), BUFFER_POLL_MS, TimeUnit.MILLISECONDS);
            }
        }

        // Observer: WebRTC's threads. No lock of this class is taken here.

        @Override
        public void onBufferedAmountChange(long previousAmount) {
            if (!released) {
                schedulePump();
            }
        }

        @Override
        public void onStateChange() {
            if (released) {
                return;
            }
            final DataChannel.State state;
            try {
                state = dataChannel.state();
            } catch (RuntimeException e) {
                return;
            }
            SkylinkLogger.logDebug(TAG, "[DCM][onStateChange] Channel " + peerId + " is " + state + ".");
            if (state == DataChannel.State.OPEN) {
                if (openNotified.compareAndSet(false, true)) {
                    notifyUser("[DCM][onStateChange] ", new Runnable() {
                        @Override
                        public void run() {
                            RemotePeerListener listener = connection.getRemotePeerListener();
                            if (listener != null) {
                                listener.onOpenDataConnection(peerId);
                            }
                        }
                    });
                }
                schedulePump();
            } else if (state == DataChannel.State.CLOSED) {
                runOnDcm("[DCM][onStateChange] ", new Runnable() {
                    @Override
                    public void run() {
                        dropTransfers(Channel.this, null, "The data channel with Peer " + peerId + " closed.");
                    }
                });
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            if (released || buffer == null || buffer.data == null) {
                return;
            }
            // The buffer is only valid during this call.
            ByteBuffer data = buffer.data.duplicate();
            final byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            final boolean binary = buffer.binary;
            runOnDcm("[DCM][onMessage] ", new Runnable() {
                @Override
                public void run() {
                    onFrame(Channel.this, bytes, binary);
                }
            });
        }
    }

    // *** Outgoing ***

    /** Something sent frame by frame. */
    private abstract class OutStream {
        /**
         * Sends the next frame.
         *
         * @return True when there is nothing more to send.
         */
        abstract boolean sendNext();
    }

    /** A "data" header, then the bytes in chunks. */
    private final class DataOut extends OutStream {
        final Channel channel;
        final String target;
        final int id;
        final byte[] data;
        boolean headerSent;
        int offset;

        DataOut(Channel channel, String target, int id, byte[] data) {
            this.channel = channel;
            this.target = target;
            this.id = id;
            this.data = data;
        }

        @Override
        boolean sendNext() {
            String logTag = "[DCM][sendData] ";
            if (!headerSent) {
                headerSent = true;
                try {
                    JSONObject json = newFrame(TYPE_DATA, target);
                    json.put("id", id);
                    json.put("size", data.length);
                    byte[] header = json.toString().getBytes(StandardCharsets.UTF_8);
                    if (!channel.send(header, 0, header.length, false, 0, false)) {
                        SkylinkLogger.logError(TAG, logTag + "Unable to send data header to " + target + ".");
                        return true;
                    }
                } catch (JSONException e) {
                    SkylinkLogger.logError(TAG, logTag + e.getMessage());
                    return true;
                }
                return data.length == 0;
            }
            int length = Math.min(CHUNK_PAYLOAD, data.length - offset);
            if (!channel.send(data, offset, length, true, id, true)) {
                SkylinkLogger.logError(TAG, logTag + "Unable to send data to " + target + " at byte " + offset
                        + " of " + data.length + ", dropped.");
                return true;
            }
            offset += length;
            if (offset >= data.length) {
                SkylinkLogger.logDebug(TAG, logTag + "Sent " + data.length + " bytes to " + target + ".");
                return true;
            }
            return false;
        }
    }

    /** A file we offered. */
    private final class OutgoingFile {
        final int id;
        final Channel channel;
        /** Null until answered when offered to everyone through the MCU. */
        String remotePeerId;
        final String filePath;
        final File file;
        final long size;
        ScheduledFuture<?> timeoutFuture;
        boolean accepted;
        boolean allSent;
        boolean receiverDone;
        boolean finished;
        InputStream input;
        long sent;
        int lastPercent = -1;

        OutgoingFile(int id, Channel channel, String remotePeerId, String filePath, File file, long size) {
            this.id = id;
            this.channel = channel;
            this.remotePeerId = remotePeerId;
            this.filePath = filePath;
            this.file = file;
            this.size = size;
        }

        void cancelTimeout() {
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
        }

        void progress() {
            int whole = (int) percent(sent, size);
            if (whole > lastPercent) {
                lastPercent = whole;
                notifyFileProgress(remotePeerId, filePath, percent(sent, size), true);
            }
        }

        void completeIfDone() {
            if (finished || !allSent || !receiverDone) {
                return;
            }
            finished = true;
            outgoingFiles.remove(id);
            SkylinkLogger.logDebug(TAG, "[DCM][fileSent] " + filePath + " sent to " + remotePeerId + ".");
            notifyFileComplete(remotePeerId, filePath, true);
        }

        /**
         * Stops the transfer and reports the drop.
         *
         * @param tellPeer True to also send a file_cancel to the Peer.
         */
        void fail(String reason, boolean tellPeer) {
            if (finished) {
                return;
            }
            finished = true;
            cancelTimeout();
            outgoingFiles.remove(id);
            closeInput();
            if (tellPeer) {
                sendFileCancel(channel, remotePeerId, id, reason);
            }
            notifyFileDrop(remotePeerId, filePath, reason, true);
        }

        void closeInput() {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // Nothing more to do.
                }
                input = null;
            }
        }
    }

    /** The chunks of an accepted file. */
    private final class FileOut extends OutStream {
        final OutgoingFile outgoing;

        FileOut(OutgoingFile outgoing) {
            this.outgoing = outgoing;
        }

        @Override
        boolean sendNext() {
            String logTag = "[DCM][sendFile] ";
            if (outgoing.finished) {
                return true;
            }
            try {
                if (outgoing.sent < outgoing.size) {
                    if (outgoing.input == null) {
                        outgoing.input = new FileInputStream(outgoing.file);
                    }
                    int wanted = (int) Math.min(CHUNK_PAYLOAD, outgoing.size - outgoing.sent);
                    byte[] chunk = outgoing.input.readNBytes(wanted);
                    if (chunk.length < wanted) {
                        throw new IOException("The file became shorter while being sent.");
                    }
                    if (!outgoing.channel.send(chunk, 0, chunk.length, true, outgoing.id, true)) {
                        if (!outgoing.channel.released) {
                            outgoing.fail("Unable to send on the data channel.", false);
                        }
                        // Released: the drop is reported by dropTransfers, queued by the release.
                        return true;
                    }
                    outgoing.sent += chunk.length;
                }
            } catch (IOException e) {
                String reason = "Unable to read the file \"" + outgoing.filePath + "\": " + e.getMessage();
                SkylinkLogger.logError(TAG, logTag + reason);
                outgoing.fail(reason, true);
                return true;
            }
            outgoing.progress();
            if (outgoing.sent >= outgoing.size) {
                outgoing.closeInput();
                outgoing.allSent = true;
                outgoing.completeIfDone();
                return true;
            }
            return false;
        }
    }

    // *** Incoming ***

    /** Something received chunk by chunk. */
    private abstract class Incoming {
        final Channel channel;
        final String senderId;
        final int id;

        Incoming(Channel channel, String senderId, int id) {
            this.channel = channel;
            this.senderId = senderId;
            this.id = id;
        }

        abstract void feed(byte[] bytes, int offset, int length);
    }

    /** Binary data being reassembled. */
    private final class IncomingData extends Incoming {
        final byte[] data;
        int received;

        IncomingData(Channel channel, String senderId, int id, int size) {
            super(channel, senderId, id);
            this.data = new byte[size];
        }

        @Override
        void feed(byte[] bytes, int offset, int length) {
            String logTag = "[DCM][onDataReceive] ";
            if (received + length > data.length) {
                SkylinkLogger.logError(TAG, logTag + "More data than announced from " + senderId + ", dropped.");
                channel.incoming.remove(id);
                return;
            }
            System.arraycopy(bytes, offset, data, received, length);
            received += length;
            if (received < data.length) {
                return;
            }
            channel.incoming.remove(id);
            SkylinkLogger.logDebug(TAG, logTag + "Received " + data.length + " bytes from " + senderId + ".");
            notifyUser(logTag, new Runnable() {
                @Override
                public void run() {
                    DataTransferListener listener = connection.getDataTransferListener();
                    if (listener != null) {
                        listener.onDataReceive(senderId, data);
                    }
                }
            });
        }
    }

    /** A file offered to us. */
    private final class IncomingFile extends Incoming {
        final String name;
        final long size;
        boolean accepted;
        String savePath;
        OutputStream output;
        long received;
        int lastPercent = -1;

        IncomingFile(Channel channel, String senderId, int id, String name, long size) {
            super(channel, senderId, id);
            this.name = name;
            this.size = size;
        }

        @Override
        void feed(byte[] bytes, int offset, int length) {
            String logTag = "[DCM][onFileReceive] ";
            if (received + length > size) {
                String reason = "More bytes than announced were received.";
                SkylinkLogger.logError(TAG, logTag + reason);
                fail(reason, true);
                return;
            }
            try {
                output.write(bytes, offset, length);
                received += length;
                if (received >= size) {
                    output.close();
                    output = null;
                }
            } catch (IOException e) {
                String reason = "Unable to write the file \"" + savePath + "\": " + e.getMessage();
                SkylinkLogger.logError(TAG, logTag + reason);
                fail(reason, true);
                return;
            }
            int whole = (int) percent(received, size);
            if (whole > lastPercent) {
                lastPercent = whole;
                notifyFileProgress(senderId, savePath, percent(received, size), false);
            }
            if (received >= size) {
                incomingFiles.remove(this);
                channel.incoming.remove(id);
                SkylinkLogger.logDebug(TAG, logTag + "Received " + name + " from " + senderId + " into "
                        + savePath + ".");
                notifyFileComplete(senderId, savePath, false);
                sendFileDone(channel, senderId, id);
            }
        }

        /**
         * Stops the transfer, removes a partly written file and reports the drop.
         *
         * @param tellPeer True to also send a file_cancel to the Peer.
         */
        void fail(String reason, boolean tellPeer) {
            incomingFiles.remove(this);
            channel.incoming.remove(id);
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // Nothing more to do.
                }
                output = null;
                if (savePath != null && received < size) {
                    new File(savePath).delete();
                }
            }
            if (tellPeer) {
                sendFileCancel(channel, senderId, id, reason);
            }
            notifyFileDrop(senderId, savePath != null ? savePath : name, reason, false);
        }
    }
}
