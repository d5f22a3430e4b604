/*
 * Accepts files whose name contains ".PREF" anywhere, ignoring case; e.g. "a.pref.bak" passes.
 */
package app.ui2;

import java.io.File;
import java.io.FileFilter;

/**
 * ファイル名に ".PREF" を含むファイルだけを通す FileFilter。
 */
public final class PrefFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.getName().toUpperCase().indexOf(".PREF") != -1;
    }
}
