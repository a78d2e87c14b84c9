package com.seltalin.omnicfgprivatelib.library.jmdns;

import java.util.EventListener;

/**
 * Listens for the services of one type that JmDNS finds.
 */
public interface ServiceListener extends EventListener {
    /**
     * A service was added; its info is not resolved yet.
     */
    void serviceAdded(ServiceEvent event);

    void serviceRemoved(ServiceEvent event);

    /**
     * The service's info, its addresses and TXT record included, is resolved.
     */
    void serviceResolved(ServiceEvent event);
}
