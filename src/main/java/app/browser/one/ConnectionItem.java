package app.browser.one;

/**
 * One row of the connections log, as ConnectionUtility loads it.
 */
class ConnectionItem {

    final String id;
    final String date;  // epoch milliseconds as text
    final String partnerName;  // partner's alias, or the start of its instance name when it has none
    final String intendedFor;
    final String direction;
    final String objectType;
    final String object;
    final String networkStatus;
    final String partnerStatus;

    ConnectionItem(String id, String date, String partnerName, String intendedFor, String direction, String objectType, String object, String networkStatus, String partnerStatus) {
        this.id = id;
        this.date = date;
        this.partnerName = partnerName;
        this.intendedFor = intendedFor;
        this.direction = direction;
        this.objectType = objectType;
        this.object = object;
        this.networkStatus = networkStatus;
        this.partnerStatus = partnerStatus;
    }
}
