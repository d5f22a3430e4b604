/*
 * Plain holder, extending ObserverHolder, for a sequence number, kind, level, two offsets and a
 * size.
 */
package app.gnss;

public final class StatusFrame extends ObserverHolder {
    public int seq;
    public byte kind;
    public int offsetX;
    public byte level;
    public int offsetY;
    public int width;
    public int height;
}
