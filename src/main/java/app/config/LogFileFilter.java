/*
 * Picks out log files whose upper-cased name contains .CSV, .GPX, .KML or .TXT anywhere, not only
 * at the end, plus .UBX when includeUbx is set.
 */
package app.config;

import java.io.File;
import java.io.FileFilter;

public final class LogFileFilter implements FileFilter {
    public final boolean includeUbx;

    public LogFileFilter(boolean includeUbx) {
        this.includeUbx = includeUbx;
    }

    @Override
    public final boolean accept(File file2) {
        String path = file2.getName().toUpperCase();
        return path.indexOf(".CSV") != -1 || path.indexOf(".GPX") != -1 || path.indexOf(".KML") != -1 || path.indexOf(".TXT") != -1 || this.includeUbx && path.indexOf(".UBX") != -1;
    }
}
