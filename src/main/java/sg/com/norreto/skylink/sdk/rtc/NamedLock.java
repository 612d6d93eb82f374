package sg.com.norreto.skylink.sdk.rtc;

/**
 * A lock object with a name, so that waiting for, acquiring and releasing it can be logged.
 */
final class NamedLock implements NamedTask {

    private final String name;

    NamedLock(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return "Lock(" + name + ")";
    }

    @Override
    public String toString() {
        return getName();
    }
}
