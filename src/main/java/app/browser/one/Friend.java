package app.browser.one;

/**
 * A saved instance or group of the instance list, as reloadInstances reads it from the instance
 * table. Birth date and code are taken as the row gives them but not kept, since nothing reads
 * them from here.
 */
class Friend {

    final String instanceName;  // for a group, its members' instance names joined by commas
    final String alias;
    final boolean group;
    final boolean trusted;
    final int score;  // trust score
    final String problems;  // "Unverified" until the instance is verified, empty when none
    final String instanceHash;

    Friend(String instanceName, String birthDate, String alias, boolean group, boolean trusted, int score, String problems, String code, String instanceHash) {
        this.instanceName = instanceName;
        this.alias = alias;
        this.group = group;
        this.trusted = trusted;
        this.score = score;
        this.problems = problems;
        this.instanceHash = instanceHash;
    }

    boolean isGroup() {
        return group;
    }

    boolean isTrusted() {
        return trusted;
    }

    boolean hasProblems() {
        return !problems.equals("");
    }

    // a group counts as connected when any of its members is
    boolean isConnected() {
        return group ? WebAppInterface.arePeersConnected(instanceName, false) : WebAppInterface.isPeerConnected(instanceName);
    }
}
