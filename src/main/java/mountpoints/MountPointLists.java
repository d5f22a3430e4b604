/*
 * Holds one constant name array per caster; the arrays are empty rather than null, so a list built
 * from one simply has no entries.
 */
package mountpoints;

/**
 * Mount points offered in the NTRIP client's mount point list for the commercial casters that
 * publish a fixed set (the list button of the mount point dialog). The names were not part of
 * the first commit, so the lists start empty; the mount point is then typed into the dialog.
 */
public final class MountPointLists {
    public static final String[] jenoba = {};
    public static final String[] softbank = {};
    public static final String[] terasatJapan = {};
    public static final String[] nipponGpsDataService = {};

    /**
     * Private, so the class is never instantiated and only its static arrays are used.
     */
    private MountPointLists() {
    }
}
