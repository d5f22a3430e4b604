/*
 * Keeps text in a fixed 64-byte buffer. setText zero-fills the buffer and copies in the
 * platform-default encoding of the string, and getText decodes the buffer back, with trim removing
 * the zero padding.
 */
package app.gnss;

public final class FixedText {
    public final byte[] nameBytes = new byte[64];
    public int length;

    public final String getText() {
        return new String(nameBytes).trim();
    }

    public final void setText(String value) {
        for (int index = 0; index < nameBytes.length; index++) {
            nameBytes[index] = 0;
        }
        // A string that encodes to more than 64 bytes makes arraycopy throw, after the buffer has
        // already been cleared.
        byte[] source = value.getBytes();
        System.arraycopy(source, 0, nameBytes, 0, source.length);
    }
}
