/*
 * Adapts a jmdns service event to the project's ServiceEvent, keeping the JmDNS wrapper as the
 * event source so getDNS can cast it back, and wrapping each getInfo result in a new ServiceInfo.
 */
package com.seltalin.omnicfgprivatelib.library.jmdns;

/**
 * Carries one of jmdns's service events to the project's ServiceListener.
 */
class ServiceEventImpl extends ServiceEvent {
    private static final long serialVersionUID = 1L;

    private final transient javax.jmdns.ServiceEvent event;

    ServiceEventImpl(JmDNS source, javax.jmdns.ServiceEvent event) {
        super(source);
        this.event = event;
    }

    @Override
    public JmDNS getDNS() {
        return (JmDNS) getSource();
    }

    @Override
    public String getType() {
        return event.getType();
    }

    @Override
    public String getName() {
        return event.getName();
    }

    @Override
    public ServiceInfo getInfo() {
        return new ServiceInfo(event.getInfo());
    }
}
