/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.types;

/** A standard UPnP service type, e.g. "AVTransport". */
public class UDAServiceType {

    private final String mType;

    public UDAServiceType(String type) {
        mType = type;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the type name only, while Cling also compares namespace and version.
        return o instanceof UDAServiceType && mType.equals(((UDAServiceType) o).mType);
    }

    @Override
    public int hashCode() {
        return mType.hashCode();
    }
}
