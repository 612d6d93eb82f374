package sg.com.norreto.skylink.sdk.rtc;

/**
 * Something with a name that the lock logs can show.
 */
interface NamedTask {

    String getName();
}
