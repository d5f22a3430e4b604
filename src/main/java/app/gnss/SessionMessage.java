/*
 * Mirrors the receiver's NTRIP session record byte for byte. It is made of fixed-size arrays and
 * ints, which writeBody and parse handle in the same order, so the record can be polled, edited
 * and sent back whole. Only flags(String) formats a field. The caller fills the other arrays in
 * place.
 */
package app.gnss;

import java.nio.ByteBuffer;

/**
 * The receiver's stored NTRIP session (vendor UBX 0x06 0xAA), little-endian, in this order:
 * counter (what the message carries, as a mask: 2 server, 4 client, 2048 data server), key[32]
 * device name, label[64], retries/mode/timeout (IPv4 addresses packed big-endian), host[64],
 * flags (port), token[64] mountpoint, name[32] user, salt[64] password, payload[500] settings
 * text, status, extra[64], nonce[32], signature[32]. An empty encode polls it.
 */
public final class SessionMessage extends Packet {
    public int counter;
    public final byte[] key = new byte[32];
    public final byte[] label = new byte[64];
    public int retries;
    public int mode;
    public int timeout;
    public final byte[] host = new byte[64];
    public int flags;
    public final byte[] token = new byte[64];
    public final byte[] name = new byte[32];
    public final byte[] salt = new byte[64];
    public final byte[] payload = new byte[500];
    public int status;
    public final byte[] extra = new byte[64];
    public final byte[] nonce = new byte[32];
    public final byte[] signature = new byte[32];

    public SessionMessage() {
        this.version = 6;
        this.msgClass = (byte) 0xAA;
        // 4+32+64+12+64+4+64+32+64+500+4+64+32+32 = 972 bytes. The arrays are final with these
        // sizes, so writeBody always writes exactly this length.
        this.length = (short) (4 + 32 + 64 + 12 + 64 + 4 + 64 + 32 + 64 + 500 + 4 + 64 + 32 + 32);
    }

    // Host name or address, zero-padded.
    public final void flags(String hostName) {
        // Clearing first stops bytes of a longer earlier name from staying behind the new one.
        StatePacket.clearBytes(this.host);
        byte[] bytes = hostName.getBytes();
        // A name of 64 bytes or more is cut at 64 and then has no terminating zero. getBytes()
        // uses the platform charset, and a null name throws.
        System.arraycopy(bytes, 0, this.host, 0, Math.min(bytes.length, this.host.length));
    }

    @Override
    public final void writeBody(ByteBuffer b) {
        b.putInt(this.counter);
        b.put(this.key);
        b.put(this.label);
        b.putInt(this.retries);
        b.putInt(this.mode);
        b.putInt(this.timeout);
        b.put(this.host);
        b.putInt(this.flags);
        b.put(this.token);
        b.put(this.name);
        b.put(this.salt);
        b.put(this.payload);
        b.putInt(this.status);
        b.put(this.extra);
        b.put(this.nonce);
        b.put(this.signature);
    }

    @Override
    public final Packet parse(ByteBuffer b) {
        // Unless the payload holds all 972 bytes, it gives null and keeps the old values.
        if (b == null || Packet.readPayloadLength(b) < this.length) {
            return null;
        }
        this.counter = b.getInt();
        b.get(this.key);
        b.get(this.label);
        this.retries = b.getInt();
        this.mode = b.getInt();
        this.timeout = b.getInt();
        b.get(this.host);
        this.flags = b.getInt();
        b.get(this.token);
        b.get(this.name);
        b.get(this.salt);
        b.get(this.payload);
        this.status = b.getInt();
        b.get(this.extra);
        b.get(this.nonce);
        b.get(this.signature);
        return this;
    }
}
