/*
 * Holds the process-wide singleton that applications use to run WebRTC calls. getInstance builds
 * it together with its managers, init sets up the peer connection factory, the local peers and the
 * media constraints, and connectToRoom and disconnectFromRoom start and end a room session. Work
 * is spread over the Android main thread, reached through a Handler, and two single-thread
 * scheduled executors labelled PC and SC, and getThreadName and checkThread confirm where code
 * runs. Calls that come too early are kept rather than dropped: init is held in initRunnable, a
 * connect is held until init finishes, and listener setters are queued by listener class and
 * applied at the end of init. skylinkInitLock guards the initialised flag and these queues, while
 * doDisconnect takes a fixed chain of disconnect locks so that any code holding one of them
 * finishes before the disconnect begins.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

import sg.com.norreto.skylink.sdk.adapter.DataTransferAdapter;
import sg.com.norreto.skylink.sdk.adapter.FileTransferAdapter;
import sg.com.norreto.skylink.sdk.adapter.LifeCycleAdapter;
import sg.com.norreto.skylink.sdk.adapter.MediaAdapter;
import sg.com.norreto.skylink.sdk.adapter.MessagesAdapter;
import sg.com.norreto.skylink.sdk.adapter.OsAdapter;
import sg.com.norreto.skylink.sdk.adapter.RecordingAdapter;
import sg.com.norreto.skylink.sdk.adapter.RemotePeerAdapter;
import sg.com.norreto.skylink.sdk.adapter.StatsAdapter;
import sg.com.norreto.skylink.sdk.listener.DataTransferListener;
import sg.com.norreto.skylink.sdk.listener.FileTransferListener;
import sg.com.norreto.skylink.sdk.listener.LifeCycleListener;
import sg.com.norreto.skylink.sdk.listener.MediaListener;
import sg.com.norreto.skylink.sdk.listener.MessagesListener;
import sg.com.norreto.skylink.sdk.listener.OsListener;
import sg.com.norreto.skylink.sdk.listener.RecordingListener;
import sg.com.norreto.skylink.sdk.listener.RemotePeerListener;
import sg.com.norreto.skylink.sdk.listener.StatsListener;

/**
 * Main class to interact with the Skylink SDK.<br>
 * It provides most of the client controls for the SDK to do multimedia
 * and messaging.
 *
 */
public class SkylinkConnection {

	/**
	 * Tag passed to every SkylinkLogger call in this class; it is the fully qualified class name.
	 */
	static final String logTag = SkylinkConnection.class.getName();
	static final SdkPlatform platform = SdkPlatform.AND_JAVA;
	/**
	 * Fixed to AND_LATEST, so getSkylinkVersion reports that constant's versionName.
	 */
	static final SdkVersion sdkVersion = SdkVersion.getLatest();
	/**
	 * Created once by getInstance and kept for the life of the process; the static setListener
	 * writes listener fields straight into it.
	 */
	private static SkylinkConnection instance;
	/**
	 * Set to true by init's PC-thread task just before pending listeners run. init, connectToRoom
	 * and setListener read it under skylinkInitLock to choose between running now and saving the
	 * work for later.
	 */
	private static boolean initialized = false;

	/**
	 * Taken last by doDisconnect, and taken alone by the configuration warnings posted to the main
	 * thread, so such a warning waits for startDisconnect to return and then checks the connection
	 * state before reporting.
	 */
	private static final NamedLock disconnectLock = new NamedLock("Disconnect");
	private static final NamedLock disconnectMediaLocalLock = new
			NamedLock("DisconnectMediaLocal");
	private static final NamedLock disconnectMsgLock = new
			NamedLock("DisconnectMsg");
	private static final NamedLock disconnectMediaLock = new
			NamedLock("DisconnectMedia");

	/**
	 * One of the locks nested in doDisconnect; the static getters further down hand these objects
	 * to other classes so their steps can be guarded by the same monitors.
	 */
	private static final NamedLock disconnectSdpLock = new NamedLock("DisconnectSdp");
	private static final NamedLock disconnectSdpCreateLock = new NamedLock("DisconnectSdpCreate");
	private static final NamedLock disconnectSdpSetLock = new NamedLock("DisconnectSdpSet");
	private static final NamedLock disconnectSdpDrainLock =
			new NamedLock("DisconnectSdpDrain");
	private static final NamedLock disconnectSdpSendLock = new NamedLock("DisconnectSdpSend");

	String appKey;    // Skylink Application Key

	/**
	 * Set to true by disconnectFromRoom after doDisconnect returns, whether or not the disconnect
	 * actually started.
	 */
	boolean disconnectRequested;
	/**
	 * Parameter to store configuration set by user for Skylink Connection.
	 */
	SkylinkConfig config;
	/**
	 * Parameter to store configuration set for loopback Peer.
	 */
	SkylinkConfig loopbackConfig;
	// SPS Managers
	PeerManager peerManager;

	/**
	 * These managers are created by getInstance, each given this instance, and reused by every
	 * later call; dataChannelManager is left to init, which creates it only when the config
	 * enables data channels.
	 */
	SkylinkConnectionService connectionService;
	SkylinkStatsService statsService;
	MediaManager mediaService;
	RecordingManager recordingService;
	PermissionManager permissionService;
	DataChannelManager dataChannelManager;
	PcFactoryManager pcFactoryManager;

	// Listeners
	private RemotePeerListener remotePeerListener;
	/**
	 * Each listener field stays null until removeAllListeners or a setListener task assigns it;
	 * after init each holds either the application's listener or the matching adapter class.
	 */
	private MediaListener mediaListener;
	private RecordingListener recordingListener;
	private DataTransferListener dataTransferListener;
	private FileTransferListener fileTransferListener;
	private OsListener osListener;
	private LifeCycleListener lifeCycleListener;
	private MessagesListener messagesListener;
	private StatsListener statsListener;

	/**
	 * When true, refreshConnection targets only PeerManager.getMcuPeerId, broadcast file requests
	 * and messages go through one DataChannelManager call with a null peer id instead of a
	 * per-peer loop, and sendData throws.
	 */
	boolean usingMediaRelay;

	/**
	 * Local record of the last state requested through lockRoom or unlockRoom; it decides whether
	 * those calls send a signal at all.
	 */
	boolean roomLocked;

	/**
	 * These statics outlive any one connection: the constructor fills them only when they are
	 * null, so later constructions reuse the same Handler, executors and thread references.
	 */
	private static Handler uiHandler;
	private static ScheduledExecutorService scExecutor;
	/**
	 * Single-threaded, so tasks given to runOnPcThread run one at a time in submission order; init
	 * depends on the constructor's thread-capturing task having run before it.
	 */
	private static ScheduledExecutorService pcExecutor;
	private static Thread uiThread;
	static String pcThreadName = "PC";
	/**
	 * Recorded by the first task submitted to pcExecutor; until that task has run it is null, and
	 * getThreadName falls back to the thread's own name.
	 */
	private static Thread pcThread;
	static String scThreadName = "SC";
	private static Thread scThread;
	static String uiThreadName = "UI";
	/**
	 * At most one connect waits here; a second connectToRoom made before init finishes replaces
	 * the first, and init posts the survivor to the main thread after the listeners are applied.
	 */
	static Runnable connectRunnable;
	/**
	 * Holds the init task when init cannot run at once; a later such call replaces it, and a call
	 * that runs at once clears it.
	 */
	static Runnable initRunnable;
	/**
	 * Guards initialized, connectRunnable, initRunnable and the pending listener map. Java
	 * monitors are reentrant, so init's task can call setListener, which takes this lock again, on
	 * the same thread without blocking.
	 */
	static final NamedLock skylinkInitLock = new NamedLock("SkylinkInit");
	private static final NamedLock getInstanceLock = new NamedLock("Skylink");
	/**
	 * Keyed by listener class, so setting the same kind of listener twice before init keeps only
	 * the last: setMediaListener(a) then setMediaListener(b) leaves only b to be applied.
	 */
	private static ConcurrentHashMap<Class, Runnable> pendingListeners;

	/**
	 * Get the singleton SkylinkConnection instance.
	 * <br/>
	 * This method is thread safe.
	 *
	 * @return A singleton SkylinkConnection instance.
	 */
	public static synchronized SkylinkConnection getInstance() {
		Utils.lockWaitingU(getInstanceLock);
		synchronized (getInstanceLock) {
			Utils.lockAcquiredU(getInstanceLock);
			String logTagApi = "[SC][getInstance]<" + getThreadName() + "> ";
			String returnedInstance;
			// Only the first call builds the instance; the pending listener map is made before the
			// constructor runs so that queued setters have a place to go.
			if (instance == null) {
				SkylinkLogger.logUser(logTag, logTagApi + "Creating NEW " +
						"Instance...");
				
				getPendingListeners(logTagApi);

				instance = new SkylinkConnection();
				SkylinkLogger.logUser(logTag, logTagApi + "New instance" +
						" created (" + instance + ").");
				returnedInstance = logTagApi + "Skylink Services initialised. " +
						"Returning new instance (" + instance+ ").";
			} else {
				returnedInstance = logTagApi + "Returning existing Instance (" +
						instance + ").";
			}
			// Each manager is created only if it is missing, so an existing instance keeps its
			// managers; PcFactoryManager is made first and every manager receives the instance in
			// its constructor.
			if (instance.pcFactoryManager == null) {
				instance.pcFactoryManager = new PcFactoryManager(instance);
			}
			if (instance.peerManager == null) {
				instance.peerManager = new PeerManager(instance);
			}
			if (instance.connectionService == null) {
				instance.connectionService = new SkylinkConnectionService(instance);
			}
			if (instance.mediaService == null) {
				instance.mediaService = new MediaManager(instance);
			}
			if (instance.permissionService == null) {
				instance.permissionService = new PermissionManager(instance);
			}
			if (instance.recordingService == null) {
				instance.recordingService = new RecordingManager(instance);
			}
			if (instance.statsService == null) {
				instance.statsService = new SkylinkStatsService(instance);
			}
			SkylinkLogger.logUser(logTag, returnedInstance);
		}
		Utils.lockReleasedU(getInstanceLock);
		return instance;
	}

	private SkylinkConnection() {
		String logTagMethod = "[SC][SC] ";

		// The Handler is bound to the main Looper, so runOnUiThread reaches the main thread from
		// any caller; the main thread itself is recorded for getThreadName.
		if (uiHandler == null) {
			SkylinkLogger.logUser(logTag, logTagMethod + "uiHandler & threadUi: Getting new ones.");
			uiHandler = new Handler(Looper.getMainLooper());
			uiThread = Looper.getMainLooper().getThread();
		} else {
			SkylinkLogger.logUser(logTag, logTagMethod + "uiHandler & threadUi: Using existing ones.");
		}

		// The executor is made once, then its first task records the worker thread in pcThread;
		// since the executor has a single thread, every later PC task runs on that same recorded
		// thread.
		if (pcExecutor == null) {
			SkylinkLogger.logUser(logTag, logTagMethod + "executorPc & threadPc: Getting new ones.");
			pcExecutor = Executors.newSingleThreadScheduledExecutor();
			Runnable pcInitTask = new Runnable() {
				@Override
				public void run() {
					SkylinkLogger.logUser(logTag, "[SC][SC] Getting threadPc now.");
					pcThread = Thread.currentThread();
				}
			};
			pcExecutor.execute(pcInitTask);
		} else {
			SkylinkLogger.logUser(logTag, logTagMethod + "executorPc & threadPc: Using existing ones.");
		}

		// Same scheme as the PC executor: a single worker whose thread is recorded in scThread so
		// getThreadName can label it.
		if (scExecutor == null) {
			SkylinkLogger.logUser(logTag, logTagMethod + "executorSc & threadSc: Getting new ones.");
			scExecutor = Executors.newSingleThreadScheduledExecutor();
			Runnable scInitTask = new Runnable() {
				@Override
				public void run() {
					SkylinkLogger.logUser(logTag, "[SC][SC] Getting threadSc now.");
					scThread = Thread.currentThread();
				}
			};
			scExecutor.execute(scInitTask);
		} else {
			SkylinkLogger.logUser(logTag, logTagMethod + "executorSc & threadSc: Using existing ones.");
		}
	}

	/**
	 * Initialises the SDK with the given app key and configuration.
	 * Runs at once on <PC> if the instance is available and not yet initialised,
	 * else it is saved as initRunnable.
	 */
	public void init(final String appKey, final SkylinkConfig skylinkConfig, Context context) {
		// Captured on the calling thread so the release call at the end of the PC task is logged
		// against the original caller.
		final String callerTag = Utils.getCallerTag(0);
		// The application context, not the one passed in, is stored on the factory manager and
		// given to PeerConnectionFactory.initialize, so no short-lived context is held.
		final Context appContext = context.getApplicationContext();
		Runnable initRunnableLocal = new Runnable() {
			@Override
			public void run() {
				// The whole setup runs under skylinkInitLock, so connectToRoom and setListener
				// never see initialized while the setup is half done.
				Utils.lockWaitingU(skylinkInitLock);
				synchronized (skylinkInitLock) {
					Utils.lockAcquiredU(skylinkInitLock);
					String logTagMethod = "[SC][init]<" + getThreadName() + "> ";
					SkylinkLogger.logDebug(logTag, logTagMethod + "Starting SC init proper. isInit: " +
							isInitialized() + ".");
					SkylinkLogger.resetAdvancedOptionCache();
					config = skylinkConfig;
					SkylinkLogger.logDebug(logTag, "[setSkylinkConfig] Config:\n" + skylinkConfig);
					// The loopback config copies the user config but sends neither audio nor
					// video; getConfigForPeer hands it out for the loopback Peer.
					loopbackConfig = new SkylinkConfig(skylinkConfig);
					loopbackConfig.setAudioVideoSendConfig(SkylinkConfig.AudioVideoConfig.NO_AUDIO_NO_VIDEO);
					// Every listener is reset to its adapter before any new callback can fire,
					// discarding listeners from a previous session; listeners queued before init
					// are applied again further down.
					removeAllListeners();
					SkylinkLogger.logInfo(logTag, logTagMethod + "Skylink SDK for " + platform +
							" is at version: " + getSkylinkVersion() + ".");
					SkylinkConnection.this.appKey = appKey;
					SkylinkLogger.logDebug(logTag, logTagMethod + "appKey: " + appKey);
					SkylinkLogger.logVerbose(logTag, "Log level enabled: Verbose | isEnableLogs: " +
							skylinkConfig.isEnableLogs());
					SkylinkLogger.logDebug(logTag, "Log level enabled: Debug   | isEnableLogs: " +
							skylinkConfig.isEnableLogs());
					SkylinkLogger.logInfo(logTag, "Log level enabled: Info    | isEnableLogs: " +
							skylinkConfig.isEnableLogs());
					SkylinkLogger.logWarning(logTag, "Log level enabled: Warn    | isEnableLogs: " +
							skylinkConfig.isEnableLogs());
					SkylinkLogger.logError(logTag, "Log level enabled: Error   | isEnableLogs: " +
							skylinkConfig.isEnableLogs());
					SkylinkLogger.logDebug(logTag, logTagMethod + "Init pcShared with ApplicationContext (" +
							appContext + ").");

					// Init PC factory context
					PcFactoryManager pcShared = pcFactoryManager;
					String logTagInitContext = "[PcS][initContext]<" + getThreadName() + "> ";
					// Off the PC thread this only logs, unless advanced logging is on, in which
					// case it throws and the rest of init does not run.
					checkOnPcThread(logTagInitContext);
					pcShared.context = appContext;
					// An existing factory is removed first; if removePcFactory leaves the field
					// set, the create step below keeps that factory instead of making a second
					// one.
					if (pcShared.peerConnectionFactory != null) {
						SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitContext +
								"Removing old PCFactory as it still exists...");
						pcShared.removePcFactory();
					}
					SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitContext +
							"Initializing new PCFactory using context \"" + appContext + "\"...");

					String logTagInitPcFactory = "[PcS][initPcFactory]<" + getThreadName() + "> ";
					checkOnPcThread(logTagInitPcFactory);
					boolean hwAcceleration = false;
					String hwLogMsg = logTagInitPcFactory + "Following hardware acceleration is supported " +
							"on this device:\nVP8: " + PcFactoryManager.vp8HwSupported + "\nH264: " +
							PcFactoryManager.h264HwSupported + ".";
					// Hardware acceleration is enabled when either VP8 or H264 hardware support is
					// flagged, and disabled only when both flags are false.
					if (!PcFactoryManager.vp8HwSupported && !PcFactoryManager.h264HwSupported) {
						hwLogMsg += "\nHardware acceleration not enabled in SkylinkConnection!";
					} else {
						hwAcceleration = true;
						hwLogMsg += "\nHardware acceleration enabled in SkylinkConnection!";
					}
					SkylinkLogger.logDebug(PcFactoryManager.tag, hwLogMsg);
					SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitPcFactory + "Initializing PCFactory...");
					PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
							.setEnableVideoHwAcceleration(hwAcceleration).setEnableInternalTracer(false)
							.createInitializationOptions());
					SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitPcFactory + "Initialized PCFactory.");
					// Marked right after initialize returns, before any factory is constructed.
					PcFactoryManager.factoryInitialized = true;
					SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitContext + "Creating new PCFactory...");

					String logTagCreatePcFactory = "[PcS][createPcFactory]<" + getThreadName() + "> ";
					if (pcShared.peerConnectionFactory != null) {
						SkylinkLogger.logDebug(PcFactoryManager.tag, logTagCreatePcFactory +
								"No need to create new PCFactory as one exists.");
					} else {
						// The EglBase is made once and reused by later inits; its context is
						// passed as both arguments of setVideoHwAccelerationOptions.
						if (pcShared.rootEglBase == null) {
							SkylinkLogger.logDebug(PcFactoryManager.tag, logTagCreatePcFactory +
									"Creating new EglBase...");
							pcShared.rootEglBase = EglBase.create();
							SkylinkLogger.logDebug(PcFactoryManager.tag, logTagCreatePcFactory +
									"Created new EglBase...");
						}
						SkylinkLogger.logDebug(PcFactoryManager.tag, logTagCreatePcFactory + "Creating new PCFactory...");
						pcShared.peerConnectionFactory = new PeerConnectionFactory(null);
						SkylinkLogger.logDebug(PcFactoryManager.tag, logTagCreatePcFactory +
								"Setting new PCFactory VideoHwAccelerationOptions...");
						pcShared.peerConnectionFactory.setVideoHwAccelerationOptions(pcShared.rootEglBase.getEglBaseContext(),
								pcShared.rootEglBase.getEglBaseContext());
						// Native WebRTC logging to debug output is switched to LS_NONE each time a
						// new factory is built.
						Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
					}
					SkylinkLogger.logDebug(PcFactoryManager.tag, logTagInitContext + "Created new PCFactory.");

					// The local peers are rebuilt on every init: SelfPeer with the user config and
					// LoopbackPeer with the send-nothing copy.
					peerManager.setPcFactoryManager(pcFactoryManager);
					SkylinkLogger.logDebug(logTag, logTagMethod + "Creating new local Peers.");
					peerManager.selfPeer = new Peer("SelfPeer", skylinkConfig);
					peerManager.loopPeer = new Peer("LoopbackPeer", loopbackConfig);
					SkylinkLogger.logDebug(logTag, logTagMethod + "Starting SkylinkMediaService.");
					mediaService.pcFactoryManager = pcFactoryManager;

					// Generate media constraints
					String logTagConstraints = "[SMS][genMediaConstraints]<" + getThreadName() + "> ";
					checkOnPcThread(logTagConstraints);
					// Three constraint sets are built fresh and stored on the shared factory
					// manager, replacing those of any earlier init. The receive offers are the
					// strings "true" or "false" from hasAudioReceive and hasVideoReceive, and the
					// four audio processing flags are added only if audio is sent or received, so
					// a video-only config leaves audioConstraints empty.
					MediaConstraints sdpConstraints = new MediaConstraints();
					MediaConstraints pcConstraints = new MediaConstraints();
					MediaConstraints audioConstraints = new MediaConstraints();
					pcConstraints.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
					pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
					pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googDscp", "true"));
					sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio",
							String.valueOf(skylinkConfig.hasAudioReceive())));
					sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
							String.valueOf(skylinkConfig.hasVideoReceive())));
					if (skylinkConfig.hasAudioReceive() || skylinkConfig.hasAudioSend()) {
						audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation",
								Boolean.toString(skylinkConfig.isAudioEchoCancellation())));
						audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl",
								Boolean.toString(skylinkConfig.isAudioAutoGainControl())));
						audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter",
								Boolean.toString(skylinkConfig.isAudioHighPassFilter())));
						audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression",
								Boolean.toString(skylinkConfig.isAudioNoiseSuppression())));
					}
					mediaService.pcFactoryManager.pcConstraints = pcConstraints;
					mediaService.pcFactoryManager.sdpConstraints = sdpConstraints;
					mediaService.pcFactoryManager.audioConstraints = audioConstraints;

					// Without data channels enabled, dataChannelManager keeps whatever value it
					// already had.
					if (skylinkConfig.isEnableDataChannel()) {
						SkylinkLogger.logDebug(logTag, logTagMethod + "Starting DataChannelManager.");
						dataChannelManager = new DataChannelManager(instance, skylinkConfig.getTimeout(),
								skylinkConfig.hasPeerMessaging(), skylinkConfig.hasFileTransfer());
						dataChannelManager.setConnectionManager(instance);
					}
					// initialized must be true before the pending listeners run: each one calls
					// setListener again, which applies the listener at once only when initialized
					// is true and the state is not disconnecting, and otherwise queues it back
					// into the map.
					SkylinkLogger.logUser(logTag, logTagMethod + "Setting isInit to true.");
					setInitialized(true);

					// Run Listeners that were set before init
					int size = getPendingListeners(logTagMethod).size();
					if (size > 0) {
						SkylinkLogger.logUser(logTag, logTagMethod + "Running the " + size +
								" set Listeners in runListeners now.");
						// Each entry is removed before it runs, so the map ends empty unless a
						// listener is queued again during the loop.
						Iterator<Map.Entry<Class, Runnable>> iterator = pendingListeners.entrySet().iterator();
						while (iterator.hasNext()) {
							Runnable pendingListener = iterator.next().getValue();
							iterator.remove();
							SkylinkLogger.logUser(logTag, logTagMethod + "Running runListener (" +
									pendingListener + ") now.");
							pendingListener.run();
						}
					} else {
						SkylinkLogger.logUser(logTag, logTagMethod +
								"Not running set Listeners from runListeners as there are none.");
					}

					// A connect saved before init is taken out of connectRunnable first, so it
					// cannot be picked up twice, then posted to the main thread; the task returns
					// here without the closing log line.
					if (connectRunnable != null) {
						SkylinkLogger.logUser(logTag, logTagMethod + "runConnect is present, running connectToRoom...");
						Runnable runnable = connectRunnable;
						connectRunnable = null;
						SkylinkLogger.logUser(logTag, logTagMethod + "Starting connectToRoom on <UI> Thread...");
						runOnUiThread(runnable);
						return;
					}
					SkylinkLogger.logUser(logTag, logTagMethod + "No runConnect to run, finishing SC init().");
				}
				Utils.lockReleased(skylinkInitLock, callerTag);
			}
		};
		Utils.lockWaiting(skylinkInitLock);
		synchronized (skylinkInitLock) {
			Utils.lockAcquired(skylinkInitLock);
			String logTagMethod = "[SC][init]<" + getThreadName() + "> ";
			SkylinkLogger.logUser(logTag, logTagMethod + "Checking if SC init can be run now. isInit: " +
					initialized + ".");
			// init runs now on the PC thread only when the instance exists and init has not
			// completed; otherwise, including a second init after a successful one, the task is
			// parked in initRunnable.
			if (instance != null && !initialized) {
				SkylinkLogger.logUser(logTag, logTagMethod + "SC instance (" + instance +
						") available and is NOT initialized, can run now.");
				initRunnable = null;
				runOnPcThread(initRunnableLocal);
			} else {
				SkylinkLogger.logUser(logTag, logTagMethod + "SC instance (" + instance +
						") is not available, is initialized (" + initialized +
						"), or both, save first as runInit.");
				initRunnable = initRunnableLocal;
			}
		}
		Utils.lockReleased(skylinkInitLock);
	}

	/**
	 * The state lives in a static of SkylinkConnectionService, so every caller sees the same
	 * value.
	 */
	public SkylinkState getSkylinkState() {
		return SkylinkConnectionService.getState();
	}

	static SdkPlatform getPlatform() {
		return platform;
	}

	public static String getSkylinkVersion() {
		return sdkVersion.versionName;
	}

	public boolean connectToRoom(String username, String roomName, Object
			userData) {

		// Get server date/time
		final String givenUsername = username;
		final Object givenUserData = userData;
		final String givenRoomName = roomName;
		final int durationDefault = DEFAULT_DURATION;

		// The room is joined only after a time fetch ends: success uses the fetched time and
		// failure uses the device clock, and either way connectWithServerTime builds the
		// connection string and calls the urlParams overload.
		NtpTimeListener ntpListener = new NtpTimeListener() {
			@Override
			public void onCurrentTimeFetched(Date currentTime) {
					String logMsg = "Got time from a server, " +
							"connecting to room using server's time: " +
							currentTime.toString() + ".";
					SkylinkLogger.logInfo(logTag, logMsg);
					connectWithServerTime(currentTime);
			}

			@Override
			public void onCurrentTimeFetchedFailed() {
				Date fallbackTime = new Date();
				final String logMsg = "[WARN] Failed to get " +
						"time from a server, connecting to room using " +
						"device's time: " + fallbackTime.toString() + "!";
					SkylinkLogger.logWarning(logTag, logMsg);
					connectWithServerTime(fallbackTime);
			}

			private void connectWithServerTime(Date serverTime) {
				// appKey is read from the field when the callback fires, not when connectToRoom
				// was called; the duration is always DEFAULT_DURATION.
				String urlParams = Utils.getSkylinkConnectionString(
						givenRoomName, appKey, givenUsername, serverTime,
						durationDefault);
				connectToRoom(urlParams, givenUserData);
			}
		};
		// Returns true as soon as the fetch starts; whether the later connect runs or is saved is
		// not reported back.
		new NtpTimeFetchTask(ntpListener).execute();
		return true;
	}

	public boolean connectToRoom(final String urlParams, final Object userInfo) {
		// The connect task calls connectionService.connect and, only if that accepts the attempt,
		// queues a PC task that clears any leftover local video view and then starts local media
		// with Info.PERM_AUDIO_MIC.
		final Runnable connectRunnableLocal = new Runnable() {
			@Override
			public void run() {
				String logTagMethod = "[SC][connectToRoom]<" + getThreadName() + "> ";
				checkOnUiThread(logTagMethod);
				String info = logTagMethod + "Starting to initiate connectToRoom...";
				SkylinkLogger.logDebug(logTag, info);
				if (!connectionService.connect(urlParams, userInfo)) {
					String skipMsg = logTagMethod + "Skipping this attempt to connectToRoom, " +
							"as we either have no need to do it (already connecting/connected, " +
							"or are unable to do it right now (in process of disconnecting).";
					SkylinkLogger.logDebug(logTag, skipMsg);
					return;
				}
				// Run this right after initiation
				runOnPcThread(new Runnable() {
					@Override
					public void run() {
						String logTagMethod = "[SC][connectToRoom]<" + getThreadName() + "> ";
						// getVideoView(null) resolves to the self peer, so this looks for a local
						// view left from an earlier session.
						if (getVideoView(null) != null) {
							final String logMsg = logTagMethod + "localVideoView" +
									" still exists! Removing local media now.";
							SkylinkLogger.logDebug(logTag, logMsg);
							mediaService.removeLocalMedia();
						}
						String logMsg = logTagMethod + "Going to start local " +
								"media...";
						SkylinkLogger.logDebug(logTag, logMsg);
						mediaService.startLocalMedia(Info.PERM_AUDIO_MIC);
					}
				});
			}
		};
		boolean connectRanNow;
		Utils.lockWaiting(skylinkInitLock);
		synchronized (skylinkInitLock) {
			Utils.lockAcquired(skylinkInitLock);
			String logTagMethod = "[SC][connectToRoom]<" + getThreadName() + "> ";
			String logMsg = logTagMethod + "SC is ";
			// When initialized and not disconnecting, the task runs directly on the caller's
			// thread, so its checkOnUiThread expects the caller to be on the main thread.
			// Otherwise it is saved, replacing any earlier saved connect, and false is returned;
			// true means the attempt started, not that the room is joined.
			if (initialized && !isDisconnecting()) {
				logMsg += "already initialized and is not disconnecting, Send connectToRoom to <UI> now.";
				SkylinkLogger.logDebug(logTag, logMsg);
				connectRunnable = null;
				connectRunnableLocal.run();
				connectRanNow = true;
			} else {
				logMsg += "NOT initialized or isDisconnecting, or both, save connectToRoom Runnable for later.";
				SkylinkLogger.logDebug(logTag, logMsg);
				connectRunnable = connectRunnableLocal;
				connectRanNow = false;
			}
		}
		Utils.lockReleased(skylinkInitLock);
		return connectRanNow;
	}

	public boolean disconnectFromRoom() {
		final String logTagMethod = "[SC][disconnectFromRoom]";
		// Returns false when shouldAbortnLog stops the call; otherwise doDisconnect's result,
		// which is also false when connectionService is missing or startDisconnect declines.
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return false;
		}

		boolean disconnectStarted = doDisconnect();
		disconnectRequested = true;
		return disconnectStarted;
	}

	/**
	 * Does Peer restart for specified Peer only, else all Peers.
	 *
	 * @param peerId Null if restart all Peers, else selected Peer id to restart only.
	 */
	public String[] refreshConnection(String peerId, boolean doIceRestart) {

		final String logTagMethod = "[SC][refreshConnection]";
		if (Utils.shouldAbortnLog(logTagMethod, null, this.getClass())) {
			return new String[]{""};
		}

		// With a media relay, any given id, null included, is replaced by the MCU peer id, so only
		// that one connection is restarted.
		if (usingMediaRelay) {
			peerId = PeerManager.getMcuPeerId();
		}

		String[] peers = getPeerIdList();
		// A missing list counts as length 0. A list of length 1 gives 1 - 1 = 0 and nothing is
		// restarted; a length of 2 or more carries on.
		if ((peers == null ? 0 : peers.length) - 1 <= 0) {
			SkylinkLogger.logDebug(logTag, "[restartConnection] Unable to " +
					"restart connection for all Peers as we have no Peer " +
					"connected!");
			return new String[]{""};
		}

		ArrayList<String> failedList = new ArrayList<String>();

		// Restart for all Peers or selected Peers
		if (peerId == null) {
			// The pool's ids are copied into a set first, so changes to the pool during
			// sendRestart do not disturb the loop.
			HashSet<String> peerIds = new HashSet<String>(peerManager.peerPool
					.getPeerIds());
			for (String peerIdCopy : peerIds) {
				if (!peerManager.sendRestart(peerIdCopy, doIceRestart, false)) {
					failedList.add(peerIdCopy);
				}
			}
		} else if (peerManager.isLocalPeer(peerId) || !peerManager.sendRestart(peerId,
				doIceRestart, false)) {
			failedList.add(peerId);
		}

		// Callers get one of three shapes: null when every restart was sent, {""} when nothing was
		// tried, or the ids that failed.
		if (failedList.size() > 0) {
			return failedList.toArray(new String[0]);
		} else {
			return null;
		}
	}

	/**
	 * Restarts the connection with the given Peer, or with all Peers if null.
	 * @param peerId
	 */
	@Deprecated
	public void restartConnection(final String peerId) {
		// Ignores the result and never asks for an ICE restart.
		refreshConnection(peerId, false);
	}

	@Deprecated
	public boolean isConnected() {
		// False without a connection service, else the inverse of the service's static
		// not-connected check.
		if (connectionService == null) {
			return false;
		}
		if (SkylinkConnectionService.isNotConnected()) {
			return false;
		}	else {
			return true;
		}
	}

	/**
	 * To do file transfer request.
	 *
	 * @param peerId   Peer to do the request on.
	 * @param fileName Filename for the file to be sent.
	 * @param fileInfo Fileinfo for file to be sent.
	 * @throws SkylinkException If a Peer is no longer in the room, has missing PeerInfo,
	 *                          or has not enabled data channel.
	 */
	public void sendFileTransferPermissionRequest(final String peerId, final String fileName, final String fileInfo) throws SkylinkException {
		final String logTagMethod = Utils.getMethodTag();
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return;
		}

		// A missing peerManager or a local peer id ends the call with an error log only, not an
		// exception.
		if (peerManager == null || peerManager.isLocalPeer(peerId)) {
			final String errorMsg = "Either SPS (" + peerManager + ") is " +
					"unavailable, or the Peer provided: " +
					"" + peerId + " is invalid!";
			SkylinkLogger.logError(logTag, errorMsg);
			return;
		}

		if (config.hasFileTransfer()) {
			// A null peerId targets every peer, checked and sent one at a time in getPeers order,
			// so a peer that fails a check throws after earlier peers have already been sent the
			// request.
			if (peerId == null) {
				if (usingMediaRelay) {
					dataChannelManager.sendFileTransferRequest(peerId, fileName,
							fileInfo);
				} else {
					for (Peer peer : peerManager.getPeers()) {
						String peerIdLocal = peer.peerId;
						HandshakeMessage peerInfo = peer.peerConfig;
						if (peerInfo == null) {
							throw new SkylinkException("Unable to share the file" +
									" with Peer " + peerIdLocal + " as the" +
									" Peer is no longer in room or has" +
									" missing PeerInfo.");
						} else if (!peerInfo.isEnableDataChannel()) {
							throw new SkylinkException("Unable to share the file" +
									" with Peer " + peerIdLocal + " as the" +
									" Peer has not enabled data" +
									" channel.");
						}
						dataChannelManager.sendFileTransferRequest(
								peerIdLocal, fileName, fileInfo);
					}
				}
			} else {
				// A single target is checked the same way: missing handshake info or a disabled
				// data channel throws before anything is sent.
				HandshakeMessage peerInfo = peerManager.getPeer(peerId).peerConfig;
				if (peerInfo == null) {
					throw new SkylinkException("Unable to share the file" +
							" with Peer " + peerId + " as the" +
							" Peer is no longer in room or has" +
							" missing PeerInfo.");
				} else if (!peerInfo.isEnableDataChannel()) {
					throw new SkylinkException("Unable to share the file" +
							" with Peer " + peerId + " as the" +
							" Peer has not enabled data" +
							" channel.");
				}
				dataChannelManager.sendFileTransferRequest(peerId, fileName,
						fileInfo);
			}
		} else {
			final String errorMsg = "Cannot do file transfer as it was not enabled in the" +
					" configuration.\nUse setHasFileTransfer( true" +
					" ) on SkylinkConfig before creating SkylinkConnection.";
			// The configuration warning goes to lifeCycleListener on the main thread and is
			// dropped if by then the state is disconnecting or disconnected.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.lockWaiting(disconnectLock, logTagMethod);
					synchronized (disconnectLock) {
						Utils.lockAcquired(disconnectLock, logTagMethod);
						if (isDisconnectingOrDisconnected()) {
							return;
						}
							lifeCycleListener.onReceiveLog(Info.SKYLINKCONIFG_FILE_NEEDED, errorMsg);
					}
					Utils.lockReleased(disconnectLock, logTagMethod);
				}
			});
		}
	}

	public void sendData(final String peerId, byte[] data) throws SkylinkException {
		final String logTagMethod = Utils.getMethodTag();
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return;
		}

		if (peerManager == null || peerManager.isLocalPeer(peerId)) {
			String errorMsg = "Either SPS (" + peerManager + ") is unavailable," +
					" or the Peer provided: " + peerId + " is invalid!";
			SkylinkLogger.logError(logTag, errorMsg);
			return;
		}

		// Unlike the file transfer path, a missing config counts as data transfer disabled rather
		// than being dereferenced.
		if (config == null || !config.hasDataTransfer()) {
			final String warning = "Cannot do data transfer as it was not enabled" +
					" in the configuration.\n" + "Use" +
					" setHasDataTransfer( true ) on SkylinkConfig before" +
					" creating SkylinkConnection.";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.lockWaiting(disconnectLock, logTagMethod);
					synchronized (disconnectLock) {
						Utils.lockAcquired(disconnectLock, logTagMethod);
						if (isDisconnectingOrDisconnected()) {
							return;
						}
							lifeCycleListener.onReceiveLog(Info.SKYLINKCONIFG_DATA_NEEDED,
									warning);
					}
					Utils.lockReleased(disconnectLock, logTagMethod);
				}
			});
			return;
		}

		// With a media relay the call stops here with an unchecked exception, before any peer is
		// checked.
		if (usingMediaRelay) {
			throw new UnsupportedOperationException("In this SDK version, we " +
					"are unable to send binary data when using Skylink Media" +
					" Relay.");
		}


		// For null peerId each peer is checked and sent in turn, so a failing peer throws after
		// earlier peers already got the data.
		if (peerId == null) {
			if (usingMediaRelay) {
				dataChannelManager.sendData(null, data);
			} else {
				for (Peer peer : peerManager.getPeers()) {
					String peerIdLocal = peer.peerId;
					HandshakeMessage peerInfo = peer.peerConfig;
					if (peerInfo == null) {
						throw new SkylinkException("Unable to send data" +
								" to Peer " + peerIdLocal + " as the" +
								" Peer is no longer in room or has" +
								" missing PeerInfo.");
					} else if (!peerInfo.isEnableDataChannel()) {
						throw new SkylinkException("Unable to send data" +
								" to Peer " + peerIdLocal + " as the" +
								" Peer has not enabled data" +
								" channel.");
					}
					dataChannelManager.sendData(peerIdLocal, data);
				}
			}
		} else {
			HandshakeMessage peerInfo = peerManager.getPeer(peerId).peerConfig;
			if (peerInfo == null) {
				throw new SkylinkException("Unable to send data" +
						" to Peer " + peerId + " as the" +
						" Peer is no longer in room or has" +
						" missing PeerInfo.");
			} else if (!peerInfo.isEnableDataChannel()) {
				throw new SkylinkException("Unable to send data to " +
						"Peer " + peerId + " as the" +
						" Peer has not enabled data" +
						" channel.");
			}
			dataChannelManager.sendData(peerId, data);
		}
	}

	/**
	 * To do file transfer response.
	 *
	 * @param peerId   Peer to do the response on.
	 * @param filePath File path to save the file to.
	 * @param isAccept Whether to accept or reject request.
	 * @throws SkylinkException
	 */
	public void sendFileTransferPermissionResponse(String peerId, String filePath, boolean isAccept) throws SkylinkException {
		String logTagMethod = "[SC][sendFileTransferPermissionResponse]";
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return;
		}

		if (peerManager == null || peerManager.isLocalPeer(peerId)) {
			String errorMsg = "Either SPS (" + peerManager + ") is " +
					"unavailable, or the Peer provided: " +
					"" + peerId + " is invalid!";
			SkylinkLogger.logError(logTag, errorMsg);
			return;
		}

		// When file transfer is disabled the response is dropped with no log; otherwise
		// DataChannelManager accepts or rejects for that peer and path.
		if (config.hasFileTransfer()) {
			dataChannelManager.acceptFileTransfer(peerId, filePath, isAccept);
		}
	}

	public void switchCamera() {
		String logTagMethod = "[SC][switchCamera]";
		// Media calls like this pass the own peer id to Utils.shouldAbortnLog and do nothing when
		// it says to stop.
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return;
		}
		mediaService.switchCamera();
	}

	public boolean toggleCamera() {
		String logTagMethod = "[SC][toggleCamera]";
		// Returns false when stopped, else MediaManager's result.
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return false;
		}
		return mediaService.toggleCamera();
	}

	public boolean toggleCamera(boolean videoSourceStarted) {
		String logTagMethod = "[SC][toggleCamera]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return false;
		}
		return mediaService.toggleCamera(videoSourceStarted);
	}

	public String getCurrentCameraName() {
		String logTagMethod = "[SC][getCurrentCameraName]";
		// Returns null when stopped, else the camera name MediaManager currently holds.
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return null;
		}
		MediaManager mediaManager = mediaService;
		SkylinkLogger.logDebug(MediaManager.TAG, "Current camera is: " +
				mediaManager.cameraName + ".");
		return mediaManager.cameraName;
	}

	public SkylinkCaptureFormat[] getCaptureFormats(SkylinkConfig
			.VideoDevice videoDevice) {
		String logTagMethod = "[SC][getCaptureFormats]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return null;
		}
		// Returns null when stopped, else MediaManager's formats for the given device.
		return mediaService.getCaptureFormats(videoDevice);
	}

	public SkylinkCaptureFormat getCaptureFormat() {
		String logTagMethod = "[SC][getCaptureFormat]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return null;
		}
		return mediaService.captureFormat;
	}

	public SkylinkConfig.VideoDevice getCurrentVideoDevice() {
		String logTagMethod = "[SC][getCurrentVideoDevice]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return null;
		}
		return mediaService.videoDevice;
	}

	public void muteLocalAudio(boolean val){
		String logTagMethod = "[SC][muteLocalAudio]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return;
		}
		mediaService.muteLocalAudio(val);
	}

	public void muteLocalVideo(boolean val){
		String logTagMethod = "[SC][muteLocalVideo]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return;
		}
		mediaService.muteLocalVideo(val);
	}

	public void getInputVideoResolution() {
		// Returns nothing: the abort check and MediaManager.logInputResolution both run later as a
		// PC-thread task, so the result appears only in the log.
		runOnPcThread(new Runnable() {
			@Override
			public void run() {
				String logTagMethod = "[SC][getInputVideoResolution]";
				if (Utils.shouldAbortnLog(logTagMethod, getPeerId(),
						this.getClass())) {
					return;
				}
				if (mediaService == null) {
					return;
				}
				mediaService.logInputResolution();
			}
		});
	}

	public void getReceivedVideoResolution(final String peerId) {
		runOnPcThread(new Runnable() {
			@Override
			public void run() {
				String logTagMethod = "[SC][getRecvVideoResolution]";
				if (Utils.shouldAbortnLog(logTagMethod, getPeerId(),
						this.getClass())) {
					return;
				}

				if (peerManager == null || mediaService == null) {
					return;
				}

				// A null peerId logs the received resolution of each peer from getPeers.
				if (peerId == null) {
					for (Peer peer : peerManager.getPeers()) {
						String peerIdLoop = peer.peerId;
						mediaService.logReceivedVideoResolution(peerIdLoop);
					}
				} else {
					mediaService.logReceivedVideoResolution(peerId);
				}
			}
		});
	}

	public void getSentVideoResolution(final String peerId) {
		runOnPcThread(new Runnable() {
			@Override
			public void run() {
				String logTagMethod = "[SC][getSentVideoResolution]";
				if (Utils.shouldAbortnLog(logTagMethod, getPeerId(),
						this.getClass())) {
					return;
				}

				if (peerManager == null || mediaService == null) {
					return;
				}

				// A null peerId logs the sent resolution of each peer from getPeers.
				if (peerId == null) {
					for (Peer peer : peerManager.getPeers()) {
						String peerIdLoop = peer.peerId;
						mediaService.logSentVideoResolution(peerIdLoop);
					}
				} else {
					mediaService.logSentVideoResolution(peerId);
				}
			}
		});
	}

	public void setInputVideoResolution(final int width, final int height, final int fps) {
		String logTagMethod = "[SC][setInputVideoResolution]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return;
		}
		// The abort and null checks run on the caller's thread; the change itself runs later on
		// the PC thread.
		if (mediaService == null) {
			return;
		}
		runOnPcThread(new Runnable() {
			@Override
			public void run() {
				MediaManager mediaManager = mediaService;
				String logTagPc = "[SMS][setLocalVidRes]<" + getThreadName() + "> ";
				checkOnPcThread(logTagPc);
				// Without a capturer nothing changes, including the shared video config.
				if (mediaManager.videoCapturer == null) {
					SkylinkLogger.logDebug(MediaManager.TAG, logTagPc +
							"Not getting res as localVideoCapturer is null.");
					return;
				}
				// The shared video config is updated before the capturer, so later readers of
				// MediaManager.getVideoConfig see the new values, and isChangingResolution is
				// raised before the change starts.
				MediaManager.getVideoConfig().setVideoWidth(width);
				MediaManager.getVideoConfig().setVideoHeight(height);
				MediaManager.getVideoConfig().setVideoFps(fps);
				mediaManager.isChangingResolution = true;
				SkylinkLogger.logDebug(MediaManager.TAG, logTagPc +
						"Changing res with libWebRTC methods... isCamResChanging: " +
						mediaManager.isChangingResolution + ".");
				// Both the capturer and the source get the same values: 640, 480 and 30 give width
				// 640, height 480 and 30 fps to each call.
				mediaManager.videoCapturer.changeCaptureFormat(width, height, fps);
				mediaManager.videoSource.adaptOutputFormat(width, height, fps);
				SkylinkLogger.logDebug(MediaManager.TAG, logTagPc + "Changed res.");
			}
		});

	}

	public SurfaceViewRenderer getVideoView(final String videoFeedId) {

		final String logTagMethod = "[SC][getVideoView]";
		// null or the self id resolves to the self id, any other id stays as given, and "" comes
		// back when there is no peerManager.
		String resolvedPeerId = resolvePeerId(videoFeedId);

		if (Utils.shouldAbortnLog(logTagMethod, resolvedPeerId,
				this.getClass())) {
			return null;
		}

		MediaManager mediaManager = mediaService;
		// The self peer gets the local view; any other id is a map lookup, so an unknown peer
		// yields null.
		if (MediaManager.skylinkConnection.peerManager.isSelfPeer(resolvedPeerId)) {
			return mediaManager.localVideoView;
		}
		return mediaManager.remoteVideoViews.get(resolvedPeerId);
	}

	public void sendServerMessage(String peerId, Object data) {
		if (Utils.shouldAbortnLog("[SC][sendServerMessage]", null, getClass())) {
			return;
		}

		if (peerManager == null || peerManager.isLocalPeer(peerId)) {
			String errorMsg = "Either SPS (" + peerManager + ") is " +
					"unavailable, or the Peer provided: " +
					"" + peerId + " is invalid!";
			SkylinkLogger.logError(logTag, errorMsg);
			return;
		}

		if (connectionService == null) {
			return;
		}

		SkylinkConnectionService service = connectionService;
		// Nothing is sent, and nothing is logged, when there is no signaling client.
		if (service.signalingClient != null) {
			// The message carries cid, the data, the client's sid as mid and the room id; a null
			// peerId makes it public, otherwise it is private with target set to that id.
			JSONObject dict = new JSONObject();
			try {
				dict.put("cid", service.getCid());
				dict.put("data", data);
				dict.put("mid", service.getSid());
				dict.put("rid", service.getRoomId());
				if (peerId != null) {
					dict.put("type", "private");
					dict.put("target", peerId);
				} else {
					dict.put("type", "public");
				}
				service.sendMessage(dict);
			} catch (JSONException e) {
				String errorMsg = "[ERROR] Unable to send Server message! Message:\n" + data.toString();
				String debugMsg = errorMsg + "\nException: " + e.getMessage();
				SkylinkLogger.logError(SkylinkConnectionService.TAG, errorMsg);
				SkylinkLogger.logDebug(SkylinkConnectionService.TAG, debugMsg);
			}
		}
	}

	public void sendP2PMessage(String peerId, Object message) throws SkylinkException {
		final String logTagMethod = Utils.getMethodTag();
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return;
		}

		if (peerManager == null || peerManager.isLocalPeer(peerId)) {
			String errorMsg = "Either SPS (" + peerManager + ") is " +
					"unavailable, or the Peer provided: " +
					"" + peerId + " is invalid!";
			SkylinkLogger.logError(logTag, errorMsg);
			return;
		}

		if (connectionService == null) {
			return;
		}

		if (config.hasPeerMessaging()) {
			// A null peerId broadcasts: one relay call with a null peer id, or a per-peer loop
			// that throws on the first peer failing a check after earlier peers were sent the
			// message.
			if (peerId == null) {
				if (usingMediaRelay) {
					dataChannelManager.sendPeerMessage(false, message, null);
				} else {
					for (Peer peer : peerManager.getPeers()) {
						String peerIdLocal = peer.peerId;
						HandshakeMessage peerInfo = peer.peerConfig;
						if (peerInfo == null) {
							throw new SkylinkException("Unable to send the" +
									" message to Peer " + peerIdLocal + " as" +
									" the Peer is no longer in room or has" +
									" missing PeerInfo.");
						} else if (!peerInfo.isEnableDataChannel()) {
							throw new SkylinkException("Unable to send the" +
									" message via data channel to Peer " +
									peerIdLocal + " as the Peer has not" +
									" enabled data channel.");
						}
						dataChannelManager.sendPeerMessage(false, message, peerIdLocal);
					}
				}
			} else {
				HandshakeMessage peerInfo = peerManager.getPeer(peerId).peerConfig;
				if (peerInfo == null) {
					throw new SkylinkException("Unable to send the" +
							" message to Peer " + peerId + " as" +
							" the Peer is no longer in room or has" +
							" missing PeerInfo.");
				} else if (!peerInfo.isEnableDataChannel()) {
					throw new SkylinkException("Unable to send the" +
							" message via data channel to Peer " +
							peerId + " as the Peer has not" +
							" enabled data channel.");
				}
				// The single-target send passes true as the first argument, while both broadcast
				// paths pass false.
				dataChannelManager.sendPeerMessage(true, message, peerId);
			}
		} else {
			final String errorMsg = "Cannot send P2P message as it was not" +
					" enabled in the configuration.\nUse" +
					" setHasPeerMessaging( true ) on SkylinkConfig before" +
					" creating SkylinkConnection.";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.lockWaiting(disconnectLock, logTagMethod);
					synchronized (disconnectLock) {
						Utils.lockAcquired(disconnectLock, logTagMethod);
						if (isDisconnectingOrDisconnected()) {
							return;
						}
							lifeCycleListener.onReceiveLog(Info.SKYLINKCONIFG_PEER_MSG_NEEDED,
									errorMsg);
					}
					Utils.lockReleased(disconnectLock, logTagMethod);
				}
			});

		}
	}

	public void sendLocalUserData(Object userData) {
		String logTagMethod = "[SC][sendLocalUserData]";
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return;
		}

		// The data is stored through peerManager.setUserData with a null peer id before any
		// signal, so it is kept even when there is no signaling client and nothing is sent.
		peerManager.setUserData(null, userData);
		SkylinkConnectionService service = connectionService;
		if (service.signalingClient != null) {
			JSONObject dict = new JSONObject();
			try {
				// The updateUserEvent message carries the client's sid as mid, the room id and the
				// new user data.
				dict.put("type", "updateUserEvent");
				dict.put("mid", service.getSid());
				dict.put("rid", service.getRoomId());
				dict.put("userData", userData);
				service.sendMessage(dict);
			} catch (JSONException e) {
				String errorMsg = "[ERROR] Unable to send user data!";
				String debugMsg = errorMsg + "Details: Could not form updateUserEvent JSON. Exception:\n" +
						e.getMessage();
				SkylinkLogger.logError(SkylinkConnectionService.TAG, errorMsg);
				SkylinkLogger.logDebug(SkylinkConnectionService.TAG, debugMsg);
			}
		}
	}

	public boolean processPermissionsResult(int requestCode, String[] permissions,
	                               int[] grantResults) {
		String logTagMethod = "[SC][processPermissionsResult]";
		if (Utils.shouldAbortnLog(logTagMethod, getPeerId(), getClass())) {
			return false;
		}
		PermissionManager permissionManager = permissionService;
		String logMsg = "[SPS][procPermRes] requestCode: " + requestCode;
		// The request is removed by its code, so a repeated result for the same code finds nothing
		// and returns false.
		PermissionManager.PermissionRequest permissionRequest =
				permissionManager.pendingRequests.remove(Integer.valueOf(requestCode));
		// false tells the caller the code was not issued by this SDK and must be handled by the
		// application.
		if (permissionRequest == null) {
			logMsg += " was not found. Android Permission " + String.join(", ", permissions) +
					" was NOT requested by Skylink SDK. Returning false so that user can process it.";
			SkylinkLogger.logDebug(PermissionManager.logTag, logMsg);
			return false;
		}
		int infoCode = permissionRequest.getInfoCode();
		logMsg += " was found. Android Permission " + String.join(", ", permissions) + " was ";
		// 0 is PackageManager.PERMISSION_GRANTED. Only the first permission's result decides
		// between the granted and denied callbacks. A cancelled request gives empty results and is
		// denied.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// The request's own runnable runs before the listener callback, and the denied branch
			// keeps the same order.
			permissionRequest.getRunGranted().run();
			permissionManager.getListener().onPermissionGranted(permissions, requestCode, infoCode);
			logMsg += "GRANTED";
		} else {
			permissionRequest.getRunDenied().run();
			permissionManager.getListener().onPermissionDenied(permissions, requestCode, infoCode);
			logMsg += "DENIED";
		}
		logMsg += " for InfoCode: " + infoCode + " (" + Info.getInfoString(infoCode) + ").";
		SkylinkLogger.logDebug(PermissionManager.logTag, logMsg);
		return true;
	}

	public String getPeerId() {
		// null until getInstance has created the peer manager.
		if (peerManager != null) {
			return peerManager.getSelfPeerId();
		} else {
			return null;
		}
	}


	public String[] getPeerIdList() {
		String logTagMethod = "[SC][getPeerIdList]";
		if (Utils.shouldAbortnLog(logTagMethod, null, getClass())) {
			return null;
		}

		// null when stopped by the abort check or when there is no peer manager.
		if (peerManager == null) {
			return null;
		} else {
			return peerManager.getPeerIds();
		}
	}

	public Object getUserData(String peerId) {
		final String logTagMethod = "[SC][getUserData]";
		// A null peerId means the self peer, as resolvePeerId maps it.
		String peerIdResolved = resolvePeerId(peerId);
		if (Utils.shouldAbortnLog(logTagMethod, peerIdResolved, getClass())) {
			return null;
		}

		return peerManager.getUserData(peerIdResolved);
	}

	public UserInfo getUserInfo(String peerId) {
		if (Utils.shouldAbortnLog("[SC][getUserInfo]", resolvePeerId(peerId), getClass()))
			return null;

		// The id is resolved again here, giving the same result as in the abort check above.
		return peerManager.getUserInfo(resolvePeerId(peerId));
	}

	public void lockRoom() {
		if (Utils.shouldAbortnLog("[SC][lockRoom]", null, getClass()))
			return;

		// The signal is sent only when the local flag differs from the requested state, so a
		// second lockRoom in a row sends nothing.
		if (!isRoomLocked()) {
			MuteSignaler.setRoomLocked(connectionService, true);
			roomLocked = true;
		}
	}

	public void unlockRoom() {
		if (Utils.shouldAbortnLog("[SC][unlockRoom]", null, getClass()))
			return;

		// Mirrors lockRoom: unlocking is signalled only while the local flag says locked.
		if (isRoomLocked()) {
			MuteSignaler.setRoomLocked(connectionService, false);
			roomLocked = false;
		}
	}

	public boolean isRoomLocked() {
		if (Utils.shouldAbortnLog("[SC][isRoomLocked]", null, getClass()))
			return false;

		return roomLocked;
	}

	public boolean isRecording() {
		if (recordingService == null) {
			return false;
		}

		// Started, recording and trying-to-stop count as recording; not recording and
		// trying-to-start do not; any other state counts as recording.
		switch (recordingService.recordingState) {
			case RECORDING_STARTED:
			case IS_RECORDING:
			case TRY_STOP_RECORDING:
				return true;
			case NOT_RECORDING:
			case TRY_START_RECORDING:
				return false;
			default:
				return true;
		}
	}

	public boolean startRecording() {
		if (Utils.shouldAbortnLog("[SC][startRecording]", null, getClass())) {
			return false;
		}

		// false when stopped by the abort check or when there is no recording manager; otherwise
		// RecordingManager's result.
		if (recordingService == null) {
			return false;
		}

		return recordingService.startRecording();
	}

	public boolean stopRecording() {
		if (Utils.shouldAbortnLog("[SC][stopRecording]", null, getClass())) {
			return false;
		}

		if (recordingService == null) {
			return false;
		}

		return recordingService.stopRecording();
	}

	public String getRoomId() {
		if (Utils.shouldAbortnLog("[SC][getRoomId]", null, getClass())) {
			return null;
		}

		if (connectionService == null) {
			return null;
		}

		return connectionService.getRoomId();
	}

	public boolean getTransferSpeeds(final String peerId, final int directionBitMask,
	                              final int infoCode) {
		if (Utils.shouldAbortnLog("[SC][getTransferSpeeds]", null, getClass())) {
			return false;
		}
		// Returns false when stopped, else SkylinkStatsService's result for the given peer,
		// direction bit mask and info code.
		return statsService.getTransferSpeeds(peerId, directionBitMask, infoCode);
	}

	public boolean getWebrtcStats(final String peerId, final int directionBitMask,
	                              final int infoCode) {
		if (Utils.shouldAbortnLog("[SC][getWebrtcStats]", null, getClass())) {
			return false;
		}
		return statsService.getWebrtcStats(peerId, directionBitMask, infoCode);
	}

	public DataTransferListener getDataTransferListener() {
		// The field is returned as is, so it is null until init or a setListener task first
		// assigns it.
		DataTransferListener adapter = dataTransferListener;
		String logTagMethod = "[SC][getDtLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setDataTransferListener(DataTransferListener dataTransferListener) {
		// Setting null installs DataTransferAdapter; before init, or while disconnecting, the
		// assignment is queued and applied at the end of init.
		setListener(dataTransferListener, DataTransferListener.class, false);
	}

	public FileTransferListener getFileTransferListener() {
		FileTransferListener adapter = fileTransferListener;
		String logTagMethod = "[SC][getFtLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setFileTransferListener(FileTransferListener fileTransferListener) {
		// Same rules as the other setters: null installs FileTransferAdapter, and early calls are
		// queued by class.
		setListener(fileTransferListener, FileTransferListener.class, false);
	}

	public LifeCycleListener getLifeCycleListener() {
		LifeCycleListener adapter = lifeCycleListener;
		String logTagMethod = "[SC][getLcLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setLifeCycleListener(LifeCycleListener lifeCycleListener) {
		// The configuration warnings in the send methods call this listener, so it should be set
		// before those methods are used.
		setListener(lifeCycleListener, LifeCycleListener.class, false);
	}

	public MediaListener getMediaListener() {
		MediaListener adapter = mediaListener;
		String logTagMethod = "[SC][getMdLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setMediaListener(MediaListener mediaListener) {
		// Null installs MediaAdapter; an earlier queued MediaListener is replaced by this one.
		setListener(mediaListener, MediaListener.class, false);
	}

	public MessagesListener getMessagesListener() {
		MessagesListener adapter = messagesListener;
		String logTagMethod = "[SC][getMsgLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setMessagesListener(MessagesListener messagesListener) {
		setListener(messagesListener, MessagesListener.class, false);
	}

	public OsListener getOsListener() {
		OsListener adapter = osListener;
		String logTagMethod = "[SC][getOsLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setOsListener(OsListener osListener) {
		setListener(osListener, OsListener.class, false);
	}

	public RecordingListener getRecordingListener() {
		RecordingListener adapter = recordingListener;
		String logTagMethod = "[SC][getRcdLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setRecordingListener(RecordingListener recordingListener) {
		setListener(recordingListener, RecordingListener.class, false);
	}

	public RemotePeerListener getRemotePeerListener() {
		RemotePeerListener adapter = remotePeerListener;
		String logTagMethod = "[SC][getRmpLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setRemotePeerListener(RemotePeerListener remotePeerListener) {
		setListener(remotePeerListener, RemotePeerListener.class, false);
	}

	public StatsListener getStatsListener() {
		StatsListener adapter = statsListener;
		String logTagMethod = "[SC][getStsLtn]<" + getThreadName() + "> \"" + adapter + "\".";
		SkylinkLogger.logDebug(logTag, logTagMethod);
		return adapter;
	}

	public void setStatsListener(StatsListener statsListener) {
		setListener(statsListener, StatsListener.class, false);
	}

	static Handler getUiHandler() {
		return uiHandler;
	}

	private boolean doDisconnect() {
		// Stays false when connectionService is missing, so no state change is attempted.
		boolean disconnectStarted = false;

		// Acquire all disconnect related locks before starting disconnection.
		Utils.lockWaiting(disconnectMsgLock);
		// Locks are always taken in this fixed order: Msg, MediaLocal, Media, SdpDrain, SdpSend,
		// Sdp, SdpCreate, SdpSet, then Disconnect. Any other code that holds more than one of
		// these must nest them in the same order, or it can deadlock against a disconnect.
		synchronized (disconnectMsgLock) {
			Utils.lockAcquired(disconnectMsgLock);
			Utils.lockWaiting(disconnectMediaLocalLock);
			synchronized (disconnectMediaLocalLock) {
				Utils.lockAcquired(disconnectMediaLocalLock);
				Utils.lockWaiting(disconnectMediaLock);
				synchronized (disconnectMediaLock) {
					Utils.lockAcquired(disconnectMediaLock);
					Utils.lockWaiting(disconnectSdpDrainLock);
					synchronized (disconnectSdpDrainLock) {
						Utils.lockAcquired(disconnectSdpDrainLock);
						Utils.lockWaiting(disconnectSdpSendLock);
						synchronized (disconnectSdpSendLock) {
							Utils.lockAcquired(disconnectSdpSendLock);
							Utils.lockWaiting(disconnectSdpLock);
							synchronized (disconnectSdpLock) {
								Utils.lockAcquired(disconnectSdpLock);
								Utils.lockWaiting(disconnectSdpCreateLock);
								synchronized (disconnectSdpCreateLock) {
									Utils.lockAcquired(disconnectSdpCreateLock);
									Utils.lockWaiting(disconnectSdpSetLock);
									synchronized (disconnectSdpSetLock) {
										Utils.lockAcquired(disconnectSdpSetLock);
										Utils.lockWaiting(disconnectLock);

										synchronized (disconnectLock) {
											Utils.lockAcquired(disconnectLock);

											SkylinkLogger.logDebug(logTag, "[SC][disconnectFromRoom] Starting method after passing locks and checks.");

											// startDisconnect runs while all nine locks are held,
											// so any thread inside a block guarded by one of them
											// finishes first.
											if (connectionService != null) {
												disconnectStarted = connectionService.startDisconnect();
											}
										}
										Utils.lockReleased(disconnectLock);
									}
									Utils.lockReleased(disconnectSdpSetLock);
								}
								Utils.lockReleased(disconnectSdpCreateLock);
							}
							Utils.lockReleased(disconnectSdpLock);
						}
						Utils.lockReleased(disconnectSdpSendLock);
					}
					Utils.lockReleased(disconnectSdpDrainLock);
				}
				Utils.lockReleased(disconnectMediaLock);
			}
			Utils.lockReleased(disconnectMediaLocalLock);
		}
		Utils.lockReleased(disconnectMsgLock);

		String logMsg = "[SkylinkConnection.disconnectFromRoom] ";
		if (disconnectStarted) {
			logMsg += "Proceeding with disconnection.";
		} else {
			logMsg += "Unable to disconnect. Returning from method now.";
		}
		SkylinkLogger.logDebug(logTag, logMsg);
		return disconnectStarted;

	}

	/**
	 * @return Config for the loopback Peer if that Peer is asked for,
	 * else the config provided by user.
	 */
	final SkylinkConfig getConfigForPeer(String peerId) {
		// "LoopbackPeer" is the same string given to the loopback Peer in init; every other id,
		// null included, gets the user config.
		if ("LoopbackPeer".equals(peerId)) {
			return loopbackConfig;
		} else {
			return this.config;
		}
	}

	/**
	 * These getters expose the disconnect locks to other classes; holders of more than one must
	 * follow the order kept in doDisconnect.
	 */
	static NamedLock getDisconnectLock() {
		return disconnectLock;
	}

	static NamedLock getDisconnectMediaLocalLock() {
		return disconnectMediaLocalLock;
	}

	static NamedLock getDisconnectMediaLock() {
		return disconnectMediaLock;
	}

	static NamedLock getDisconnectMsgLock() {
		return disconnectMsgLock;
	}

	static NamedLock getDisconnectSdpLock() {
		return disconnectSdpLock;
	}

	static NamedLock getDisconnectSdpCreateLock() {
		return disconnectSdpCreateLock;
	}

	static NamedLock getDisconnectSdpSetLock() {
		return disconnectSdpSetLock;
	}

	static NamedLock getDisconnectSdpDrainLock() {
		return disconnectSdpDrainLock;
	}

	static NamedLock getDisconnectSdpSendLock() {
		return disconnectSdpSendLock;
	}

	final boolean isDisconnectingOrDisconnected() {
		// Each check reads the shared state separately, so the state may change between the two
		// reads.
		if (this.isDisconnecting() || this.isDisconnected()) {
			return true;
		}
		return false;
	}

	final boolean isDisconnecting() {
		if (getSkylinkState() == SkylinkState.DISCONNECTING) {
			return true;
		}
		return false;
	}

	final boolean isDisconnected() {
		if (getSkylinkState() == SkylinkState.DISCONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * Notify that there is an error, but can continue.
	 *
	 * @param errorCode    Error Code.
	 * @param errorMessage Error Message.
	 * @param errorLogTag  Related error tag.
	 */
	final void notifyWarning(final int errorCode, final String errorMessage,
	                         final String errorLogTag) {
		// The warning is posted to the main thread; with no lifecycle listener set, nothing is
		// reported or logged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LifeCycleListener adapter = getLifeCycleListener();
				if (adapter == null) {
					return;
				}
				// The listener is called first, then the message is logged at both debug and error
				// level.
				adapter.onWarning(errorCode, errorMessage);
					SkylinkLogger.logDebug(errorLogTag, errorMessage);
					SkylinkLogger.logError(errorLogTag, errorMessage);
			}
		});
	}

	static boolean hasInstance() {
		boolean hasInstance;
		Utils.lockWaitingU(skylinkInitLock);
		// instance is read under skylinkInitLock, the same lock that guards initialization state.
		synchronized (skylinkInitLock) {
			Utils.lockAcquiredU(skylinkInitLock);
			if (instance == null) {
				hasInstance = false;
			} else {
				hasInstance = true;
			}
		}
		Utils.lockReleasedU(skylinkInitLock);
		return hasInstance;
	}

	private String resolvePeerId(String peerId) {
		String peerIdResolved = "";
		if (peerManager != null) {
			// Worked cases: peerManager missing gives ""; null gives the self id; another peer's
			// id is returned unchanged.
			if (peerId == null || peerManager.isSelfPeer(peerId)) {
				peerIdResolved = peerManager.getSelfPeerId();
			} else {
				peerIdResolved = peerId;
			}
		}
		return peerIdResolved;
	}

	static void removeAllListeners() {
		String logTagMethod = "[SC][removeLis] ";
		String logMsg = logTagMethod + "Removing all existing Listeners...";
		SkylinkLogger.logDebug(logTag, logMsg);
		// runAsap is true, so each field gets its adapter at once whatever the init or connection
		// state.
		setListener(null, DataTransferListener.class, true);
		setListener(null, FileTransferListener.class, true);
		setListener(null, LifeCycleListener.class, true);
		setListener(null, MediaListener.class, true);
		setListener(null, MessagesListener.class, true);
		setListener(null, OsListener.class, true);
		setListener(null, RecordingListener.class, true);
		setListener(null, RemotePeerListener.class, true);
		setListener(null, StatsListener.class, true);
		logMsg = logTagMethod + "All Listeners are now replaced with Adaptors.";
		SkylinkLogger.logDebug(logTag, logMsg);
	}

	private static ConcurrentHashMap<Class, Runnable> getPendingListeners(String logTagApi) {
		// Created lazily on first use; getInstance, init and setListener all fetch it through
		// here.
		if (pendingListeners == null) {
			SkylinkLogger.logUser(logTag, logTagApi + "runListeners: Getting new one.");
			pendingListeners = new ConcurrentHashMap<Class, Runnable>();
		} else {
			SkylinkLogger.logUser(logTag, logTagApi + "runListeners: Getting existing one.");
		}
		return pendingListeners;
	}

	private static void setListener(final Object listener, final Class
			listenerClass, final boolean runAsap) {
		// Every branch writes into instance, so one is created first if needed.
		if (instance == null) {
			getInstance();
		}

		final Object adaptorOrListener;
		final Runnable toRun;
		String substring;
		// The class picks which field to set and which adapter to use when listener is null; an
		// unknown class is only logged and nothing is set.
		if (listenerClass.equals(DataTransferListener.class)) {
			if (listener == null) {
				adaptorOrListener = new DataTransferAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Dt";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.dataTransferListener = (DataTransferListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(FileTransferListener.class)) {
			if (listener == null) {
				adaptorOrListener = new FileTransferAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Ft";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.fileTransferListener = (FileTransferListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(LifeCycleListener.class)) {
			if (listener == null) {
				adaptorOrListener = new LifeCycleAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Lc";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.lifeCycleListener = (LifeCycleListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(MediaListener.class)) {
			if (listener == null) {
				adaptorOrListener = new MediaAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Md";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.mediaListener = (MediaListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(MessagesListener.class)) {
			if (listener == null) {
				adaptorOrListener = new MessagesAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Msg";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.messagesListener = (MessagesListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(OsListener.class)) {
			if (listener == null) {
				adaptorOrListener = new OsAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Os";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.osListener = (OsListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(RecordingListener.class)) {
			if (listener == null) {
				adaptorOrListener = new RecordingAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Rcd";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.recordingListener = (RecordingListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(RemotePeerListener.class)) {
			if (listener == null) {
				adaptorOrListener = new RemotePeerAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Rmp";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.remotePeerListener = (RemotePeerListener) adaptorOrListener;
				}
			};
		} else if (listenerClass.equals(StatsListener.class)) {
			if (listener == null) {
				adaptorOrListener = new StatsAdapter();
			} else {
				adaptorOrListener = listener;
			}
			substring = "Sts";
			toRun = new Runnable() {
				@Override
				public void run() {
					instance.statsListener = (StatsListener) adaptorOrListener;
				}
			};
		} else {
			String logMsg = "[SC][setScLtn]<" + getThreadName() + "> Cannot" +
					" recognise Listener Class! Not setting Listener \"null\".";
			SkylinkLogger.logDebug(logTag, logMsg);
			return;
		}

		// The substring forms the log tag, so a MediaListener gives "[SC][setMdLtn]<".
		final String logTagMethod = "[SC][set" + substring + "Ltn]<";
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String logMsg = logTagMethod + getThreadName() + "> ";
				logMsg += "Set SC (" + instance + ") with ";
				if (listener == null) {
					logMsg += "Adapter \"" + adaptorOrListener + "\".";
					SkylinkLogger.logDebug(logTag, logMsg);
				} else {
					logMsg += "Listener \"" + adaptorOrListener + "\".";
					SkylinkLogger.logDebug(logTag, logMsg);
				}
				toRun.run();
			}
		};
		Utils.lockWaiting(skylinkInitLock);
		synchronized (skylinkInitLock) {
			Utils.lockAcquired(skylinkInitLock);
			String logTagApi = logTagMethod + getThreadName() + "> ";
			String logMsg = logTagApi;

			// Three outcomes: run now if runAsap, run now if initialized and not disconnecting,
			// otherwise queue for init.
			if (runAsap) {
				logMsg += "setListener is meant to run asap, can run now.";
				SkylinkLogger.logDebug(logTag, logMsg);
				runnable.run();
			} else if (initialized && !instance.isDisconnecting()) {
				logMsg += "SC already initialized and is not disconnecting, can run now.";
				SkylinkLogger.logDebug(logTag, logMsg);
				runnable.run();
			} else {
				logMsg += "SC not initialized or isDisconnecting, or both, run later on <PC>.";
				SkylinkLogger.logDebug(logTag, logMsg);
				// The queued task calls setListener again with the same arguments rather than
				// toRun, so the initialized and disconnecting checks are repeated when init runs
				// it.
				Runnable runnableLocal = new Runnable() {
					@Override
					public void run() {
						setListener(listener, listenerClass, runAsap);
					}
				};
				// put replaces any task already queued for this class.
				getPendingListeners(logTagApi).put(listenerClass, runnableLocal);
			}
		}
		Utils.lockReleased(skylinkInitLock);
	}

	static String getThreadName() {
		String name;
		Thread currentThread = Thread.currentThread();
		// Threads are compared by identity with those recorded earlier; for example, on the main
		// thread this gives "UI", and on an unrecorded thread its own name.
		if (currentThread == uiThread) {
			name = uiThreadName;
		} else if (currentThread == pcThread) {
			name = pcThreadName;
		} else if (currentThread == scThread) {
			name = scThreadName;
		} else {
			name = currentThread.getName();
		}
		return name;
	}

	static boolean checkOnPcThread(String logTagMethod) {
		return checkThread(logTagMethod, pcThreadName);
	}

	static boolean checkOnUiThread(String logTagMethod) {
		return checkThread(logTagMethod, uiThreadName);
	}

	private static boolean checkThread(String logTagMethod, String expectedThreadName) {
		String threadName = getThreadName();
		String logErrorMsg = logTagMethod + "Should run on " +
				expectedThreadName + " thread ";
		// A match returns true; a mismatch logs and then throws when advanced logging is on, else
		// returns false.
		if (threadName.equals(expectedThreadName)) {
			logErrorMsg += "and it is.";
			SkylinkLogger.logDebug(logTag, logErrorMsg);
			return true;
		} else {
			logErrorMsg += "BUT is running on " + threadName + " thread instead!!!";
			SkylinkLogger.logDebug(logTag, logErrorMsg);
			SkylinkLogger.logError(logTag, logErrorMsg);
			if (SkylinkLogger.isAdvancedLogEnabled()) {
				throw new RuntimeException(logErrorMsg);
			} else {
				return false;
			}
		}
	}

	/**
	 * Runs the given Runnable on the <PC> thread.
	 *
	 * @param runnable Runnable to run on <PC>.
	 */
	static void runOnPcThread(Runnable runnable) {
		String logMsg = "[SC][runOnPcThread]<" + getThreadName() + ">";
		SkylinkLogger.logDebug(logTag, logMsg);
		// Tasks queue behind any PC work already submitted and run in order on the single PC
		// thread.
		pcExecutor.execute(runnable);
	}

	static ScheduledFuture runOnPcThreadDelayed(Runnable runnable, long delay) {
		String logMsg = "[SC][runOnPcThread]<" + getThreadName() + ">";
		SkylinkLogger.logDebug(logTag, logMsg);
		// delay is in milliseconds; the returned future lets the caller cancel the task.
		return pcExecutor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * FOR INTERNAL SDK USE ONLY.
	 *
	 * @param runnable Runnable to run on <UI> thread.
	 */
	static void runOnUiThread(Runnable runnable) {

		String caller;
		try {
			// Index 3 of the current stack trace is taken as the caller's method name for the log
			// only; on a shorter stack the exception message is logged instead.
			caller = Thread.currentThread().getStackTrace()[3].getMethodName();
		} catch (ArrayIndexOutOfBoundsException e) {
			caller = e.getMessage();
		}

		String logMsg = "[SC][runOnUiThread]<" + getThreadName() + ">[" + caller + "]";
		SkylinkLogger.logDebug(logTag, logMsg);
		// post always queues on the main Looper, so the task never runs inline, even when called
		// from the main thread.
		uiHandler.post(runnable);
	}

	static boolean isInitialized() {
		return initialized;
	}

	static void setInitialized(boolean initialized) {
		SkylinkConnection.initialized = initialized;
	}

	/**
	 * Passed as the duration argument to Utils.getSkylinkConnectionString by the username overload
	 * of connectToRoom.
	 */
	public static final int DEFAULT_DURATION = 24;//duration for the room

	enum SdkVersion {
		AND_0_11_0("0.11.0"),
		AND_0_10_0("0.10.0"),
		AND_0_9_8_1("0.9.8.1"),
		AND_0_9_8("0.9.8"),
		AND_0_9_7("0.9.7"),
		AND_0_9_6("0.9.6"),
		AND_0_9_5("0.9.5"),
		AND_0_9_4("0.9.4"),
		AND_0_9_3("0.9.3"),
		AND_0_9_2("0.9.2"),
		AND_0_9_1("0.9.1"),
		/**
		 * AND_LATEST copies AND_0_11_0's versionName, so getLatest gives "0.11.0" while staying a
		 * separate constant; a newer version means changing this argument.
		 */
		AND_LATEST(AND_0_11_0.versionName);

		String versionName;

		SdkVersion(String versionName) {
			this.versionName = versionName;
		}

		/**
		 * Key name paired with a version value; kept beside the enum that supplies the value.
		 */
		static String getVersionKey() {
			return "Skylink_SDK_version";
		}

		static SdkVersion getLatest() {
			return AND_LATEST;
		}
	}

	/**
	 * platform is fixed to AND_JAVA; init's log concatenates the constant itself, which prints
	 * "AND_JAVA" rather than platformName.
	 */
	enum SdkPlatform {
		AND_JAVA("Android_Java"),
		AND_KOTLIN("Android_Kotlin"),
		IOS_OBJC("iOS_ObjC"),
		IOS_SWIFT("iOS_Swift");

		String platformName;

		SdkPlatform(String platformName) {
			this.platformName = platformName;
		}

		static String getTypeKey() {
			return "Skylink_SDK_type";
		}
	}

	/**
	 * isDisconnecting and isDisconnected test the last two values; connectToRoom and setListener
	 * defer their work while the state is DISCONNECTING.
	 */
	public enum SkylinkState {
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTED
	}
}
