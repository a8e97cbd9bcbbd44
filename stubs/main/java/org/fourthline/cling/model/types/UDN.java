/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.types;

/** A device's unique name, "uuid:...". */
public class UDN {

    private final String mIdentifierString;

    public UDN(String identifierString) {
        mIdentifierString = identifierString;
    }

    public String getIdentifierString() {
        return mIdentifierString;
    }
}
