package sg.com.norreto.skylink.sdk.rtc;

import org.json.JSONException;
import org.json.JSONObject;

final class SignalingMessageQueue$1 implements Runnable
{
	final SignalingMessageQueue queue;

    SignalingMessageQueue$1(SignalingMessageQueue messageQueue)
    {
        super();
        queue = messageQueue;
    }

    @Override
    public final void run()
    {
        JSONObject message;
        // Builds one "group" envelope that carries every buffered entry in groupLists, tagged with
        // this member and room.
        JSONObject json = new JSONObject();
        try {
            json.put("type", "group");
            json.put("lists", queue.groupLists);
            json.put("mid", queue.memberId);
            json.put("rid", queue.roomId);
            message = json;
        }
        catch (JSONException e) {
            // Only the short line goes to the error log. Each unsent entry is listed in the debug
            // log, which prints only when advanced logging is on.
            String log = "[ERROR:32] Some Server message could not be sent!";
            String queue_state = "";
            int count = queue.groupLists.length();
            for(int i=0; i < count; ++i){
                try{
                    queue_state += queue.groupLists.get(i).toString();
                }
                catch(JSONException e3) {
                    queue_state += "Unable to print this message due to Exception: " +
                            e3.getMessage()+"\n";
                }
            }
            String exceptionMsg = e.getMessage();
            String debugLog = log + "\nMessages not sent:\n"+queue_state+
                    "\n" + "SIG_MSG_UNABLE_TO_CREATE_GROUP_JSON Exception:\n"+exceptionMsg;
            SkylinkLogger.logError(SignalingMessageQueue.className, log);
            SkylinkLogger.logDebug(SignalingMessageQueue.className, debugLog);
            message = null;
        }
        // A null message still clears groupLists there, so these entries are discarded.
        // lastSendTimeMs is left unchanged.
        queue.sendSignalingMessage(message, true);
    }
}
