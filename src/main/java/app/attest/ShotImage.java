/*
 * Pairs a shot's image bytes with its sha256 string, for storage and serving.
 */
package app.attest;

public final class ShotImage {
    public final byte[] bytes;
    public final String sha256;

    public ShotImage(byte[] bytes, String sha256) {
        this.bytes = bytes;
        this.sha256 = sha256;
    }
}
