package sg.com.norreto.skylink.sdk.rtc;

import java.util.Date;

/**
 * Result of an NTP time fetch.
 */
interface NtpTimeListener {

    void onCurrentTimeFetched(Date currentTime);

    void onCurrentTimeFetchedFailed();
}
