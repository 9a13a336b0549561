package app.browser.one;

/*
 * One row of the greenlist table, as the greenlist dialog lists it.
 */
class GreenListItem {
    public final String id;
    public final String url;
    public final String title;

    GreenListItem(String id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }
}
