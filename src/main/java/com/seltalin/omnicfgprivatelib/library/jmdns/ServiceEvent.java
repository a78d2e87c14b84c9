package com.seltalin.omnicfgprivatelib.library.jmdns;

import java.util.EventObject;

/**
 * ServiceEvent.
 */
public abstract class ServiceEvent extends EventObject implements Cloneable {
    /**
     * Changing this makes previously serialized events fail to deserialize.
     */
    private static final long serialVersionUID = -8558445644541006271L;

    public ServiceEvent(Object source) {
        super(source);
    }

    /**
     * Returns the DNS assiociated with this ServiceEvent.
     */
    public abstract JmDNS getDNS();

    /**
     * Returns the fully qualified type of the service.
     */
    public abstract String getType();

    /**
     * Returns the instance name of the service.
     */
    public abstract String getName();
    
    /**
     * Returns the service info record in case the service is resolved, otherwise an empty service info record.
     */
    public abstract ServiceInfo getInfo();

    /**
     * This is a shallow copy from Object.clone, so the source and fields are shared with the
     * original. Because this class implements Cloneable, the exception cannot be thrown and the
     * null return is never reached.
     */
    @Override
    public ServiceEvent clone() {
        try {
            return (ServiceEvent) super.clone();
        }
        catch (CloneNotSupportedException exception) {
            return null;
        }
    }

}
