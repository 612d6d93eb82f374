// Stand-in for the Android org.webrtc.DataChannel class, handing work to a webrtc-java RTCDataChannel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import java.nio.ByteBuffer;

public class DataChannel {
    /**
     * This Init has only the ordered flag, while the Android class's Init also carries id,
     * protocol, negotiated and retransmit limits.
     */
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final RTCDataChannel channel;
    private final String label;
    private volatile boolean disposed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
        this.label = channel.getLabel();
    }

    public String label() {
        return label;
    }

    /**
     * Once disposed, this gives CLOSED, bufferedAmount gives 0 and send gives false, while close,
     * observer calls and a second dispose do nothing; the Android class throws
     * IllegalStateException for these after dispose.
     */
    public State state() {
        return disposed ? State.CLOSED : State.valueOf(channel.getState().name());
    }

    public long bufferedAmount() {
        return disposed ? 0 : channel.getBufferedAmount();
    }

    public boolean send(Buffer buffer) {
        if (disposed) {
            return false;
        }
        try {
            channel.send(new RTCDataChannelBuffer(buffer.data, buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void registerObserver(Observer observer) {
        if (disposed) {
            return;
        }
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }

            @Override
            public void onStateChange() {
                observer.onStateChange();
            }

            @Override
            public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        if (!disposed) {
            channel.unregisterObserver();
        }
    }

    public void close() {
        if (!disposed) {
            channel.close();
        }
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        PeerConnectionFactory.releaseNative(channel::dispose);
    }
}
