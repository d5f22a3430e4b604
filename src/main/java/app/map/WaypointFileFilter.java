/*
 * Accepts files whose upper-cased name contains WAY-POINT or _WPT, unless the name also contains
 * .HTML.
 */
package app.map;

import java.io.File;
import java.io.FileFilter;

public final class WaypointFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String name = file.getName().toUpperCase();
        return (name.indexOf("WAY-POINT") != -1 || name.indexOf("_WPT") != -1) && name.indexOf(".HTML") == -1;
    }
}
