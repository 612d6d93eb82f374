package sg.com.norreto.skylink.sdk.rtc;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Manages the local media (audio, camera capture and the local video view) and the views of the
 * remote Peers' video.
 * <ul>
 *     <li>Local media is started after connecting: each of audio and video is created once its
 *     Android permission is granted, and its tracks are put into localMediaStream, which
 *     PeerManager adds to every new PeerConnection.</li>
 *     <li>Camera events come back through LocalCameraEventsHandler, which keeps the camera fields
 *     below up to date.</li>
 * </ul>
 */
class MediaManager {

    static final String TAG = MediaManager.class.getName();

    /**
     * Label of the local MediaStream, and id of its video track.
     */
    private static final String LOCAL_STREAM_ID = "ARDAMS";
    private static final String LOCAL_VIDEO_TRACK_ID = "ARDAMSv0";

    /**
     * Set by the constructor. The task classes of this class reach the connection through it.
     */
    static SkylinkConnection skylinkConnection;

    /**
     * True from a camera opening until a close that is not part of a resolution change.
     */
    static volatile boolean videoSourceStarted;

    // Set by SkylinkConnection.init.
    PcFactoryManager pcFactoryManager;

    // Local media
    MediaStream localMediaStream;
    AudioSource audioSource;
    AudioTrack audioTrack;
    VideoCapturer videoCapturer;
    VideoSource videoSource;
    VideoTrack videoTrack;
    String videoTrackId;

    // Views
    SurfaceViewRenderer localVideoView;
    ConcurrentHashMap<String, SurfaceViewRenderer> remoteVideoViews;
    /**
     * Receives the local video view and its log; this is the connection itself.
     */
    SkylinkConnection videoViewListener;

    // Camera state
    String cameraName;
    String previousCameraName;
    SkylinkConfig.VideoDevice videoDevice;
    SkylinkConfig videoConfig;
    SkylinkCaptureFormat captureFormat;
    volatile boolean isChangingResolution;
    /**
     * Set while a stop of the capture that we asked for has not yet closed the camera.
     */
    volatile boolean stopRequested;
    int numberOfCameras;

    /**
     * The camera the capturer was created for or last opened. cameraName is cleared when the camera
     * closes, but the capturer reopens this camera, so startCapture uses it to find the format.
     */
    private String capturerCameraName;

    /**
     * The camera fields as they were at the last opening, put back by restoreCameraState when a
     * resolution change closes and reopens the camera.
     */
    private boolean savedVideoSourceStarted;
    private String savedCameraName;
    private String savedPreviousCameraName;

    private CameraEnumerator cameraEnumerator;

    MediaManager(SkylinkConnection connection) {
        skylinkConnection = connection;
        this.videoViewListener = connection;
        this.remoteVideoViews = new ConcurrentHashMap<String, SurfaceViewRenderer>();
    }

    // *** Configs ***

    /**
     * @return the config of what we send: the user's config.
     */
    static SkylinkConfig getSendConfig() {
        if (skylinkConnection == null) {
            return null;
        }
        return skylinkConnection.getConfigForPeer(null);
    }

    /**
     * @return the video config in use: the one of the opened camera, or the send config when no
     * camera has been opened.
     */
    static SkylinkConfig getVideoConfig() {
        MediaManager mediaManager = skylinkConnection == null ? null : skylinkConnection.mediaService;
        return videoConfigOf(mediaManager);
    }

    private static SkylinkConfig videoConfigOf(MediaManager mediaManager) {
        if (mediaManager != null && mediaManager.videoConfig != null) {
            return mediaManager.videoConfig;
        }
        return getSendConfig();
    }

    /**
     * The user's config holds one video width, height and fps, which apply to every camera, so it
     * is the config for any device. setInputVideoResolution writes the new resolution into it,
     * which then holds for later openings and camera switches too.
     *
     * @param device the camera being opened.
     * @return the config whose video width, height and fps apply to that camera.
     */
    SkylinkConfig getVideoConfig(SkylinkConfig.VideoDevice device) {
        SkylinkConfig config = getSendConfig();
        SkylinkLogger.logDebug(TAG, "[SMS][getVideoConfig]<" + SkylinkConnection.getThreadName() +
                "> Video config for " + device + ": " + (config == null ? "none" : config.getVideoWidth() +
                "x" + config.getVideoHeight() + "@" + config.getVideoFps()) + ".");
        return config;
    }

    // *** Local media ***

    /**
     * Starts the local media that the send config asks for and that is not there yet. Each of audio
     * and video is created once its Android permission is granted. A kind whose permission request
     * is still waiting for an answer is not asked for again.
     *
     * @param infoCode the permission to start from: Info.PERM_AUDIO_MIC starts audio and video,
     *                 Info.PERM_VIDEO_CAM only video.
     */
    void startLocalMedia(int infoCode) {
        String logTag = "[SMS][startLocalMedia]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkConnection.checkOnPcThread(logTag);
        if (skylinkConnection.isDisconnecting()) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting local media as we are disconnecting.");
            return;
        }
        SkylinkConfig config = getSendConfig();
        if (config == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting local media as there is no config.");
            return;
        }
        if (!config.hasAudioSend() && !config.hasVideoSend()) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting local media as config sends neither audio nor video.");
            return;
        }

        // The stream comes first: PeerManager adds it to new PeerConnections, and the tracks are
        // added to it once created.
        if (localMediaStream == null) {
            PeerConnectionFactory factory = pcFactoryManager == null ? null : pcFactoryManager.getPcFactory();
            if (factory == null) {
                SkylinkLogger.logDebug(TAG, logTag + "Not starting local media as there is no PCFactory.");
                return;
            }
            localMediaStream = factory.createLocalMediaStream(LOCAL_STREAM_ID);
            SkylinkLogger.logDebug(TAG, logTag + "Local MediaStream: Created.");
        }

        final PermissionManager permissionManager = skylinkConnection.permissionService;

        if (infoCode != Info.PERM_VIDEO_CAM && config.hasAudioSend()) {
            if (audioTrack != null) {
                SkylinkLogger.logDebug(TAG, logTag + "Local audio already started.");
            } else if (isPermissionPending(Info.PERM_AUDIO_MIC)) {
                SkylinkLogger.logDebug(TAG, logTag + "Local audio is waiting for its permission.");
            } else {
                SkylinkLogger.logDebug(TAG, logTag + "Requesting permission for local audio...");
                final AudioPermissionGrantedTask runGranted = new AudioPermissionGrantedTask(this);
                final AudioPermissionDeniedTask runDenied = new AudioPermissionDeniedTask(this);
                SkylinkConnection.runOnUiThread(() ->
                        permissionManager.requestPermission(runGranted, runDenied, Info.PERM_AUDIO_MIC));
            }
        }

        if (config.hasVideoSend()) {
            if (videoCapturer != null) {
                SkylinkLogger.logDebug(TAG, logTag + "Local video already started.");
            } else if (isPermissionPending(Info.PERM_VIDEO_CAM)) {
                SkylinkLogger.logDebug(TAG, logTag + "Local video is waiting for its permission.");
            } else {
                CameraEnumerator enumerator = getCameraEnumerator();
                if (enumerator == null) {
                    SkylinkLogger.logDebug(TAG, logTag + "Not starting local video as we could not get CameraEnumerator!");
                    return;
                }
                String[] deviceNames = enumerator.getDeviceNames();
                numberOfCameras = deviceNames == null ? 0 : deviceNames.length;
                if (numberOfCameras == 0) {
                    skylinkConnection.notifyWarning(Errors.VIDEO_CAMERA_ERROR, "[ERROR:" +
                            Errors.VIDEO_CAMERA_ERROR + "] No camera found on device! Local video cannot be started!", TAG);
                    return;
                }
                String nameOfDefaultCamera = findCameraName(enumerator, config.getDefaultVideoDevice());
                if (nameOfDefaultCamera == null) {
                    // No camera faces the asked way: use the first one there is.
                    nameOfDefaultCamera = deviceNames[0];
                }
                capturerCameraName = nameOfDefaultCamera;
                SkylinkLogger.logDebug(TAG, logTag + "Requesting permission for local video with camera \"" +
                        nameOfDefaultCamera + "\" (" + config.getDefaultVideoDevice() + "), number of cameras: " +
                        numberOfCameras + "...");
                final VideoPermissionGrantedTask runGranted = new VideoPermissionGrantedTask(this,
                        SkylinkConnection.getDisconnectMediaLocalLock(), nameOfDefaultCamera);
                final VideoPermissionDeniedTask runDenied = new VideoPermissionDeniedTask(this);
                SkylinkConnection.runOnUiThread(() ->
                        permissionManager.requestPermission(runGranted, runDenied, Info.PERM_VIDEO_CAM));
            }
        }
    }

    /**
     * Starts whatever local media is still missing, e.g. after a permission was denied or after
     * the loopback check of our PeerConnection.
     */
    void reattemptLocalMedia() {
        String logTag = "[SMS][reattemptLocalMedia]<" + SkylinkConnection.getThreadName() + "> ";
        SkylinkLogger.logDebug(TAG, logTag + "Starting any local media that is still missing...");
        startLocalMedia(Info.PERM_AUDIO_MIC);
    }

    /**
     * Stops capture, then disposes the local tracks, sources and stream and releases the local
     * view. The camera fields are reset, so local media can be started anew.
     */
    void removeLocalMedia() {
        String logTag = "[SMS][removeLocalMedia]<" + SkylinkConnection.getThreadName() + "> ";
        NamedLock lock = SkylinkConnection.getDisconnectMediaLocalLock();
        Utils.lockWaiting(lock);
        // The same lock as the local view task of LocalCameraEventsHandler, so no local view is made
        // while the media goes.
        synchronized (lock) {
            Utils.lockAcquired(lock);
            SkylinkLogger.logDebug(TAG, logTag + "Removing local media...");

            // Answers to our permission requests that are still open would start media again.
            removePendingPermissions();

            // The capturer field is cleared before stopping, and the stop counts as asked for, so
            // the camera close event neither restarts the camera nor asks for resolutions.
            VideoCapturer capturer = videoCapturer;
            videoCapturer = null;
            if (capturer != null) {
                stopRequested = true;
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    SkylinkLogger.logDebug(TAG, logTag + "Interrupted while stopping capture: " + e.getMessage());
                }
                capturer.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local VideoCapturer: Stopped and disposed.");
            }

            final SurfaceViewRenderer view = localVideoView;
            localVideoView = null;
            VideoTrack localVideoTrack = videoTrack;
            videoTrack = null;
            videoTrackId = null;
            if (localVideoTrack != null && view != null) {
                localVideoTrack.removeSink(view);
            }
            if (view != null) {
                SkylinkConnection.runOnUiThread(() -> view.release());
                SkylinkLogger.logDebug(TAG, logTag + "Local VideoView: Released.");
            }

            // PeerManager has already taken the stream off the PeerConnections it disposed.
            MediaStream stream = localMediaStream;
            localMediaStream = null;

            // Tracks go before their sources.
            if (localVideoTrack != null) {
                if (stream != null) {
                    stream.removeTrack(localVideoTrack);
                }
                localVideoTrack.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local VideoTrack: Disposed.");
            }
            AudioTrack localAudioTrack = audioTrack;
            audioTrack = null;
            if (localAudioTrack != null) {
                if (stream != null) {
                    stream.removeTrack(localAudioTrack);
                }
                localAudioTrack.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local AudioTrack: Disposed.");
            }
            VideoSource localVideoSource = videoSource;
            videoSource = null;
            if (localVideoSource != null) {
                localVideoSource.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local VideoSource: Disposed.");
            }
            AudioSource localAudioSource = audioSource;
            audioSource = null;
            if (localAudioSource != null) {
                localAudioSource.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local AudioSource: Disposed.");
            }
            if (stream != null) {
                stream.dispose();
                SkylinkLogger.logDebug(TAG, logTag + "Local MediaStream: Disposed.");
            }

            videoSourceStarted = false;
            stopRequested = false;
            isChangingResolution = false;
            cameraName = null;
            previousCameraName = null;
            capturerCameraName = null;
            videoDevice = null;
            videoConfig = null;
            captureFormat = null;
            updateCameraState(this);
            SkylinkLogger.logDebug(TAG, logTag + "Local media removed.");
        }
        Utils.lockReleased(lock);
    }

    /**
     * @return whether one of our requests for the given permission still waits for an answer.
     */
    private boolean isPermissionPending(int infoCode) {
        PermissionManager permissionManager = skylinkConnection.permissionService;
        if (permissionManager == null) {
            return false;
        }
        for (PermissionManager.PermissionRequest request : permissionManager.pendingRequests.values()) {
            if (request.getInfoCode() == infoCode && isOwnGrantedTask(request.getRunGranted())) {
                return true;
            }
        }
        return false;
    }

    private void removePendingPermissions() {
        PermissionManager permissionManager = skylinkConnection.permissionService;
        if (permissionManager == null) {
            return;
        }
        Iterator<Map.Entry<Integer, PermissionManager.PermissionRequest>> iterator =
                permissionManager.pendingRequests.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PermissionManager.PermissionRequest> entry = iterator.next();
            if (isOwnGrantedTask(entry.getValue().getRunGranted())) {
                iterator.remove();
                SkylinkLogger.logDebug(TAG, "[SMS][removeLocalMedia] Dropped pending permission request " +
                        entry.getKey() + " (InfoCode " + entry.getValue().getInfoCode() + ").");
            }
        }
    }

    private boolean isOwnGrantedTask(Runnable runGranted) {
        return (runGranted instanceof AudioPermissionGrantedTask audio && audio.mediaManager == this)
                || (runGranted instanceof VideoPermissionGrantedTask video && video.mediaManager == this);
    }

    // *** Remote media ***

    /**
     * A remote Peer's stream has arrived: it is kept on the Peer, then its video view is made, or
     * the Peer is reported without video.
     */
    void addMediaStream(MediaStream stream, String peerId) {
        String logTag = "[SMS][addMediaStream]<" + SkylinkConnection.getThreadName() + "> Peer " + peerId + ": ";
        if (stream == null || peerId == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Ignoring as stream or peerId is null.");
            return;
        }
        PeerManager peerManager = skylinkConnection.peerManager;
        if (peerManager == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Ignoring as there is no PeerManager.");
            return;
        }
        // Our self and loopback Peers only check our own PeerConnection; their media is not shown.
        if (peerManager.isLocalPeer(peerId)) {
            SkylinkLogger.logDebug(TAG, logTag + "Ignoring stream of a local Peer.");
            return;
        }
        Peer peer = peerManager.getPeer(peerId);
        if (peer == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Ignoring as the Peer does not exist.");
            return;
        }
        peer.mediaStream = stream;
        SkylinkLogger.logDebug(TAG, logTag + "Stream \"" + stream.label() + "\" with " +
                stream.audioTracks.size() + " audio and " + stream.videoTracks.size() + " video track(s).");
        if (!stream.videoTracks.isEmpty()) {
            SkylinkConnection.runOnUiThread(new RemoteVideoStreamTask(this, stream, peerId,
                    SkylinkConnection.getDisconnectMediaLock(), peer));
        } else {
            SkylinkConnection.runOnUiThread(new RemoteStreamWithoutVideoTask(this, peerId, peer));
        }
    }

    /**
     * Releases the video view of a remote Peer, if it has one.
     */
    void releaseVideoView(String peerId) {
        String logTag = "[SMS][releaseVideoView]<" + SkylinkConnection.getThreadName() + "> Peer " + peerId + ": ";
        if (peerId == null) {
            return;
        }
        final SurfaceViewRenderer view = remoteVideoViews.remove(peerId);
        if (view == null) {
            SkylinkLogger.logDebug(TAG, logTag + "No VideoView to release.");
            return;
        }
        PeerManager peerManager = skylinkConnection.peerManager;
        Peer peer = peerManager == null ? null : peerManager.getPeer(peerId);
        if (peer != null && peer.mediaStream != null) {
            for (VideoTrack track : new ArrayList<VideoTrack>(peer.mediaStream.videoTracks)) {
                track.removeSink(view);
            }
        }
        SkylinkConnection.runOnUiThread(() -> view.release());
        SkylinkLogger.logDebug(TAG, logTag + "VideoView released.");
    }

    // *** Views ***

    /**
     * Makes a view that renders the given track. Must run on the UI thread.
     *
     * @param lock held while the view is made, so that it is not made while disconnecting.
     * @return the view, or null if it could not be made.
     */
    SurfaceViewRenderer createVideoView(VideoTrack track, RendererCommon.ScalingType scalingType,
                                        String peerId, NamedLock lock) {
        String logTag = "[SMS][createVideoView]<" + SkylinkConnection.getThreadName() + "> Peer " + peerId + ": ";
        SkylinkConnection.checkOnUiThread(logTag);
        SurfaceViewRenderer renderer;
        Utils.lockWaiting(lock);
        synchronized (lock) {
            Utils.lockAcquired(lock);
            renderer = makeVideoView(track, scalingType, peerId, logTag);
        }
        Utils.lockReleased(lock);
        return renderer;
    }

    private SurfaceViewRenderer makeVideoView(VideoTrack track, RendererCommon.ScalingType scalingType,
                                              String peerId, String logTag) {
        PeerManager peerManager = skylinkConnection.peerManager;
        boolean isLocal = peerManager != null && peerManager.isLocalPeer(peerId);
        // A new local view replaces the old one, which the caller is about to drop.
        if (isLocal && localVideoView != null) {
            SurfaceViewRenderer oldView = localVideoView;
            if (videoTrack != null) {
                videoTrack.removeSink(oldView);
            }
            oldView.release();
            SkylinkLogger.logDebug(TAG, logTag + "Released previous local VideoView.");
        }
        if (skylinkConnection.isDisconnecting()) {
            SkylinkLogger.logDebug(TAG, logTag + "Not creating VideoView as we are disconnecting.");
            return null;
        }
        if (track == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not creating VideoView as there is no VideoTrack.");
            return null;
        }
        Context context = pcFactoryManager == null ? null : pcFactoryManager.getContext();
        EglBase rootEglBase = pcFactoryManager == null ? null : pcFactoryManager.getRootEglBase();
        if (context == null || rootEglBase == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not creating VideoView as context (" + context +
                    ") or EglBase (" + rootEglBase + ") is missing.");
            return null;
        }
        SurfaceViewRenderer renderer = null;
        try {
            renderer = new SurfaceViewRenderer(context);
            renderer.init(rootEglBase.getEglBaseContext(), new VideoViewEvents(peerId, !isLocal));
            renderer.setScalingType(scalingType);
            // Our front camera shows us as in a mirror.
            renderer.setMirror(isLocal && videoDevice == SkylinkConfig.VideoDevice.CAMERA_FRONT);
            track.addSink(renderer);
        } catch (RuntimeException e) {
            SkylinkLogger.logError(TAG, logTag + "Unable to create VideoView: " + e.getMessage());
            if (renderer != null) {
                renderer.release();
            }
            return null;
        }
        if (!isLocal) {
            SurfaceViewRenderer oldView = remoteVideoViews.get(peerId);
            if (oldView != null && oldView != renderer) {
                oldView.release();
                SkylinkLogger.logDebug(TAG, logTag + "Released previous VideoView.");
            }
        }
        SkylinkLogger.logDebug(TAG, logTag + "VideoView created.");
        return renderer;
    }

    /**
     * Events of a view: a remote Peer's change of video size goes to the MediaListener.
     */
    private static final class VideoViewEvents implements RendererCommon.RendererEvents {
        private final String peerId;
        private final boolean isRemote;

        VideoViewEvents(String peerId, boolean isRemote) {
            this.peerId = peerId;
            this.isRemote = isRemote;
        }

        @Override
        public void onFirstFrameRendered() {
            SkylinkLogger.logDebug(TAG, "[SMS][onFirstFrame]<" + SkylinkConnection.getThreadName() +
                    "> First frame rendered for Peer " + peerId + ".");
        }

        @Override
        public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, int rotation) {
            SkylinkLogger.logDebug(TAG, "[SMS][onFrameRes]<" + SkylinkConnection.getThreadName() +
                    "> Peer " + peerId + ": " + videoWidth + "x" + videoHeight + ", rotation " + rotation + ".");
            if (!isRemote) {
                return;
            }
            SkylinkConnection.runOnUiThread(() -> {
                if (skylinkConnection.isDisconnecting()) {
                    return;
                }
                skylinkConnection.getMediaListener().onVideoSizeChange(peerId, new Point(videoWidth, videoHeight));
            });
        }
    }

    /**
     * Gives the local view to the user, after the log that names the camera and its formats.
     */
    static void sendLocalVideoView(final SkylinkConnection videoViewListener, final int infoCode,
                                   final String formatsInfo, final SurfaceViewRenderer view) {
        if (videoViewListener == null) {
            return;
        }
        SkylinkConnection.runOnUiThread(() -> {
            if (videoViewListener.isDisconnecting()) {
                return;
            }
            videoViewListener.getLifeCycleListener().onReceiveLog(infoCode, formatsInfo);
        });
        SkylinkConnection.runOnUiThread(() -> {
            if (videoViewListener.isDisconnecting()) {
                return;
            }
            videoViewListener.getMediaListener().onLocalMediaCapture(view);
        });
    }

    // *** Camera ***

    /**
     * @return the device's cameras, or null if they cannot be listed.
     */
    CameraEnumerator getCameraEnumerator() {
        if (cameraEnumerator == null) {
            try {
                cameraEnumerator = new Camera1Enumerator(true);
            } catch (RuntimeException e) {
                SkylinkLogger.logError(TAG, "[SMS][getCameraEnumerator] Unable to get CameraEnumerator: " +
                        e.getMessage());
                return null;
            }
        }
        return cameraEnumerator;
    }

    /**
     * @param device the camera; null for the current one, else the default one of the config.
     * @return the formats the camera supports, or null if there is no such camera.
     */
    SkylinkCaptureFormat[] getCaptureFormats(SkylinkConfig.VideoDevice device) {
        String logTag = "[SMS][getCaptureFormats]<" + SkylinkConnection.getThreadName() + "> ";
        CameraEnumerator enumerator = getCameraEnumerator();
        if (enumerator == null) {
            return null;
        }
        String name;
        if (device != null) {
            name = findCameraName(enumerator, device);
        } else if (cameraName != null) {
            name = cameraName;
        } else {
            SkylinkConfig config = getSendConfig();
            name = config == null ? null : findCameraName(enumerator, config.getDefaultVideoDevice());
        }
        if (name == null) {
            SkylinkLogger.logDebug(TAG, logTag + "No camera for " + device + ".");
            return null;
        }
        List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(name);
        if (formats == null) {
            return null;
        }
        SkylinkCaptureFormat[] captureFormats = new SkylinkCaptureFormat[formats.size()];
        for (int i = 0; i < captureFormats.length; i++) {
            captureFormats[i] = toCaptureFormat(formats.get(i));
        }
        SkylinkLogger.logDebug(TAG, logTag + captureFormats.length + " format(s) for camera \"" + name + "\".");
        return captureFormats;
    }

    private static SkylinkCaptureFormat toCaptureFormat(CameraEnumerationAndroid.CaptureFormat format) {
        return new SkylinkCaptureFormat(format.width, format.height, format.framerate.min, format.framerate.max);
    }

    /**
     * @return the first camera facing the given way, or null if there is none.
     */
    private static String findCameraName(CameraEnumerator enumerator, SkylinkConfig.VideoDevice device) {
        String[] names = enumerator.getDeviceNames();
        if (names == null || device == null) {
            return null;
        }
        for (String name : names) {
            boolean front = enumerator.isFrontFacing(name);
            if (device == SkylinkConfig.VideoDevice.CAMERA_FRONT ? front : !front) {
                return name;
            }
        }
        return null;
    }

    /**
     * @return the supported format of the camera closest to the given size and frame rate, or null.
     */
    private SkylinkCaptureFormat findCaptureFormat(String name, int width, int height, int fps) {
        CameraEnumerator enumerator = getCameraEnumerator();
        if (enumerator == null || name == null) {
            return null;
        }
        List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(name);
        if (formats == null) {
            return null;
        }
        int fpks = fps * 1000;
        CameraEnumerationAndroid.CaptureFormat best = null;
        long bestSizeDiff = Long.MAX_VALUE;
        long bestFpsDiff = Long.MAX_VALUE;
        for (CameraEnumerationAndroid.CaptureFormat format : formats) {
            long sizeDiff = Math.abs(format.width - width) + Math.abs(format.height - height);
            long fpsDiff = 0;
            if (fpks < format.framerate.min) {
                fpsDiff = format.framerate.min - fpks;
            } else if (fpks > format.framerate.max) {
                fpsDiff = fpks - format.framerate.max;
            }
            if (sizeDiff < bestSizeDiff || (sizeDiff == bestSizeDiff && fpsDiff < bestFpsDiff)) {
                best = format;
                bestSizeDiff = sizeDiff;
                bestFpsDiff = fpsDiff;
            }
        }
        return best == null ? null : toCaptureFormat(best);
    }

    private String currentCameraName() {
        return cameraName != null ? cameraName : capturerCameraName;
    }

    /**
     * Starts capture at the width, height and fps of the video config in use, and records the
     * camera's supported format closest to them.
     */
    static void startCapture(MediaManager mediaManager) {
        String logTag = "[SMS][startCapture]<" + SkylinkConnection.getThreadName() + "> ";
        if (mediaManager.videoCapturer == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting capture as there is no VideoCapturer.");
            return;
        }
        SkylinkConfig config = videoConfigOf(mediaManager);
        if (config == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting capture as there is no config.");
            return;
        }
        int width = config.getVideoWidth();
        int height = config.getVideoHeight();
        int fps = config.getVideoFps();
        mediaManager.captureFormat = mediaManager.findCaptureFormat(mediaManager.currentCameraName(), width, height, fps);
        SkylinkLogger.logDebug(TAG, logTag + "Starting capture at " + width + "x" + height + "@" + fps +
                ", closest camera format: " + mediaManager.captureFormat + ".");
        mediaManager.videoCapturer.startCapture(width, height, fps);
    }

    /**
     * A stop we asked for has closed the camera.
     */
    static void stopCapturing(MediaManager mediaManager) {
        mediaManager.stopRequested = false;
        videoSourceStarted = false;
        SkylinkLogger.logDebug(TAG, "[SMS][stopCapturing]<" + SkylinkConnection.getThreadName() +
                "> Capture stopped as requested.");
    }

    /**
     * Stops capture. The camera close event then finishes the stop through stopCapturing.
     */
    void stopVideoSource() {
        String logTag = "[SMS][stopVideoSource]<" + SkylinkConnection.getThreadName() + "> ";
        if (videoCapturer == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not stopping as there is no VideoCapturer.");
            return;
        }
        if (!videoSourceStarted) {
            SkylinkLogger.logDebug(TAG, logTag + "Not stopping as capture is not started.");
            return;
        }
        stopRequested = true;
        try {
            videoCapturer.stopCapture();
            SkylinkLogger.logDebug(TAG, logTag + "Stopped capture.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopRequested = false;
            SkylinkLogger.logError(TAG, logTag + "Interrupted while stopping capture: " + e.getMessage());
        }
    }

    /**
     * Starts capture unless it is already started. The start runs later on the PC thread, as the
     * close may be reported in the middle of a capturer call, and is checked again there.
     *
     * @param isRestart true when the camera closed without being asked to.
     */
    void startVideoSource(boolean isRestart) {
        SkylinkConnection.runOnPcThread(() -> startVideoSourceNow());
    }

    private void startVideoSourceNow() {
        String logTag = "[SMS][startVideoSource]<" + SkylinkConnection.getThreadName() + "> ";
        if (skylinkConnection.isDisconnecting()) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting as we are disconnecting.");
            return;
        }
        if (videoCapturer == null || videoSource == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting as there is no VideoCapturer or VideoSource.");
            return;
        }
        if (videoSourceStarted) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting as capture is already started.");
            return;
        }
        if (stopRequested) {
            SkylinkLogger.logDebug(TAG, logTag + "Not starting as a stop is in progress.");
            return;
        }
        startCapture(this);
    }

    static CameraVideoCapturer.CameraEventsHandler createCameraEventsHandler(MediaManager mediaManager, NamedLock lock) {
        return new LocalCameraEventsHandler(mediaManager, lock);
    }

    /**
     * Creates the local video track from the video source and adds it to the local stream.
     */
    static void createVideoTrack(MediaManager mediaManager) {
        String logTag = "[SMS][createVideoTrack]<" + SkylinkConnection.getThreadName() + "> ";
        PeerConnectionFactory factory = mediaManager.pcFactoryManager == null ? null :
                mediaManager.pcFactoryManager.getPcFactory();
        if (factory == null || mediaManager.videoSource == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not creating as PCFactory (" + factory + ") or VideoSource (" +
                    mediaManager.videoSource + ") is missing.");
            return;
        }
        mediaManager.videoTrack = factory.createVideoTrack(LOCAL_VIDEO_TRACK_ID, mediaManager.videoSource);
        mediaManager.videoTrackId = mediaManager.videoTrack == null ? null : mediaManager.videoTrack.id();
        if (mediaManager.videoTrack != null && mediaManager.localMediaStream != null) {
            mediaManager.localMediaStream.addTrack(mediaManager.videoTrack);
        }
        SkylinkLogger.logDebug(TAG, logTag + "Local VideoTrack " + mediaManager.videoTrackId + " created.");
    }

    static boolean isVideoTrackCreated(MediaManager mediaManager) {
        return mediaManager.videoTrack != null;
    }

    static SkylinkConfig.VideoDevice getVideoDevice(MediaManager mediaManager, String cameraName) {
        CameraEnumerator enumerator = mediaManager.getCameraEnumerator();
        if (enumerator == null || cameraName == null) {
            return null;
        }
        return enumerator.isFrontFacing(cameraName) ? SkylinkConfig.VideoDevice.CAMERA_FRONT :
                SkylinkConfig.VideoDevice.CAMERA_BACK;
    }

    /**
     * Saves the camera fields, for restoreCameraState.
     */
    static void updateCameraState(MediaManager mediaManager) {
        mediaManager.savedVideoSourceStarted = videoSourceStarted;
        mediaManager.savedCameraName = mediaManager.cameraName;
        mediaManager.savedPreviousCameraName = mediaManager.previousCameraName;
    }

    /**
     * Puts back the camera fields saved at the last opening, as a resolution change closes the
     * camera only to reopen it, and ends the resolution change.
     */
    static void restoreCameraState(MediaManager mediaManager) {
        videoSourceStarted = mediaManager.savedVideoSourceStarted;
        mediaManager.cameraName = mediaManager.savedCameraName;
        mediaManager.previousCameraName = mediaManager.savedPreviousCameraName;
        mediaManager.isChangingResolution = false;
        SkylinkLogger.logDebug(TAG, "[SMS][restoreCameraState]<" + SkylinkConnection.getThreadName() +
                "> Restored camera \"" + mediaManager.cameraName + "\" (" + mediaManager.videoDevice +
                "), videoSourceStarted: " + videoSourceStarted + ".");
    }

    /**
     * @return whether local video is there to be queried: we are not disconnecting and a capturer
     * and source exist.
     */
    static boolean checkCameraStatus(String logTag, String peerId) {
        if (skylinkConnection == null || skylinkConnection.mediaService == null) {
            return false;
        }
        if (Utils.shouldAbortnLog(logTag, peerId, MediaManager.class)) {
            return false;
        }
        MediaManager mediaManager = skylinkConnection.mediaService;
        if (mediaManager.videoCapturer == null || mediaManager.videoSource == null) {
            SkylinkLogger.logDebug(TAG, logTag + "No local video to query.");
            return false;
        }
        return true;
    }

    /**
     * Records the camera whose view was just made, and its format closest to the resolution in use.
     */
    static void setLocalCameraName(MediaManager mediaManager, String cameraName) {
        mediaManager.cameraName = cameraName;
        if (cameraName != null) {
            mediaManager.capturerCameraName = cameraName;
            SkylinkConfig config = videoConfigOf(mediaManager);
            if (config != null) {
                SkylinkCaptureFormat format = mediaManager.findCaptureFormat(cameraName, config.getVideoWidth(),
                        config.getVideoHeight(), config.getVideoFps());
                if (format != null) {
                    mediaManager.captureFormat = format;
                }
            }
        }
        SkylinkLogger.logDebug(TAG, "[SMS][setLocalCameraName]<" + SkylinkConnection.getThreadName() +
                "> Local camera: \"" + cameraName + "\", format: " + mediaManager.captureFormat + ".");
    }

    /**
     * Posts switching to the other camera on the PC thread.
     */
    void switchCamera() {
        SkylinkLogger.logDebug(TAG, "[SMS][switchCamera]<" + SkylinkConnection.getThreadName() + "> Posting switch.");
        SkylinkConnection.runOnPcThread(new CameraSwitchTask(this, new CameraSwitchResultHandler(this)));
    }

    /**
     * Stops capture if it is started, else starts it.
     *
     * @return whether the change was posted.
     */
    boolean toggleCamera() {
        return toggleCamera(!videoSourceStarted);
    }

    /**
     * @param start whether capture should be started or stopped.
     * @return whether a change was needed, and so posted.
     */
    boolean toggleCamera(boolean start) {
        String logTag = "[SMS][toggleCamera]<" + SkylinkConnection.getThreadName() + "> ";
        if (start == videoSourceStarted) {
            SkylinkLogger.logDebug(TAG, logTag + "Capture is already " + (start ? "started" : "stopped") + ".");
            return false;
        }
        SkylinkLogger.logDebug(TAG, logTag + "Posting " + (start ? "start" : "stop") + " of capture.");
        SkylinkConnection.runOnPcThread(new VideoSourceToggleTask(this, !start));
        return true;
    }

    // *** Mute ***

    void muteLocalAudio(boolean mute) {
        SkylinkLogger.logDebug(TAG, "[SMS][muteLocalAudio]<" + SkylinkConnection.getThreadName() + "> mute: " + mute + ".");
        SkylinkConnection.runOnPcThread(new LocalAudioMuteTask(this, mute));
    }

    void muteLocalVideo(boolean mute) {
        SkylinkLogger.logDebug(TAG, "[SMS][muteLocalVideo]<" + SkylinkConnection.getThreadName() + "> mute: " + mute + ".");
        SkylinkConnection.runOnPcThread(new LocalVideoMuteTask(this, mute));
    }

    // *** Errors ***

    void handleError(int code) {
        String description = Errors.getErrorString(code);
        if (description == null) {
            description = "Unknown error.";
        }
        String message = "[ERROR:" + code + "] " + description;
        SkylinkLogger.logDebug(TAG, "[SMS][handleError]<" + SkylinkConnection.getThreadName() + "> " + message);
        skylinkConnection.notifyWarning(code, message, TAG);
    }

    // *** Resolutions ***

    /**
     * Tells the MediaListener the input resolution: the width, height and fps captured at, with the
     * camera's closest format, or zeros and no format while capture is stopped.
     */
    void logInputResolution() {
        String logTag = "[SMS][logInputResolution]<" + SkylinkConnection.getThreadName() + "> ";
        if (videoCapturer == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not getting res as localVideoCapturer is null.");
            return;
        }
        final int width;
        final int height;
        final int fps;
        final SkylinkCaptureFormat format;
        SkylinkConfig config = videoConfigOf(this);
        if (videoSourceStarted && config != null) {
            width = config.getVideoWidth();
            height = config.getVideoHeight();
            fps = config.getVideoFps();
            SkylinkCaptureFormat closest = findCaptureFormat(currentCameraName(), width, height, fps);
            if (closest != null) {
                captureFormat = closest;
            }
            format = captureFormat;
        } else {
            width = 0;
            height = 0;
            fps = 0;
            format = null;
        }
        SkylinkLogger.logDebug(TAG, logTag + "Input: " + width + "x" + height + "@" + fps + ", format: " + format + ".");
        SkylinkConnection.runOnUiThread(() -> {
            if (skylinkConnection.isDisconnecting()) {
                return;
            }
            skylinkConnection.getMediaListener().onInputVideoResolutionObtained(width, height, fps, format);
        });
    }

    /**
     * Tells the MediaListener the resolution of our video sent to a Peer: zeros while capture is
     * stopped, else the one in the Peer's PeerConnection stats.
     */
    void logSentVideoResolution(final String peerId) {
        String logTag = "[SMS][logSentVideoResolution]<" + SkylinkConnection.getThreadName() + "> Peer " + peerId + ": ";
        PeerManager peerManager = skylinkConnection.peerManager;
        if (peerId == null || peerManager == null || peerManager.getPeer(peerId) == null) {
            SkylinkLogger.logDebug(TAG, logTag + "No such Peer.");
            return;
        }
        if (!videoSourceStarted || videoTrack == null) {
            SkylinkLogger.logDebug(TAG, logTag + "Not sending video, reporting 0x0@0.");
            SkylinkConnection.runOnUiThread(() -> {
                if (skylinkConnection.isDisconnecting()) {
                    return;
                }
                skylinkConnection.getMediaListener().onSentVideoResolutionObtained(peerId, 0, 0, 0);
            });
            return;
        }
        SkylinkStatsService statsService = skylinkConnection.statsService;
        if (statsService == null || !statsService.getSentVideoResolution(peerId)) {
            SkylinkLogger.logDebug(TAG, logTag + "Unable to ask for the sent video resolution.");
        }
    }

    /**
     * Tells the MediaListener the resolution of a Peer's video we receive, from the Peer's
     * PeerConnection stats.
     */
    void logReceivedVideoResolution(String peerId) {
        String logTag = "[SMS][logReceivedVideoResolution]<" + SkylinkConnection.getThreadName() + "> Peer " + peerId + ": ";
        SkylinkStatsService statsService = skylinkConnection.statsService;
        if (peerId == null || statsService == null || !statsService.getReceivedVideoResolution(peerId)) {
            SkylinkLogger.logDebug(TAG, logTag + "Unable to ask for the received video resolution.");
        }
    }
}
