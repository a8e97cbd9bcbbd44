/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;

/** Hears how an action run through {@link ControlPoint#execute} ended. */
public abstract class ActionCallback {

    private final ActionInvocation mActionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        mActionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return mActionInvocation;
    }

    /** The device ran the action; its output values are in the invocation. */
    public abstract void success(ActionInvocation invocation);

    /**
     * Cling's failure also receives the UpnpResponse, but this one gets only the message.
     */
    public abstract void failure(ActionInvocation invocation, String defaultMsg);
}
