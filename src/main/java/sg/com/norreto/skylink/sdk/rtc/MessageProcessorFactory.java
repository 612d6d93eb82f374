/*
 * Maps an incoming server message type string to a new MessageProcessor instance, comparing it
 * case-insensitively against the MessageType values. getMessageProcessor checks the signalling
 * types first and, if none match, delegates to getProcessor for the user, group, room and media
 * event types. A type that matches neither list yields null, so callers must handle a missing
 * processor.
 */
package sg.com.norreto.skylink.sdk.rtc;

import sg.com.norreto.skylink.sdk.rtc.ServerMessageHandler.MessageType;

/**
 * Stateless class that serves MessageProcessors based on message type.
 */
final class MessageProcessorFactory {

    // *** FACTORY METHODS ***

    /**
     * MessageProcessor factory.
     */
    public final MessageProcessor getMessageProcessor(String messageType) {
        // Each branch creates a new processor object, so no processor is shared between messages.
        // WELCOME and RESTART both map to WelcomeRestartMessageProcessor, and OFFER and ANSWER
        // both map to SdpMessageProcessor.
        MessageProcessor processor = null;
        if (MessageType.IN_ROOM.value.equalsIgnoreCase(messageType)) {
            processor = new InRoomMessageProcessor();
        } else if (MessageType.APPROACH.value.equalsIgnoreCase(messageType)) {
            processor = new ApproachMessageProcessor();
        } else if (MessageType.ENTER.value.equalsIgnoreCase(messageType)) {
            processor = new EnterMessageProcessor();
        } else if (MessageType.WELCOME.value.equalsIgnoreCase(messageType)) {
            processor = new WelcomeRestartMessageProcessor();
        } else if (MessageType.RESTART.value.equalsIgnoreCase(messageType)) {
            processor = new WelcomeRestartMessageProcessor();
        } else if (MessageType.ANSWER.value.equalsIgnoreCase(messageType) ||
                    MessageType.OFFER.value.equalsIgnoreCase(messageType)) {
            processor = new SdpMessageProcessor();
        } else if (MessageType.BYE.value.equalsIgnoreCase(messageType)) {
            processor = new PeerDisconnectMessageProcessor();
        } else if (MessageType.CANDIDATE.value.equalsIgnoreCase(messageType)) {
            processor = new CandidateMessageProcessor();
        } else if (MessageType.REDIRECT.value.equalsIgnoreCase(messageType)) {
            processor = new RedirectMessageProcessor();
        }
        // Fall back to the event and room message types
        if (processor == null) {
            // This is only reached when no signalling branch matched. For example, a
            // MUTE_AUDIO_EVENT type falls through to here and gets an AudioMuteProcessor.
            processor = getProcessor(messageType);
        }
        return processor;
    }

    /**
     * Second lookup for event and room action types. It returns null when the string matches none
     * of them, including when the string is null, because equalsIgnoreCase returns false for a
     * null argument.
     */
    private MessageProcessor getProcessor(String actionType) {
        MessageProcessor processor = null;
        if (MessageType.UPDATE_USER_EVENT.value.equalsIgnoreCase(actionType)) {
            processor = new UserDataHandler();
        } else if (MessageType.GROUP.value.equalsIgnoreCase(actionType)) {
            processor = new GroupMessageProcessor();
        } else if (MessageType.PRIVATE.value.equalsIgnoreCase(actionType) ||
                    MessageType.PUBLIC.value.equalsIgnoreCase(actionType)) {
            processor = new RoomPrivacyMessageProcessor();
        } else if (MessageType.ROOM_LOCK_EVENT.value.equalsIgnoreCase(actionType)) {
            processor = new RoomLockEventProcessor();
        } else if (MessageType.MUTE_AUDIO_EVENT.value.equalsIgnoreCase(actionType)) {
            processor = new AudioMuteProcessor();
        } else if (MessageType.MUTE_VIDEO_EVENT.value.equalsIgnoreCase(actionType)) {
            processor = new VideoMuteProcessor();
        } else if (MessageType.RECORDING_EVENT.value.equalsIgnoreCase(actionType)) {
            processor = new RecordingEventHandler();
        }
        return processor;
    }
}
