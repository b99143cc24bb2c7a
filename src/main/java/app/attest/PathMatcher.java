/*
 * One asset rule: a request matches when its scheme is https (or http with httpEnabled set), its
 * authority is authority and its path starts with path; handler then serves it.
 */
package app.attest;

public final class PathMatcher {
    public final boolean httpEnabled;
    public final String authority;
    public final String path;
    public final AssetsPathHandler handler;

    public PathMatcher(boolean httpEnabled, String authority, String path, AssetsPathHandler handler) {
        this.httpEnabled = httpEnabled;
        this.authority = authority;
        this.path = path;
        this.handler = handler;
    }
}
