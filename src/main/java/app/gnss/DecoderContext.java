/*
 * Shared settings for MessageDecoder: its output stream, GPS week for time conversion, and
 * optional hooks.
 */
package app.gnss;

import app.layers.MeshTileManager;
import app.menu.CoordinateHelper;
import java.io.FileOutputStream;

public final class DecoderContext {

    public MessageDecoder decoder;
    public FileOutputStream output;
    public int gpsWeek;
    public CoordinateHelper listener;
    public MeshTileManager hook;
}
