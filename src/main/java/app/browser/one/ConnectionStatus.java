package app.browser.one;

/**
 * The network state that MainActivity.refreshNetworkStatus found last; offline until it first runs.
 */
class ConnectionStatus {

    private static boolean online;

    static boolean isOnline() {
        return online;
    }

    static void setOnline(boolean online) {
        ConnectionStatus.online = online;
    }

}
