/*
 * Wraps one jmdns instance behind the project's own listener types, and remembers every listener
 * added so that a move to a new local address can rebuild the instance and subscribe them again.
 * Each added ServiceListener is wrapped in a Registration, which jmdns calls and which turns each
 * jmdns event into a ServiceEventImpl whose source is this wrapper. Listener changes and address
 * changes are synchronized on the wrapper, so the registrations list and the jmdns field change
 * together.
 */
package com.seltalin.omnicfgprivatelib.library.jmdns;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.jmdns.impl.JmDNSImpl;

/**
 * Bonjour discovery, handed on to jmdns (org.jmdns:jmdns).
 */
public class JmDNS {
    /**
     * Not final because changeLocalHost replaces it; the registrations list outlives each instance
     * it holds.
     */
    private javax.jmdns.JmDNS jmdns;
    private final String name;
    private final ArrayList<Registration> registrations = new ArrayList<>();

    private JmDNS(InetAddress address, String name) throws IOException {
        this.name = name;
        this.jmdns = javax.jmdns.JmDNS.create(address, name);
    }

    public static JmDNS create(InetAddress address, String name) throws IOException {
        return new JmDNS(address, name);
    }

    public void close() throws IOException {
        jmdns.close();
    }

    /**
     * Go on at a new local address, with the same listeners.
     */
    public synchronized void changeLocalHost(InetAddress address) {
        try {
            // The old instance is closed before the new one is created under the same name; if
            // create throws, the field still holds the closed instance and no listener is added
            // again.
            jmdns.close();
            jmdns = javax.jmdns.JmDNS.create(address, name);
            for (Registration registration : registrations)
                jmdns.addServiceListener(registration.type, registration);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addServiceListener(String type, ServiceListener listener) {
        Registration registration = new Registration(type, listener);
        registrations.add(registration);
        jmdns.addServiceListener(type, registration);
    }

    public synchronized void removeServiceListener(String type, ServiceListener listener) {
        // Walks backwards so that remove(i) does not shift entries still to be checked; a listener
        // added twice for one type is removed each time, matched by identity rather than equals.
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.type.equals(type) && registration.listener == listener) {
                jmdns.removeServiceListener(type, registration);
                registrations.remove(i);
            }
        }
    }

    public void requestServiceInfo(String type, String name, long timeout) {
        jmdns.requestServiceInfo(type, name, timeout);
    }

    /**
     * Forget the records cached so far, so that a service that comes back is resolved afresh.
     */
    public void clearAllInfo() {
        ((JmDNSImpl) jmdns).getCache().clear();
    }

    private class Registration implements javax.jmdns.ServiceListener {
        private final String type;
        private final ServiceListener listener;

        Registration(String type, ServiceListener listener) {
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void serviceAdded(javax.jmdns.ServiceEvent event) {
            listener.serviceAdded(new ServiceEventImpl(JmDNS.this, event));
        }

        @Override
        public void serviceRemoved(javax.jmdns.ServiceEvent event) {
            listener.serviceRemoved(new ServiceEventImpl(JmDNS.this, event));
        }

        @Override
        public void serviceResolved(javax.jmdns.ServiceEvent event) {
            listener.serviceResolved(new ServiceEventImpl(JmDNS.this, event));
        }
    }
}
