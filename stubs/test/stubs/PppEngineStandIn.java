package stubs;

import jp.co.drabefen.pppenginelib.PPPService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the native MADOCA PPP engine (libpppengine) behind PPPService, which is not rebuilt
 * here: a Robolectric shadow of PPPService's native methods (robolectric.properties instruments
 * jp.co.drabefen.pppenginelib, so its System.loadLibrary is skipped). The engine fails to start,
 * as it does without its library, and reports no solution.
 */
@Implements(PPPService.class)
public class PppEngineStandIn {
    /** Start fails: the engine thread reports FAILED_START_ENGINE. */
    @Implementation
    protected int startPPP(String pInitFile) { return -1; }

    @Implementation
    protected void stopPPP() { }

    /** No solution: an empty GGA, as an engine without a fix gives. */
    @Implementation
    protected String getNmeaFromJni() { return "$GPGGA,,,,,,0,,,,,,,,*66"; }

    @Implementation
    protected String getStreamsFromJni() { return ""; }

    @Implementation
    protected double getConvergenceFromJni() { return 0; }

    @Implementation
    protected void sendMadocaPPP(byte[] data, int len) { }

    @Implementation
    protected void sendRawPPP(byte[] data, int len) { }
}
