/*
 * Checks init on the SkylinkConnection singleton against a config with audio-only receive, noise
 * suppression off and the data channel off. The test clears the initialized flag and the
 * DataChannelManager, sets a lifecycle listener before init, and waits for init to finish. It then
 * checks that the listener survives init, that the factory exists and is marked initialized, and
 * that the SDP and audio constraints follow the config. It also checks that no DataChannelManager
 * exists, that the loopback Peer sends no media, and the SDK version. A second init with the data
 * channel on must create the manager.
 */
package sg.com.norreto.skylink.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;

/**
 * Init applies listeners set before it, builds the factory and constraints from the
 * config, and makes a DataChannelManager only when the data channel is enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialiseTest {

    @Test
    public void initBuildsFactoryConstraintsAndAppliesEarlierListeners() {
        // Without the reset, a singleton already initialised by another test would not go through
        // init again.
        SkylinkConnection.setInitialized(false);
        SkylinkConnection connection = SkylinkConnection.getInstance();
        // Clearing the field means the later null check shows that this init made no manager, not
        // that none was left over.
        connection.dataChannelManager = null;
        Recorder listener = new Recorder();
        connection.setLifeCycleListener(listener);

        SkylinkConfig config = new SkylinkConfig();
        // Audio-only receive should appear as OfferToReceiveAudio "true" and OfferToReceiveVideo
        // "false" in the SDP constraints checked below.
        config.setAudioVideoReceiveConfig(SkylinkConfig.AudioVideoConfig.AUDIO_ONLY);
        config.setAudioNoiseSuppression(false);
        config.setEnableDataChannel(false);
        connection.init("initKey", config, RuntimeEnvironment.getApplication());
        // init finishes asynchronously, so the asserts wait until isInitialized turns true.
        TestSupport.await("init", SkylinkConnection::isInitialized, 20000);
        TestSupport.pump(100);

        assertSame(listener, connection.getLifeCycleListener());
        PcFactoryManager factoryManager = connection.pcFactoryManager;
        assertNotNull(factoryManager.getPcFactory());
        assertTrue(PcFactoryManager.factoryInitialized);
        // Each key/value pair is looked up in the mandatory list, so its position does not matter.
        assertTrue(factoryManager.sdpConstraints.mandatory.contains(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true")));
        assertTrue(factoryManager.sdpConstraints.mandatory.contains(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false")));
        assertTrue(factoryManager.audioConstraints.mandatory.contains(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "false")));
        assertNull(connection.dataChannelManager);
        // The loopback Peer sends no media.
        assertFalse(connection.peerManager.loopPeer.userInfo.hasAudio() || connection.peerManager.loopPeer.userInfo.hasVideo());
        assertEquals("0.11.0", SkylinkConnection.getSkylinkVersion());

        // A second init with the data channel on makes the DataChannelManager.
        SkylinkConnection.setInitialized(false);
        // The same config object is changed and reused, so only the data channel setting differs
        // between the two inits.
        config.setEnableDataChannel(true);
        connection.init("initKey", config, RuntimeEnvironment.getApplication());
        // The wait is on the manager appearing, which shows the second init ran with the new
        // setting.
        TestSupport.await("second init", () -> connection.dataChannelManager != null, 20000);
        assertNotNull(connection.pcFactoryManager.getPcFactory());
    }
}
