package app.browser.one;

/*
 * One row of the browsing_history table, as the history dialog lists it. domainList is the
 * domain list type ("B", "A", "+" or "G").
 */
class HistoryItem {
    public final String id;
    public final String url;
    public final String domain;
    public final String domainList;
    public final boolean isGreen;

    HistoryItem(String id, String url, String domain, String domainList, boolean isGreen) {
        this.id = id;
        this.url = url;
        this.domain = domain;
        this.domainList = domainList;
        this.isGreen = isGreen;
    }
}
