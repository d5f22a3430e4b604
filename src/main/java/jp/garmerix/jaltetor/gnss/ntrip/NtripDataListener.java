/*
 * Two calls: one takes a buffer and a byte count, the other returns a tag string.
 */
package jp.garmerix.jaltetor.gnss.ntrip;

/**
 * A consumer of MADOCA (QZSS L6) correction bytes that arrive over a network stream.
 */
public interface NtripDataListener {
    boolean sendMadocaBytes(byte[] bytes, int length);

    String getTag();
}
