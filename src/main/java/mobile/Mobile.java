package mobile;

import go.Seq;

/**
 * Java side of the Go package mobile's functions, in the style gomobile generates. The static block
 * loads the Go library through Seq before any native method here runs.
 */
public abstract class Mobile {
    static { Seq.touch(); }

    private Mobile() {}

    /** Called by the other bound classes, so this class (and with it the library) is initialized first. */
    public static void touch() {}

    /** Names the Go library that was loaded. */
    public static native String version();

    /** Starts the tunnel engine with the given config; a config it cannot run throws. */
    public static native void start(ClientConfig cfg) throws Exception;

    /** Stops the tunnel engine, if it runs. */
    public static native void stop() throws Exception;
}
