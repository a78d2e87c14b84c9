package com.seltalin.omnicfgprivatelib.library.jmdns;

/**
 * One service as jmdns (org.jmdns:jmdns) describes it.
 */
public class ServiceInfo {
    private final javax.jmdns.ServiceInfo info;

    ServiceInfo(javax.jmdns.ServiceInfo info) {
        this.info = info;
    }

    public String getQualifiedName() {
        return info.getQualifiedName();
    }

    public String[] getHostAddresses() {
        return info.getHostAddresses();
    }

    /**
     * Returns the value of a TXT record key, or null while the key is missing.
     */
    public String getPropertyString(String name) {
        return info.getPropertyString(name);
    }
}
