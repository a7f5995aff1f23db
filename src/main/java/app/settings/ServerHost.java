package app.settings;

/**
 * The one setting that points the server addresses written into the code at another host: the
 * system property {@code pos.host} (every run and test sets it to 127.0.0.1). Without it the
 * address that the code gives stands.
 */
public final class ServerHost {

    private ServerHost() {
    }

    public static String of(String address) {
        return System.getProperty("pos.host", address);
    }
}
