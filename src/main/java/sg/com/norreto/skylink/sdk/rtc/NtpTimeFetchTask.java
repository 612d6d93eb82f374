/*
 * Fetches the current time over NTP on an AsyncTask background thread and reports it to the
 * listener on the UI thread. doInBackground queries a fixed pool server with a timeout of 10000
 * and returns 0 if the request fails. onPostExecute treats 0 as failure and otherwise passes the
 * value to new Date, which reads it as milliseconds since the epoch.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.os.AsyncTask;

import java.util.Date;

class NtpTimeFetchTask extends AsyncTask<Void, Integer, Long> {
    private NtpTimeListener listener;

    final private static String LOG_TAG = NtpTimeFetchTask.class.getCanonicalName();

    public NtpTimeFetchTask(NtpTimeListener listener) {
        this.listener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        String ntpServer = "0.amazon.pool.ntp.org";
        long time = 0;

        NtpTimeClient ntpClient = new NtpTimeClient();
        if(ntpClient.requestTime(ntpServer, 10000)) {
            time = ntpClient.getNtpTime();
            SkylinkLogger.logDebug(LOG_TAG, "Fetched time: " + time);
        }

        return time;
    }

    @Override
    protected void onPostExecute(Long time) {
        if(time != 0) {
            listener.onCurrentTimeFetched(new Date(time));
        } else {
            listener.onCurrentTimeFetchedFailed();
        }
    }
}
