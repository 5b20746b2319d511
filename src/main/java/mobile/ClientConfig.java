/*
 * Exposes a configuration record whose fields live on the native side of a go.Seq binding, so
 * every getter and setter crosses into native code instead of touching Java fields. A ClientConfig
 * is only a proxy: the int refnum names the native object, and Seq tracks that number so the
 * object and this proxy stay linked. Equality, hashing and the text form are all built by reading
 * the fifteen properties through those native getters, so they reflect current native values each
 * time they run.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class ClientConfig implements Seq.Proxy {
    static { Mobile.touch(); }
    
    /**
     * Handle of the native object this proxy stands for; it is final, so one proxy never switches
     * to another object.
     */
    private final int refnum;
    
    /**
     * Meets the Seq.Proxy contract: it raises the reference count Seq keeps for refnum and returns
     * the same number for the caller to pass across.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an object that already exists natively under the given refnum and registers this proxy
     * with Seq for it, without creating anything new.
     */
    ClientConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Asks native code for a fresh object, keeps the refnum that __New returns, then registers
     * this proxy the same way the wrapping constructor does.
     */
    public ClientConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    // static method __New
    private static native int __New();
    
    /**
     * Compares by value, not by refnum: two proxies for different native objects are equal when
     * all fifteen properties match. Strings are compared null-safely, so both null counts as a
     * match; for example, RemoteHost null on both sides passes on to the RemotePort check.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ClientConfig)) {
            return false;
        }
        ClientConfig that = (ClientConfig)o;
        String thisRemoteHost = this.getRemoteHost();
        String thatRemoteHost = that.getRemoteHost();
        if (thisRemoteHost == null) {
            if (thatRemoteHost != null)
                return false;
        } else if (!thisRemoteHost.equals(thatRemoteHost)) {
            return false;
        }
        // Numeric and boolean properties are primitives, so plain != is enough.
        if (this.getRemotePort() != that.getRemotePort())
            return false;
        String thisKey = this.getKey();
        String thatKey = that.getKey();
        if (thisKey == null) {
            if (thatKey != null)
                return false;
        } else if (!thisKey.equals(thatKey)) {
            return false;
        }
        String thisAuthKey = this.getAuthKey();
        String thatAuthKey = that.getAuthKey();
        if (thisAuthKey == null) {
            if (thatAuthKey != null)
                return false;
        } else if (!thisAuthKey.equals(thatAuthKey)) {
            return false;
        }
        String thisTOTPSecret = this.getTOTPSecret();
        String thatTOTPSecret = that.getTOTPSecret();
        if (thisTOTPSecret == null) {
            if (thatTOTPSecret != null)
                return false;
        } else if (!thisTOTPSecret.equals(thatTOTPSecret)) {
            return false;
        }
        if (this.getTunFD() != that.getTunFD())
            return false;
        String thisTunAddr = this.getTunAddr();
        String thatTunAddr = that.getTunAddr();
        if (thisTunAddr == null) {
            if (thatTunAddr != null)
                return false;
        } else if (!thisTunAddr.equals(thatTunAddr)) {
            return false;
        }
        if (this.getTunMTU() != that.getTunMTU())
            return false;
        if (this.getConnTimeout() != that.getConnTimeout())
            return false;
        if (this.getRetryTimeoutMs() != that.getRetryTimeoutMs())
            return false;
        String thisBypass = this.getBypass();
        String thatBypass = that.getBypass();
        if (thisBypass == null) {
            if (thatBypass != null)
                return false;
        } else if (!thisBypass.equals(thatBypass)) {
            return false;
        }
        String thisBypassDomains = this.getBypassDomains();
        String thatBypassDomains = that.getBypassDomains();
        if (thisBypassDomains == null) {
            if (thatBypassDomains != null)
                return false;
        } else if (!thisBypassDomains.equals(thatBypassDomains)) {
            return false;
        }
        if (this.getDnsSnoop() != that.getDnsSnoop())
            return false;
        if (this.getSniBypass() != that.getSniBypass())
            return false;
        // Protector is compared with its own equals, so two distinct Protector objects match only
        // if that equals says so.
        Protector thisProtector = this.getProtector();
        Protector thatProtector = that.getProtector();
        if (thisProtector == null) {
            if (thatProtector != null)
                return false;
        } else if (!thisProtector.equals(thatProtector)) {
            return false;
        }
        return true;
    }
    
    /**
     * Hashes the same fifteen values in the same order equals checks them, so equal configs always
     * give equal hashes; primitives are boxed into the array.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getRemoteHost(), getRemotePort(), getKey(), getAuthKey(), getTOTPSecret(), getTunFD(), getTunAddr(), getTunMTU(), getConnTimeout(), getRetryTimeoutMs(), getBypass(), getBypassDomains(), getDnsSnoop(), getSniBypass(), getProtector()});
    }
    
    /**
     * Reads each getter once and appends it in declaration order, with a comma after every entry
     * including the last, giving text such as
     * ClientConfig{RemoteHost:null,RemotePort:0,...,Protector:null,}; null strings appear as null.
     * The key, auth key and TOTP secret values are written out too.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ClientConfig").append("{");
        b.append("RemoteHost:").append(getRemoteHost()).append(",");
        b.append("RemotePort:").append(getRemotePort()).append(",");
        b.append("Key:").append(getKey()).append(",");
        b.append("AuthKey:").append(getAuthKey()).append(",");
        b.append("TOTPSecret:").append(getTOTPSecret()).append(",");
        b.append("TunFD:").append(getTunFD()).append(",");
        b.append("TunAddr:").append(getTunAddr()).append(",");
        b.append("TunMTU:").append(getTunMTU()).append(",");
        b.append("ConnTimeout:").append(getConnTimeout()).append(",");
        b.append("RetryTimeoutMs:").append(getRetryTimeoutMs()).append(",");
        b.append("Bypass:").append(getBypass()).append(",");
        b.append("BypassDomains:").append(getBypassDomains()).append(",");
        b.append("DnsSnoop:").append(getDnsSnoop()).append(",");
        b.append("SniBypass:").append(getSniBypass()).append(",");
        b.append("Protector:").append(getProtector()).append(",");
        return b.append("}").toString();
    }
    
    // property RemoteHost
    
    public final native String getRemoteHost();
    
    /**
     * Each property is a native getter and setter pair; a value written here is only visible by
     * reading it back through the getter.
     */
    public final native void setRemoteHost(String v);
    
    // property RemotePort
    
    public final native long getRemotePort();
    
    /**
     * Numeric properties use long on this side for both reading and writing.
     */
    public final native void setRemotePort(long v);
    
    // property Key
    
    public final native String getKey();
    
    public final native void setKey(String v);
    
    // property AuthKey
    
    public final native String getAuthKey();
    
    public final native void setAuthKey(String v);
    
    // property TOTPSecret
    
    public final native String getTOTPSecret();
    
    public final native void setTOTPSecret(String v);
    
    // property TunFD
    
    public final native long getTunFD();
    
    public final native void setTunFD(long v);
    
    // property TunAddr
    
    public final native String getTunAddr();
    
    public final native void setTunAddr(String v);
    
    // property TunMTU
    
    public final native long getTunMTU();
    
    public final native void setTunMTU(long v);
    
    // property ConnTimeout
    
    public final native long getConnTimeout();
    
    public final native void setConnTimeout(long v);
    
    // property RetryTimeoutMs
    
    public final native long getRetryTimeoutMs();
    
    public final native void setRetryTimeoutMs(long v);
    
    // property Bypass
    
    public final native String getBypass();
    
    public final native void setBypass(String v);
    
    // property BypassDomains
    
    public final native String getBypassDomains();
    
    public final native void setBypassDomains(String v);
    
    // property DnsSnoop
    
    public final native boolean getDnsSnoop();
    
    /**
     * Boolean properties such as DnsSnoop and SniBypass pass straight through as Java booleans.
     */
    public final native void setDnsSnoop(boolean v);
    
    // property SniBypass
    
    public final native boolean getSniBypass();
    
    public final native void setSniBypass(boolean v);
    
    // property Protector
    
    public final native Protector getProtector();
    
    /**
     * The Protector passed here is handed to native code, and getProtector returns whatever object
     * the native side then holds.
     */
    public final native void setProtector(Protector v);
    
}
