/*
 * Exercises local media against the test server and the remote test Peer bob. Most tests use meet
 * to initialise alice and join her with bob, then check what alice reports locally and what bob
 * sees. The tests cover the camera, switching it, toggling it and changing its resolution, and an
 * audio-only sender that has no camera to switch. They also cover mute changes that bob hears once
 * per real change, and the input, sent and received resolutions. The permission test connects
 * without meeting bob. It records every OsListener callback, answers each request through
 * processPermissionsResult, and checks the warnings that a denied microphone or camera produces.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.com.norreto.skylink.sdk.listener.OsListener;

/**
 * Local media and camera, mute, video resolutions and permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty recorder.
     */
    private final Recorder events = new Recorder();

    private SkylinkConnection alice;
    private String bobId;

    /**
     * Stores alice and bob's peer id in fields for the test that calls it.
     */
    private void meet(SkylinkConfig config) throws Exception {
        alice = TestSupport.initialise(config, events);
        bobId = TestSupport.meetBob(alice, events, "alice-data");
    }

    @Test
    public void localMediaAndCameraSwitchToggleAndResolution() throws Exception {
        meet(TestSupport.config());
        TestSupport.await("local view", () -> events.has("onLocalMediaCapture true"), 20000);
        assertNotNull(alice.getVideoView(null));
        String camera = alice.getCurrentCameraName();
        assertNotNull(camera);
        // The default config starts on the front camera. After the switch below it must report the
        // back camera.
        assertEquals(SkylinkConfig.VideoDevice.CAMERA_FRONT, alice.getCurrentVideoDevice());
        assertTrue(alice.getCaptureFormats(SkylinkConfig.VideoDevice.CAMERA_FRONT).length > 0);
        assertNotNull(alice.getCaptureFormat());
        // Bob's event ends in "true" for a sender with video. The audio-only test waits for
        // "false".
        TestSupport.bob().await("onRemotePeerMediaReceive " + alice.getPeerId() + " true", 20000);

        alice.switchCamera();
        // switchCamera works asynchronously, so the test waits for the camera name to change
        // instead of reading it at once.
        TestSupport.await("other camera", () -> alice.getCurrentCameraName() != null
                && !camera.equals(alice.getCurrentCameraName()), 10000);
        assertEquals(SkylinkConfig.VideoDevice.CAMERA_BACK, alice.getCurrentVideoDevice());

        // With no argument, toggleCamera returns true and stops the video source.
        assertTrue(alice.toggleCamera());
        TestSupport.await("camera off", () -> !MediaManager.videoSourceStarted, 10000);
        assertTrue(alice.toggleCamera(true));
        // Asked again before the first start is done, the camera stays on.
        alice.toggleCamera(true);
        TestSupport.await("camera on", () -> MediaManager.videoSourceStarted, 10000);
        // Waiting again and re-checking shows that the repeated request did not stop capture later
        // on.
        TestSupport.pump(1000);
        assertTrue(MediaManager.videoSourceStarted);

        alice.setInputVideoResolution(320, 240, 15);
        TestSupport.bob().await("onVideoSizeChange " + alice.getPeerId() + " 320 240", 20000);
        // The input resolution comes back as a listener event, not as a return value.
        alice.getInputVideoResolution();
        TestSupport.await("input resolution", () -> events.has("onInputVideoResolutionObtained 320 240 15"), 10000);
        assertEquals(320, alice.getCaptureFormat().getWidth());
        TestSupport.leave(alice, events);
    }

    @Test
    public void audioOnlyPeerSendsNoViewAndHasNoCameraToSwitch() throws Exception {
        SkylinkConfig config = TestSupport.config();
        config.setAudioVideoSendConfig(SkylinkConfig.AudioVideoConfig.AUDIO_ONLY);
        meet(config);
        TestSupport.bob().await("onRemotePeerMediaReceive " + alice.getPeerId() + " false", 20000);
        alice.switchCamera();
        // With no video being sent there is no camera to switch, and the call gives warning 13
        // instead.
        TestSupport.await("warning 13", () -> events.has("onWarning 13"), 10000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void muteTogglesTheTrackAndTellsThePeerOnce() throws Exception {
        meet(TestSupport.config());
        RemotePeer bob = TestSupport.bob();
        String aliceId = alice.getPeerId();
        // Muting waits until the local audio track exists, so the mute acts on a real track.
        TestSupport.await("local audio", () -> alice.mediaService.audioTrack != null, 10000);
        alice.muteLocalAudio(true);
        bob.await("onRemotePeerAudioToggle " + aliceId + " true", 20000);
        assertFalse(alice.mediaService.audioTrack.enabled());
        alice.muteLocalVideo(true);
        bob.await("onRemotePeerVideoToggle " + aliceId + " true", 20000);
        assertFalse(alice.mediaService.videoTrack.enabled());
        // Bob asks for alice's user info, which is expected to report both mute flags as true.
        bob.send("userinfo " + aliceId);
        bob.await("userinfo " + aliceId + " true true", 10000);
        // Muting again to the same value sends nothing.
        alice.muteLocalAudio(true);
        alice.muteLocalAudio(false);
        bob.await("onRemotePeerAudioToggle " + aliceId + " false", 20000);
        // A count of 1 proves that the repeated mute to true sent nothing to bob.
        assertEquals(1, bob.count("onRemotePeerAudioToggle " + aliceId + " true"));
        TestSupport.leave(alice, events);
    }

    @Test
    public void videoResolutionsAreReported() throws Exception {
        meet(TestSupport.config());
        alice.getInputVideoResolution();
        // The test config captures at 640x480 and 30 fps unless a test changes it.
        TestSupport.await("input", () -> events.has("onInputVideoResolutionObtained 640 480 30"), 10000);
        // Each poll asks again, since early requests may return before the sent resolution is
        // known. The pump gives the callback time to arrive.
        TestSupport.await("sent", () -> {
            alice.getSentVideoResolution(bobId);
            TestSupport.pump(300);
            return events.has("onSentVideoResolutionObtained " + bobId + " 640 480");
        }, 20000);
        TestSupport.await("received", () -> {
            alice.getReceivedVideoResolution(bobId);
            TestSupport.pump(300);
            return events.has("onReceivedVideoResolutionObtained " + bobId + " 640 480");
        }, 20000);
        TestSupport.leave(alice, events);
    }

    @Test
    public void permissionsGoThroughTheAppsOsListener() throws Exception {
        TestSupport.startServer();
        alice = TestSupport.initialise(TestSupport.config(), events);
        // Callbacks may arrive on other threads while the test reads the list, so a copy-on-write
        // list is used.
        final List<String> asked = new CopyOnWriteArrayList<String>();
        alice.setOsListener(new OsListener() {
            @Override
            public void onPermissionRequired(String[] permissions, int requestCode, int infoCode) {
                // Each request is stored as "infoCode requestCode firstPermission" and split back
                // into those three parts below.
                asked.add(infoCode + " " + requestCode + " " + permissions[0]);
            }

            @Override
            public void onPermissionGranted(String[] permissions, int requestCode, int infoCode) {
                asked.add("granted " + infoCode);
            }

            @Override
            public void onPermissionDenied(String[] permissions, int requestCode, int infoCode) {
                asked.add("denied " + infoCode);
            }
        });
        alice.connectToRoom("alice", "perm" + System.nanoTime(), null);
        // Joining asks for two permissions, one for the microphone and one for the camera.
        TestSupport.await("requests", () -> asked.size() == 2, 20000);
        // The loop walks a snapshot because the grant and deny callbacks add entries to the list
        // while it runs.
        for (String request : asked.toArray(new String[0])) {
            String[] parts = request.split(" ");
            // Info code 1000 is the audio request. The other request, 1001 as the results check
            // shows, is the camera.
            boolean audio = parts[0].equals("1000");
            // The audio request is cancelled (empty results), which counts as denied; the camera is granted.
            assertTrue(audio ? alice.processPermissionsResult(Integer.parseInt(parts[1]), new String[0], new int[0])
                    : alice.processPermissionsResult(Integer.parseInt(parts[1]), new String[]{parts[2]}, new int[]{0}));
        }
        TestSupport.await("results", () -> asked.contains("denied 1000") && asked.contains("granted 1001"), 10000);
        // Warning 49 follows from the cancelled audio request, while the granted camera still
        // starts capture.
        TestSupport.await("warning 49", () -> events.has("onWarning 49"), 10000);
        TestSupport.await("camera started", () -> events.has("onLocalMediaCapture true"), 20000);
        // A request code that was never issued is not handled, and the call returns false.
        assertFalse(alice.processPermissionsResult(77777, new String[]{"x"}, new int[]{0}));
        TestSupport.leave(alice, events);

        // A denied camera gives warning 51.
        asked.clear();
        alice.connectToRoom("alice", "perm" + System.nanoTime(), null);
        TestSupport.await("requests again", () -> asked.size() == 2, 20000);
        for (String request : asked.toArray(new String[0])) {
            String[] parts = request.split(" ");
            // A result of -1 denies every request, including the camera, which leads to warning
            // 51.
            alice.processPermissionsResult(Integer.parseInt(parts[1]), new String[]{parts[2]}, new int[]{-1});
        }
        TestSupport.await("warning 51", () -> events.has("onWarning 51"), 10000);
        TestSupport.leave(alice, events);
    }
}
