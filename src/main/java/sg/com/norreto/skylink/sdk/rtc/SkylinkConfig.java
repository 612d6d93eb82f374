/*
 * Holds the settings a SkylinkConnection is built from, with defaults set in the field
 * initializers: audio and video both sent and received, a data channel with messaging and
 * transfers off, a 60-second timeout, at most 4 Peers, no bitrate limits, Opus in stereo with all
 * audio processing on, and the front camera at 640x480 and 30 fps. The copy constructor duplicates
 * each field, so a copy can be changed without touching the original. Setters store values as
 * given, without range checks.
 */
package sg.com.norreto.skylink.sdk.rtc;

/**
 * The configuration of a SkylinkConnection: which media and data features are used, and their
 * limits. Set it up before passing it to SkylinkConnection.init.
 */
public class SkylinkConfig {

    /**
     * Which of audio and video are sent, or received.
     */
    public enum AudioVideoConfig {
        /**
         * Each constant pairs an audio flag with a video flag, which the has...Send and
         * has...Receive getters read, e.g. VIDEO_ONLY gives audio false and video true.
         */
        NO_AUDIO_NO_VIDEO(false, false),
        AUDIO_ONLY(true, false),
        VIDEO_ONLY(false, true),
        AUDIO_AND_VIDEO(true, true);

        private final boolean audio;
        private final boolean video;

        AudioVideoConfig(boolean audio, boolean video) {
            this.audio = audio;
            this.video = video;
        }
    }

    /**
     * The cameras a device may offer.
     */
    public enum VideoDevice {
        /**
         * defaultVideoDevice picks one of the two, CAMERA_FRONT unless changed.
         */
        CAMERA_FRONT,
        CAMERA_BACK
    }

    /**
     * Audio codecs that can be preferred in the SDP.
     */
    public enum AudioCodec {
        OPUS("opus"),
        ISAC("ISAC");

        private final String codecName;

        AudioCodec(String codecName) {
            this.codecName = codecName;
        }

        /**
         * Returns the codec's name as written in SDP, which for OPUS differs in case from the
         * constant's name.
         */
        @Override
        public String toString() {
            return codecName;
        }
    }

    /**
     * Both directions default to AUDIO_AND_VIDEO; the send config alone decides the receiveOnly
     * flag that MuteSignaler puts in handshake messages.
     */
    private AudioVideoConfig audioVideoSendConfig = AudioVideoConfig.AUDIO_AND_VIDEO;
    private AudioVideoConfig audioVideoReceiveConfig = AudioVideoConfig.AUDIO_AND_VIDEO;
    /**
     * The data channel is on by default, while peer messaging, file transfer and data transfer
     * start off.
     */
    private boolean enableDataChannel = true;
    private boolean hasPeerMessaging;
    private boolean hasFileTransfer;
    private boolean hasDataTransfer;
    private int timeout = 60;
    /**
     * setMaxPeers stores any value, with no lower or upper bound checked.
     */
    private int maxPeers = 4;
    /**
     * Each of the three bitrates starts at -1, so none is set; for video a negative value means no
     * limit.
     */
    private int maxVideoBitrate = -1;
    private int maxAudioBitrate = -1;
    private int maxDataBitrate = -1;
    private AudioCodec preferredAudioCodec = AudioCodec.OPUS;
    /**
     * Stereo and all four audio processing options start on; of these only stereo and noise
     * suppression have setters.
     */
    private boolean stereoAudio = true;
    private boolean audioEchoCancellation = true;
    private boolean audioAutoGainControl = true;
    private boolean audioHighPassFilter = true;
    private boolean audioNoiseSuppression = true;
    private VideoDevice defaultVideoDevice = VideoDevice.CAMERA_FRONT;
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int videoFps = 30;
    private boolean enableLogs = true;

    public SkylinkConfig() {
    }

    /**
     * Copies every setting of the given config.
     */
    public SkylinkConfig(SkylinkConfig other) {
        audioVideoSendConfig = other.audioVideoSendConfig;
        audioVideoReceiveConfig = other.audioVideoReceiveConfig;
        enableDataChannel = other.enableDataChannel;
        hasPeerMessaging = other.hasPeerMessaging;
        hasFileTransfer = other.hasFileTransfer;
        hasDataTransfer = other.hasDataTransfer;
        timeout = other.timeout;
        maxPeers = other.maxPeers;
        maxVideoBitrate = other.maxVideoBitrate;
        maxAudioBitrate = other.maxAudioBitrate;
        maxDataBitrate = other.maxDataBitrate;
        preferredAudioCodec = other.preferredAudioCodec;
        stereoAudio = other.stereoAudio;
        audioEchoCancellation = other.audioEchoCancellation;
        audioAutoGainControl = other.audioAutoGainControl;
        audioHighPassFilter = other.audioHighPassFilter;
        audioNoiseSuppression = other.audioNoiseSuppression;
        defaultVideoDevice = other.defaultVideoDevice;
        videoWidth = other.videoWidth;
        videoHeight = other.videoHeight;
        videoFps = other.videoFps;
        enableLogs = other.enableLogs;
    }

    /**
     * A null config is stored as given, after which the matching has... getters throw a
     * NullPointerException.
     */
    public void setAudioVideoSendConfig(AudioVideoConfig config) {
        audioVideoSendConfig = config;
    }

    public void setAudioVideoReceiveConfig(AudioVideoConfig config) {
        audioVideoReceiveConfig = config;
    }

    /**
     * The four has... getters read the enum flags of the send or receive config, e.g. send
     * AUDIO_ONLY gives hasAudioSend true and hasVideoSend false.
     */
    public boolean hasAudioSend() {
        return audioVideoSendConfig.audio;
    }

    public boolean hasVideoSend() {
        return audioVideoSendConfig.video;
    }

    public boolean hasAudioReceive() {
        return audioVideoReceiveConfig.audio;
    }

    public boolean hasVideoReceive() {
        return audioVideoReceiveConfig.video;
    }

    public boolean isEnableDataChannel() {
        return enableDataChannel;
    }

    public void setEnableDataChannel(boolean enableDataChannel) {
        this.enableDataChannel = enableDataChannel;
    }

    public boolean hasPeerMessaging() {
        return hasPeerMessaging;
    }

    public void setHasPeerMessaging(boolean hasPeerMessaging) {
        this.hasPeerMessaging = hasPeerMessaging;
    }

    public boolean hasFileTransfer() {
        return hasFileTransfer;
    }

    public void setHasFileTransfer(boolean hasFileTransfer) {
        this.hasFileTransfer = hasFileTransfer;
    }

    public boolean hasDataTransfer() {
        return hasDataTransfer;
    }

    public void setHasDataTransfer(boolean hasDataTransfer) {
        this.hasDataTransfer = hasDataTransfer;
    }

    /**
     * @return the time in seconds to wait for a Peer's answer in a file transfer.
     */
    public int getTimeout() {
        return timeout;
    }

    public int getMaxPeers() {
        return maxPeers;
    }

    public void setMaxPeers(int maxPeers) {
        this.maxPeers = maxPeers;
    }

    /**
     * @return the video send limit in kbps, or a negative value for none.
     */
    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    public int getMaxAudioBitrate() {
        return maxAudioBitrate;
    }

    public int getMaxDataBitrate() {
        return maxDataBitrate;
    }

    public AudioCodec getPreferredAudioCodec() {
        return preferredAudioCodec;
    }

    public boolean isStereoAudio() {
        return stereoAudio;
    }

    public void setStereoAudio(boolean stereoAudio) {
        this.stereoAudio = stereoAudio;
    }

    public boolean isAudioEchoCancellation() {
        return audioEchoCancellation;
    }

    public boolean isAudioAutoGainControl() {
        return audioAutoGainControl;
    }

    public boolean isAudioHighPassFilter() {
        return audioHighPassFilter;
    }

    public boolean isAudioNoiseSuppression() {
        return audioNoiseSuppression;
    }

    public void setAudioNoiseSuppression(boolean audioNoiseSuppression) {
        this.audioNoiseSuppression = audioNoiseSuppression;
    }

    public VideoDevice getDefaultVideoDevice() {
        return defaultVideoDevice;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public boolean isEnableLogs() {
        return enableLogs;
    }

    /**
     * Puts every setting on one line for logs, e.g. the defaults give "video=640x480@30" and
     * "maxBitrate(video/audio/data)=-1/-1/-1".
     */
    @Override
    public String toString() {
        return "SkylinkConfig{send=" + audioVideoSendConfig + ", receive=" + audioVideoReceiveConfig
                + ", dataChannel=" + enableDataChannel + ", peerMessaging=" + hasPeerMessaging
                + ", fileTransfer=" + hasFileTransfer + ", dataTransfer=" + hasDataTransfer
                + ", timeout=" + timeout + ", maxPeers=" + maxPeers
                + ", maxBitrate(video/audio/data)=" + maxVideoBitrate + "/" + maxAudioBitrate + "/"
                + maxDataBitrate + ", audioCodec=" + preferredAudioCodec + ", stereo=" + stereoAudio
                + ", echoCancellation=" + audioEchoCancellation + ", autoGainControl="
                + audioAutoGainControl + ", highPassFilter=" + audioHighPassFilter
                + ", noiseSuppression=" + audioNoiseSuppression + ", videoDevice=" + defaultVideoDevice
                + ", video=" + videoWidth + "x" + videoHeight + "@" + videoFps
                + ", logs=" + enableLogs + "}";
    }
}
