package app.browser.one;

/*
 * One row of the bookmark table, as the bookmark dialog lists it.
 */
class Bookmark {
    public final String id;
    public final String url;
    public final String title;

    Bookmark(String id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }
}
