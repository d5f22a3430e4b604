/*
 * Holds one decoded block's type, offset, flag and SubBlock list; the constructor ignores its
 * argument.
 */
package app.gnss;

import java.util.ArrayList;

public final class SignalBlock {
    public byte type;
    public short offset;
    public short flag;
    public final ArrayList subs = new ArrayList();

    public SignalBlock(PayloadDecoder decoder) {}
}
