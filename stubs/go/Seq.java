// Stand-in for gomobile's runtime class go.Seq, which no registry serves: only the members that
// the bound classes call. It loads the Go library (here its stand-in, stubs/gojni.c) and keeps
// the Java proxy of each Go object by its refnum.
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Seq {
    static { System.loadLibrary("gojni"); }

    private static final Map<Integer, Proxy> proxies = new ConcurrentHashMap<>();

    /** A Java object that stands for a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the library, through the static block. */
    public static void touch() {}

    /** Registers the proxy made for the Go object refnum. */
    public static void trackGoRef(int refnum, Proxy proxy) { proxies.put(refnum, proxy); }

    /** Called before refnum is handed to Go, which keeps the object for as long as its proxy lives. */
    public static void incGoRef(int refnum, Proxy proxy) { proxies.putIfAbsent(refnum, proxy); }
}
