package sg.com.norreto.skylink.sdk.rtc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

import sg.com.norreto.skylink.sdk.listener.FileTransferListener;

/**
 * Runs the data channels of the SDK: one per Peer, carrying P2P messages, binary data and files.
 * <p>
 * Wire format. Text frames are UTF-8 JSON objects {"type":T, "sender":own peer id, ...}; the
 * sender is the channel's Peer, except on the MCU's channel where "sender" is read. Types:
 * "msg" {"isPrivate":bool, "data":the message as a JSON value}; "data" {"id":I, "size":N}, N
 * bytes follow as chunks of transfer I; "file" {"id":I, "name":F, "size":N, "info":X} offers a
 * file; "answer" {"id":I, "accept":bool} answers offer I, on accept the file follows as chunks
 * of transfer I. Binary frames are chunks of at most {@link #CHUNK_SIZE} bytes: the 4-byte
 * big-endian transfer id (counting up from 1 per sender), then payload, until N bytes are in.
 * <p>
 * Threads: sending, receiving and transfer state are on the private "DCM" thread, one frame
 * after the other; before each frame it waits while the channel is connecting or buffers
 * {@link #HIGH_WATER_MARK} bytes or more. WebRTC observer callbacks only copy and post there.
 */
class DataChannelManager {

    static final String TAG = DataChannelManager.class.getName();

    /** Largest binary frame sent, transfer id included. */
    static final int CHUNK_SIZE = 16 * 1024;
    private static final int CHUNK_PAYLOAD = CHUNK_SIZE - 4;
    static final long HIGH_WATER_MARK = 1024 * 1024;

    private SkylinkConnection connection;
    /** Seconds to wait for the answer to a file offer; 0 or less waits forever. */
    private final int timeout;
    private final boolean hasPeerMessaging;
    private final boolean hasFileTransfer;
    private volatile boolean isMcuRoom;
    /** Peer id to its channel. Guarded by channelsLock. */
    private final Map<String, Channel> channels = new HashMap<String, Channel>();
    private final NamedLock channelsLock = new NamedLock("DataChannels");
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "DCM");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler((t, e) -> SkylinkLogger.logError(TAG, "[DCM][run] " + e));
        return thread;
    });
    // DCM thread only: the next transfer id, and the transfers going on, oldest first.
    private int nextId = 1;
    private final List<Transfer> transfers = new ArrayList<Transfer>();

    DataChannelManager(SkylinkConnection connection, int timeout, boolean hasPeerMessaging,
                       boolean hasFileTransfer) {
        this.connection = connection;
        this.timeout = timeout;
        this.hasPeerMessaging = hasPeerMessaging;
        this.hasFileTransfer = hasFileTransfer;
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
    }

    final void setConnectionManager(SkylinkConnection connection) {
        this.connection = connection;
    }

    final void setIsMcuRoom(boolean isMcuRoom) {
        SkylinkLogger.logDebug(TAG, "[DCM][setIsMcuRoom] " + isMcuRoom + ".");
        this.isMcuRoom = isMcuRoom;
    }

    /**
     * Creates a data channel on peerConnection, or adopts remoteChannel if not null, as the
     * channel of remotePeerId (peerId if null). Returns it, or null if there is none.
     */
    final DataChannel createDataChannel(PeerConnection peerConnection, String selfId, String peerId,
                                        String channelName, DataChannel remoteChannel, String remotePeerId) {
        final String key = remotePeerId != null ? remotePeerId : peerId;
        DataChannel dataChannel = remoteChannel;
        if (dataChannel == null && peerConnection != null && key != null) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            dataChannel = peerConnection.createDataChannel(channelName == null || channelName.isEmpty()
                    ? String.valueOf(selfId) : channelName, init);
        }
        SkylinkLogger.logDebug(TAG, "[DCM][createDataChannel] Peer " + key + ", remote channel "
                + (remoteChannel != null) + ", channel " + (dataChannel != null) + ".");
        if (key == null || dataChannel == null) {
            return null;
        }
        final Channel channel = new Channel(key, dataChannel);
        Channel old = locked(channelsLock, () -> channels.put(key, channel));
        if (old != null && old.dataChannel != dataChannel) {
            old.release();
            dropAll(old, null, "The data channel was replaced.");
        }
        dataChannel.registerObserver(channel);
        // An adopted channel may be open already.
        channel.onStateChange();
        return dataChannel;
    }

    /** Closes and forgets the channel of a Peer, and drops every transfer with that Peer. */
    final void disposeDataChannel(final String peerId, boolean isBroadcastStop) {
        Channel channel = peerId == null ? null : locked(channelsLock, () -> channels.remove(peerId));
        SkylinkLogger.logDebug(TAG, "[DCM][disposeDataChannel] Peer " + peerId + ", isBroadcastStop "
                + isBroadcastStop + ", had a channel: " + (channel != null) + ".");
        if (channel != null) {
            channel.release();
        }
        dropAll(channel, peerId, "The data connection with Peer " + peerId + " was closed.");
    }

    /** Drops every transfer on the channel or with the Peer. */
    private void dropAll(final Channel channel, final String peerId, final String reason) {
        run(() -> new ArrayList<Transfer>(transfers).stream().filter(t -> t.channel == channel
                || (peerId != null && peerId.equals(t.peerId))).forEach(t -> drop(t, reason)));
    }

    /** Sends a P2P message to a Peer, or to every Peer if peerId is null. */
    final void sendPeerMessage(final boolean isPrivate, Object message, final String peerId) {
        Object value = message == null ? JSONObject.NULL : JSONObject.wrap(message);
        // Encoded now, so that later changes to a mutable message do not show.
        final ByteBuffer frame = frame("msg", "isPrivate", isPrivate, "data",
                value != null ? value : String.valueOf(message));
        run(() -> route("[DCM][sendPeerMessage] ", peerId).forEach(channel -> send(channel, frame, 0)));
    }

    /** Sends binary data of any size, in chunks, to a Peer or to every Peer if peerId is null. */
    final void sendData(final String peerId, byte[] data) {
        final byte[] copy = data == null ? new byte[0] : data.clone();
        run(() -> {
            for (Channel channel : route("[DCM][sendData] ", peerId)) {
                int id = nextId++;
                boolean sent = send(channel, frame("data", "id", id, "size", copy.length), 0);
                for (int offset = 0; sent && offset < copy.length; offset += CHUNK_PAYLOAD) {
                    int length = Math.min(CHUNK_PAYLOAD, copy.length - offset);
                    sent = send(channel, ByteBuffer.wrap(copy, offset, length), id);
                }
                SkylinkLogger.logDebug(TAG, "[DCM][sendData] " + copy.length + " bytes to "
                        + channel.peerId + ", sent: " + sent + ".");
            }
        });
    }

    /** Offers a file to a Peer (null: every Peer), to send once accepted within the timeout. */
    final void sendFileTransferRequest(final String peerId, final String filePath, final String fileInfo) {
        final File file = new File(String.valueOf(filePath));
        if (!file.isFile() || !file.canRead()) {
            fileEvent("[DCM][sendFileTransferRequest] ", l -> l.onFileTransferDrop(peerId, filePath,
                    "Unable to read the file.", true));
            return;
        }
        run(() -> {
            for (Channel channel : route("[DCM][sendFileTransferRequest] ", peerId)) {
                final Transfer offer = new Transfer(channel, peerId != null ? peerId : channel.peerId, nextId++,
                        file.length(), file.getName(), true);
                offer.path = filePath;
                transfers.add(offer);
                send(channel, frame("file", "id", offer.id, "size", offer.size, "name", offer.name,
                        "info", fileInfo), 0);
                if (timeout > 0) {
                    executor.schedule(() -> {
                        if (!offer.accepted) {
                            drop(offer, "No answer from the Peer within " + timeout + " seconds.");
                        }
                    }, timeout, TimeUnit.SECONDS);
                }
            }
        });
    }

    /** Answers the oldest pending file offer from the Peer; on accept the file is saved at savePath. */
    final void acceptFileTransfer(final String peerId, final String savePath, final boolean isAccept) {
        run(() -> {
            Transfer file = transfers.stream().filter(t -> !t.outgoing && !t.accepted
                    && (peerId == null || peerId.equals(t.peerId))).findFirst().orElse(null);
            if (file == null) {
                SkylinkLogger.logError(TAG, "[DCM][acceptFileTransfer] No file offer from " + peerId + ".");
                return;
            }
            file.path = savePath;
            try {
                if (isAccept) {
                    // Created empty now; each chunk is appended.
                    new FileOutputStream(savePath).close();
                    file.accepted = true;
                }
            } catch (IOException | RuntimeException e) {
                drop(file, "Unable to save the file: " + e.getMessage());
            }
            SkylinkLogger.logDebug(TAG, "[DCM][acceptFileTransfer] " + file.name + ": " + file.accepted + ".");
            send(file.channel, frame("answer", "id", file.id, "accept", file.accepted), 0);
            if (file.accepted) {
                onChunk(file, ByteBuffer.allocate(0));
            } else {
                transfers.remove(file);
            }
        });
    }

    /** Sends an accepted file in chunks. */
    private void sendFile(final Transfer file) {
        try (InputStream input = new FileInputStream(file.path)) {
            byte[] chunk = new byte[CHUNK_PAYLOAD];
            while (file.done < file.size) {
                int length = input.readNBytes(chunk, 0, (int) Math.min(chunk.length, file.size - file.done));
                if (length == 0 || !send(file.channel, ByteBuffer.wrap(chunk, 0, length), file.id)) {
                    throw new IOException(length == 0 ? "It got shorter." : "The data channel is closed.");
                }
                file.done += length;
                progress(file);
            }
        } catch (IOException e) {
            drop(file, "Unable to send the file: " + e.getMessage());
            return;
        }
        if (transfers.remove(file)) {
            fileEvent("[DCM][sendFile] ", l -> l.onFileSendComplete(file.peerId, file.path));
        }
    }

    private void onFrame(Channel channel, ByteBuffer bytes, boolean binary) {
        String logTag = "[DCM][onFrame] ";
        JSONObject json = new JSONObject();
        try {
            json = binary ? json : new JSONObject(StandardCharsets.UTF_8.decode(bytes).toString());
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, logTag + "Frame from " + channel.peerId + " is not JSON.");
        }
        final String type = binary ? "chunk" : Utils.jsonGetString(json, "type", "");
        final String sender = PeerManager.getMcuPeerId().equals(channel.peerId)
                ? Utils.jsonGetString(json, "sender", channel.peerId) : channel.peerId;
        final int id = binary && bytes.remaining() >= 4 ? bytes.getInt() : json.optInt("id");
        final long size = json.optLong("size", -1);
        final Transfer transfer = transfers.stream().filter(t -> t.channel == channel && t.id == id
                && t.outgoing == type.equals("answer")).findFirst().orElse(null);
        if (type.equals("chunk") && transfer != null && transfer.accepted) {
            onChunk(transfer, bytes);
        } else if (type.equals("msg") && hasPeerMessaging) {
            final Object message = json.isNull("data") ? null : json.opt("data");
            final boolean isPublic = !Utils.jsonGetBoolean(json, "isPrivate", false);
            post(logTag, () -> connection.getMessagesListener(),
                    l -> l.onP2PMessageReceive(sender, message, isPublic));
        } else if (type.equals("data") && size >= 0 && size < Integer.MAX_VALUE) {
            Transfer data = new Transfer(channel, sender, id, size, null, false);
            data.data = new byte[(int) size];
            data.accepted = true;
            transfers.add(data);
            onChunk(data, ByteBuffer.allocate(0));
        } else if (type.equals("file") && hasFileTransfer && size >= 0) {
            final String name = Utils.jsonGetString(json, "name", "");
            transfers.add(new Transfer(channel, sender, id, size, name, false));
            fileEvent(logTag, l -> l.onFileTransferPermissionRequest(sender, name, true));
        } else if (type.equals("answer") && transfer != null && !transfer.accepted) {
            final boolean accept = Utils.jsonGetBoolean(json, "accept", false);
            transfer.peerId = sender;
            transfer.accepted = accept;
            if (!accept) {
                transfers.remove(transfer);
            }
            fileEvent(logTag, l -> l.onFileTransferPermissionResponse(sender, transfer.path, accept));
            if (accept) {
                sendFile(transfer);
            }
        } else {
            SkylinkLogger.logError(TAG, logTag + "\"" + type + "\" " + id + " from " + sender + " dropped.");
        }
    }

    /** Takes a chunk of a transfer, and completes the transfer when all its bytes are in. */
    private void onChunk(final Transfer in, ByteBuffer chunk) {
        int length = chunk.remaining();
        try {
            if (in.done + length > in.size) {
                throw new IOException("More bytes than announced.");
            } else if (in.data != null) {
                chunk.get(in.data, (int) in.done, length);
            } else if (length > 0) {
                try (OutputStream output = new FileOutputStream(in.path, true)) {
                    output.write(chunk.array(), chunk.arrayOffset() + chunk.position(), length);
                }
            }
        } catch (IOException e) {
            drop(in, "Unable to receive: " + e.getMessage());
            return;
        }
        in.done += length;
        if (in.data == null) {
            progress(in);
        }
        if (in.done < in.size || !transfers.remove(in)) {
            return;
        }
        SkylinkLogger.logDebug(TAG, "[DCM][onChunk] Received " + in.size + " bytes from " + in.peerId + ".");
        if (in.data != null) {
            post("[DCM][onChunk] ", () -> connection.getDataTransferListener(),
                    l -> l.onDataReceive(in.peerId, in.data));
        } else {
            fileEvent("[DCM][onChunk] ", l -> l.onFileReceiveComplete(in.peerId, in.path));
        }
    }

    /** Stops a transfer if still going: deletes a partly received file and reports a file drop. */
    private void drop(final Transfer transfer, final String reason) {
        if (!transfers.remove(transfer)) {
            return;
        }
        SkylinkLogger.logError(TAG, "[DCM][drop] " + transfer.id + " with " + transfer.peerId + ": " + reason);
        if (!transfer.outgoing && transfer.accepted && transfer.name != null) {
            new File(transfer.path).delete();
        }
        if (transfer.name != null) {
            fileEvent("[DCM][drop] ", l -> l.onFileTransferDrop(transfer.peerId,
                    transfer.path != null ? transfer.path : transfer.name, reason, transfer.outgoing));
        }
    }

    /** @return The channel of peerId. For a null peerId: the MCU's in an MCU room, else all. */
    private List<Channel> route(String logTag, String peerId) {
        List<Channel> route = locked(channelsLock, () -> {
            Channel one = channels.get(peerId != null ? peerId : PeerManager.getMcuPeerId());
            return peerId == null && (one == null || !isMcuRoom) ? new ArrayList<Channel>(channels.values())
                    : one == null ? List.<Channel>of() : List.of(one);
        });
        if (route.isEmpty()) {
            SkylinkLogger.logError(TAG, logTag + "No data channel to Peer " + peerId + ", not sent.");
        }
        return route;
    }

    /** @return A text frame of the type from us, with the key/value pairs (null values left out). */
    private ByteBuffer frame(String type, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            SkylinkConnectionService service = connection.connectionService;
            json.put("type", type).put("sender", service == null ? null : service.getSid());
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            SkylinkLogger.logError(TAG, "[DCM][frame] " + e.getMessage());
        }
        return StandardCharsets.UTF_8.encode(json.toString());
    }

    /**
     * Sends a chunk of transfer id, or a text frame if id is 0, waiting while the channel is
     * connecting or full. Returns false if the channel is closed.
     */
    private boolean send(final Channel channel, ByteBuffer bytes, final int id) {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.remaining() + (id != 0 ? 4 : 0));
        (id != 0 ? buffer.putInt(id) : buffer).put(bytes.duplicate()).flip();
        Boolean sent;
        while ((sent = locked(channel.lock, () -> {
            DataChannel.State state = channel.released ? DataChannel.State.CLOSED : channel.dataChannel.state();
            if (state == DataChannel.State.OPEN && channel.dataChannel.bufferedAmount() < HIGH_WATER_MARK) {
                return channel.dataChannel.send(new DataChannel.Buffer(buffer, id != 0));
            }
            return state == DataChannel.State.CLOSING || state == DataChannel.State.CLOSED ? false : null;
        })) == null) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(20));
        }
        if (!sent) {
            SkylinkLogger.logError(TAG, "[DCM][send] Unable to send to " + channel.peerId + ".");
        }
        return sent;
    }

    /** Tells the listener of a file transfer's progress, at every whole percent. */
    private void progress(final Transfer file) {
        final double percent = file.size == 0 ? 100 : file.done * 100.0 / file.size;
        if ((int) percent > file.lastPercent) {
            file.lastPercent = (int) percent;
            fileEvent("[DCM][progress] ", file.outgoing
                    ? l -> l.onFileSendProgress(file.peerId, file.path, percent)
                    : l -> l.onFileReceiveProgress(file.peerId, file.path, percent));
        }
    }

    private static <T> T locked(NamedLock lock, Supplier<T> body) {
        Utils.lockWaiting(lock);
        synchronized (lock) {
            Utils.lockAcquired(lock);
            try {
                return body.get();
            } finally {
                Utils.lockReleased(lock);
            }
        }
    }

    /** Runs on the DCM thread, whose uncaught exceptions are logged. */
    private void run(Runnable runnable) {
        executor.execute(runnable);
    }

    /** Calls a listener on the UI thread, unless the connection is disconnecting or disconnected. */
    private <L> void post(final String logTag, final Supplier<L> listener, final Consumer<L> call) {
        final SkylinkConnection c = connection;
        SkylinkConnection.runOnUiThread(() -> {
            L l = c.isDisconnectingOrDisconnected() ? null : listener.get();
            SkylinkLogger.logDebug(TAG, logTag + (l != null ? "Calling" : "Not calling") + " the listener.");
            if (l != null) {
                call.accept(l);
            }
        });
    }

    private void fileEvent(String logTag, Consumer<FileTransferListener> call) {
        post(logTag, () -> connection.getFileTransferListener(), call);
    }

    /** One Peer's data channel, and its observer. */
    private final class Channel implements DataChannel.Observer {
        final String peerId;
        final DataChannel dataChannel;
        /** Guards the native channel against use after release. Not taken by observer callbacks. */
        final NamedLock lock;
        volatile boolean released;
        final AtomicBoolean opened = new AtomicBoolean();

        Channel(String peerId, DataChannel dataChannel) {
            this.peerId = peerId;
            this.dataChannel = dataChannel;
            this.lock = new NamedLock("DataChannel(" + peerId + ")");
        }

        /** Unregisters, closes and disposes the native channel. */
        void release() {
            locked(lock, () -> {
                if (!released) {
                    released = true;
                    dataChannel.unregisterObserver();
                    dataChannel.close();
                    dataChannel.dispose();
                }
                return null;
            });
        }

        // Observer: WebRTC's thread.

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            DataChannel.State state = released ? DataChannel.State.CLOSED : dataChannel.state();
            SkylinkLogger.logDebug(TAG, "[DCM][onStateChange] Channel " + peerId + " is " + state + ".");
            if (state == DataChannel.State.OPEN && opened.compareAndSet(false, true)) {
                post("[DCM][onStateChange] ", () -> connection.getRemotePeerListener(),
                        l -> l.onOpenDataConnection(peerId));
            } else if (state == DataChannel.State.CLOSED && !released) {
                dropAll(this, null, "The data channel with Peer " + peerId + " closed.");
            }
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            // The buffer is only valid during this call.
            final ByteBuffer bytes = ByteBuffer.allocate(buffer.data.remaining());
            bytes.put(buffer.data.duplicate()).flip();
            run(() -> {
                if (!released) {
                    onFrame(this, bytes, buffer.binary);
                }
            });
        }
    }

    /** Data or a file, sent or received, with the Peer peerId (via the MCU: who answers). */
    private static final class Transfer {
        final Channel channel;
        String peerId;
        final int id;
        final long size;
        /** The file's name (null for data), and the file sent or where a received one is saved. */
        final String name;
        String path;
        final boolean outgoing;
        /** True once the receiver accepted (always for data). */
        boolean accepted;
        byte[] data;
        long done;
        int lastPercent = -1;

        Transfer(Channel channel, String peerId, int id, long size, String name, boolean outgoing) {
            this.channel = channel;
            this.peerId = peerId;
            this.id = id;
            this.size = size;
            this.name = name;
            this.outgoing = outgoing;
        }
    }
}
