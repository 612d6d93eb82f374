// Stand-in for the Android org.webrtc.PeerConnection class, handing work to a webrtc-java
// RTCPeerConnection (Unified Plan) while keeping Android's Plan B stream callbacks.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String DEFAULT_STREAM = "default";

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;
    private final Observer observer;
    private final RTCPeerConnection pc;
    private final Map<String, List<RTCRtpSender>> localSenders = new HashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<MediaStream> announced = new HashSet<>();
    private final List<MediaStream> removedStreams = new ArrayList<>();
    private int remoteDescriptionsPending;
    private volatile String remoteSdp;
    private boolean closed;

    PeerConnection(dev.onvoid.webrtc.PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        this.pc = factory.createPeerConnection(config, new NativeObserver());
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Plan B style: adds every track of the stream, tagged with the stream label. */
    public boolean addStream(MediaStream stream) {
        synchronized (this) {
            if (localSenders.containsKey(stream.label())) {
                return false;
            }
        }
        List<String> streamIds = List.of(stream.label());
        List<RTCRtpSender> senders = new ArrayList<>();
        try {
            for (AudioTrack track : stream.audioTracks) {
                senders.add(pc.addTrack(track.nativeTrack(), streamIds));
            }
            for (VideoTrack track : stream.videoTracks) {
                senders.add(pc.addTrack(track.nativeTrack(), streamIds));
            }
        } catch (RuntimeException e) {
            for (RTCRtpSender sender : senders) {
                pc.removeTrack(sender);
            }
            return false;
        }
        synchronized (this) {
            localSenders.put(stream.label(), senders);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        List<RTCRtpSender> senders;
        synchronized (this) {
            senders = localSenders.remove(stream.label());
        }
        if (senders != null) {
            for (RTCRtpSender sender : senders) {
                pc.removeTrack(sender);
            }
        }
    }

    /**
     * Only the IceRestart, OfferToReceiveAudio and OfferToReceiveVideo keys take effect here, each
     * only when its value is "true" in either list; Android hands every constraint to its native
     * offer options.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        RTCOfferOptions options = new RTCOfferOptions();
        options.iceRestart = isTrue(constraints, "IceRestart");
        try {
            if (isTrue(constraints, "OfferToReceiveAudio")) {
                ensureReceiving(dev.onvoid.webrtc.media.MediaStreamTrack.AUDIO_TRACK_KIND);
            }
            if (isTrue(constraints, "OfferToReceiveVideo")) {
                ensureReceiving(dev.onvoid.webrtc.media.MediaStreamTrack.VIDEO_TRACK_KIND);
            }
            pc.createOffer(options, createObserver(sdpObserver));
        } catch (RuntimeException e) {
            sdpObserver.onCreateFailure(String.valueOf(e.getMessage()));
        }
    }

    /**
     * The constraints are ignored here, unlike Android, which copies them into the native answer
     * options.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        try {
            pc.createAnswer(new RTCAnswerOptions(), createObserver(sdpObserver));
        } catch (RuntimeException e) {
            sdpObserver.onCreateFailure(String.valueOf(e.getMessage()));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        try {
            pc.setLocalDescription(toNative(sdp), new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    sdpObserver.onSetSuccess();
                }

                @Override
                public void onFailure(String error) {
                    sdpObserver.onSetFailure(error);
                }
            });
        } catch (RuntimeException e) {
            sdpObserver.onSetFailure(String.valueOf(e.getMessage()));
        }
    }

    /** Remote streams found while the description is applied are reported just before onSetSuccess. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (this) {
            remoteDescriptionsPending++;
        }
        remoteSdp = sdp.description;
        try {
            pc.setRemoteDescription(toNative(sdp), new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    remoteDescriptionDone();
                    sdpObserver.onSetSuccess();
                }

                @Override
                public void onFailure(String error) {
                    remoteDescriptionDone();
                    sdpObserver.onSetFailure(error);
                }
            });
        } catch (RuntimeException e) {
            remoteDescriptionDone();
            sdpObserver.onSetFailure(String.valueOf(e.getMessage()));
        }
    }

    public SessionDescription getRemoteDescription() {
        return fromNative(pc.getRemoteDescription());
    }

    public SignalingState signalingState() {
        return toSignalingState(pc.getSignalingState());
    }

    /**
     * Only the ordered flag of the init reaches the native channel here; Android also passes on
     * the other init settings, such as the retransmit limits, the negotiated flag and the id.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit nativeInit = new RTCDataChannelInit();
        nativeInit.ordered = init.ordered;
        // webrtc-java leaves the protocol null.
        nativeInit.protocol = "";
        try {
            RTCDataChannel channel = pc.createDataChannel(label, nativeInit);
            return channel == null ? null : new DataChannel(channel);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        pc.getStats(report -> callback.onStatsDelivered(new RTCStatsReport(report)));
    }

    public void dispose() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        pc.close();
        synchronized (this) {
            localSenders.clear();
            remoteStreams.clear();
            announced.clear();
            removedStreams.clear();
        }
    }

    /** Makes sure a transceiver of this kind can receive, else adds a recvonly one. */
    private void ensureReceiving(String kind) {
        for (RTCRtpTransceiver transceiver : pc.getTransceivers()) {
            if (transceiver.stopped() || !kind.equals(transceiver.getReceiver().getTrack().getKind())) {
                continue;
            }
            RTCRtpTransceiverDirection direction = transceiver.getDirection();
            if (direction == RTCRtpTransceiverDirection.SEND_RECV
                    || direction == RTCRtpTransceiverDirection.RECV_ONLY) {
                return;
            }
        }
        dev.onvoid.webrtc.media.MediaStreamTrack placeholder;
        CustomVideoSource videoSource = null;
        if (dev.onvoid.webrtc.media.MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            placeholder = factory.createAudioTrack("recvonly-audio", factory.createAudioSource(new AudioOptions()));
        } else {
            videoSource = new CustomVideoSource();
            placeholder = factory.createVideoTrack("recvonly-video", videoSource);
        }
        RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
        init.direction = RTCRtpTransceiverDirection.RECV_ONLY;
        pc.addTransceiver(placeholder, init).getSender().replaceTrack(null);
        PeerConnectionFactory.releaseNative(placeholder::dispose);
        if (videoSource != null) {
            PeerConnectionFactory.releaseNative(videoSource::dispose);
        }
    }

    private void remoteDescriptionDone() {
        synchronized (this) {
            remoteDescriptionsPending--;
        }
        reportStreams();
    }

    /** Fires onAddStream once per new remote stream and onRemoveStream for emptied announced ones. */
    private void reportStreams() {
        List<MediaStream> added = new ArrayList<>();
        List<MediaStream> removed;
        synchronized (this) {
            for (MediaStream stream : remoteStreams.values()) {
                if (!announced.contains(stream)) {
                    announced.add(stream);
                    added.add(stream);
                }
            }
            removed = new ArrayList<>(removedStreams);
            removedStreams.clear();
        }
        for (MediaStream stream : removed) {
            observer.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
            observer.onAddStream(stream);
        }
    }

    /** Groups a new remote track by the stream ids of its m-section (webrtc-java's stream objects are empty). */
    private void remoteTrackAdded(RTCRtpTransceiver transceiver) {
        dev.onvoid.webrtc.media.MediaStreamTrack track = transceiver.getReceiver().getTrack();
        List<String> streamIds = streamIds(remoteSdp, transceiver.getMid());
        if (streamIds.isEmpty()) {
            streamIds.add(DEFAULT_STREAM);
        }
        boolean reportNow;
        synchronized (this) {
            for (String streamId : streamIds) {
                MediaStream stream = remoteStreams.computeIfAbsent(streamId, MediaStream::new);
                if (findTrack(stream, track.getId()) != null) {
                    continue;
                }
                if (track instanceof dev.onvoid.webrtc.media.audio.AudioTrack) {
                    stream.addTrack(new AudioTrack((dev.onvoid.webrtc.media.audio.AudioTrack) track, true));
                } else if (track instanceof dev.onvoid.webrtc.media.video.VideoTrack) {
                    stream.addTrack(new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) track, true));
                }
            }
            reportNow = remoteDescriptionsPending == 0;
        }
        if (reportNow) {
            reportStreams();
        }
    }

    private void remoteTrackRemoved(RTCRtpReceiver receiver) {
        String trackId = receiver.getTrack().getId();
        boolean reportNow;
        synchronized (this) {
            for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
                MediaStreamTrack track = findTrack(stream, trackId);
                if (track instanceof AudioTrack) {
                    stream.removeTrack((AudioTrack) track);
                } else if (track instanceof VideoTrack) {
                    stream.removeTrack((VideoTrack) track);
                }
                if (track != null && stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                    remoteStreams.remove(stream.label());
                    if (announced.remove(stream)) {
                        removedStreams.add(stream);
                    }
                }
            }
            reportNow = remoteDescriptionsPending == 0;
        }
        if (reportNow) {
            reportStreams();
        }
    }

    private static MediaStreamTrack findTrack(MediaStream stream, String trackId) {
        for (AudioTrack track : stream.audioTracks) {
            if (track.id().equals(trackId)) {
                return track;
            }
        }
        for (VideoTrack track : stream.videoTracks) {
            if (track.id().equals(trackId)) {
                return track;
            }
        }
        return null;
    }

    /** The stream ids of the "a=msid:" lines in the m-section with the given mid. */
    private static List<String> streamIds(String sdp, String mid) {
        List<String> ids = new ArrayList<>();
        if (sdp == null || mid == null) {
            return ids;
        }
        for (String section : sdp.split("\r?\nm=")) {
            String sectionMid = null;
            List<String> sectionIds = new ArrayList<>();
            for (String line : section.split("\r?\n")) {
                if (line.startsWith("a=mid:")) {
                    sectionMid = line.substring(6).trim();
                } else if (line.startsWith("a=msid:")) {
                    String id = line.substring(7).trim().split(" ")[0];
                    if (!id.equals("-") && !sectionIds.contains(id)) {
                        sectionIds.add(id);
                    }
                }
            }
            if (mid.equals(sectionMid)) {
                ids.addAll(sectionIds);
            }
        }
        return ids;
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {
        if (constraints == null) {
            return false;
        }
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (key.equals(pair.getKey()) && "true".equalsIgnoreCase(pair.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static CreateSessionDescriptionObserver createObserver(SdpObserver sdpObserver) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                sdpObserver.onCreateSuccess(fromNative(description));
            }

            @Override
            public void onFailure(String error) {
                sdpObserver.onCreateFailure(error);
            }
        };
    }

    private static RTCSessionDescription toNative(SessionDescription sdp) {
        RTCSdpType type = sdp.type == SessionDescription.Type.PRANSWER
                ? RTCSdpType.PR_ANSWER : RTCSdpType.valueOf(sdp.type.name());
        return new RTCSessionDescription(type, sdp.description);
    }

    private static SessionDescription fromNative(RTCSessionDescription sdp) {
        if (sdp == null) {
            return null;
        }
        SessionDescription.Type type = sdp.sdpType == RTCSdpType.PR_ANSWER
                ? SessionDescription.Type.PRANSWER : SessionDescription.Type.valueOf(sdp.sdpType.name());
        return new SessionDescription(type, sdp.sdp);
    }

    private static SignalingState toSignalingState(RTCSignalingState state) {
        return SignalingState.valueOf(state.name().replace("PR_ANSWER", "PRANSWER"));
    }

    private static IceCandidate fromNative(RTCIceCandidate candidate) {
        return new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
    }

    /** Forwards webrtc-java callbacks (native signaling thread) to the Android observer. */
    private class NativeObserver implements PeerConnectionObserver {
        @Override
        public void onSignalingChange(RTCSignalingState state) {
            observer.onSignalingChange(toSignalingState(state));
        }

        @Override
        public void onIceConnectionChange(RTCIceConnectionState state) {
            observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            observer.onIceConnectionReceivingChange(receiving);
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
        }

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            observer.onIceCandidate(fromNative(candidate));
        }

        @Override
        public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
            IceCandidate[] converted = new IceCandidate[candidates.length];
            for (int i = 0; i < candidates.length; i++) {
                converted[i] = fromNative(candidates[i]);
            }
            observer.onIceCandidatesRemoved(converted);
        }

        @Override
        public void onDataChannel(RTCDataChannel channel) {
            observer.onDataChannel(new DataChannel(channel));
        }

        @Override
        public void onRenegotiationNeeded() {
            observer.onRenegotiationNeeded();
        }

        @Override
        public void onTrack(RTCRtpTransceiver transceiver) {
            remoteTrackAdded(transceiver);
        }

        @Override
        public void onRemoveTrack(RTCRtpReceiver receiver) {
            remoteTrackRemoved(receiver);
        }
    }
}
