/*
 * Because equality and hash rest on file alone, ticking a row, sizes or a loaded document never
 * make two rows for one file differ. Items can serve as HashSet or HashMap keys as long as file is
 * not reassigned while stored.
 */
package app.files;

import java.io.File;

import app.gpx.GpxDocument;

/**
 * One row of a file list (log files, settings files, files on the receiver's SD card): the file,
 * whether its row is ticked, its size, and for waypoint files the loaded GPX document. Two items
 * are equal when they name the same file, so a list's indexOf finds an item already listed.
 */
public final class CheckableItem {
    public File file;
    public boolean checked;
    public int size;
    public long length;
    public GpxDocument document;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CheckableItem)) return false;
        File other = ((CheckableItem) o).file;
        // Two items with null files are equal; otherwise File.equals compares the paths.
        return file == null ? other == null : file.equals(other);
    }

    @Override
    public int hashCode() {
        return file == null ? 0 : file.hashCode();
    }
}
