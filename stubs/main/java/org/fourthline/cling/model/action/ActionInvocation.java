/*
 * Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves: the members that the
 * DLNA classes call.
 */
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.HashMap;
import java.util.Map;

/** One call of a service's action: its name, input and output values. */
public class ActionInvocation {

    private final Service mService;
    private final String mActionName;
    private final Map<String, Object> mInput = new HashMap<String, Object>();
    private final Map<String, Object> mOutput = new HashMap<String, Object>();

    public ActionInvocation(Service service, String actionName) {
        mService = service;
        mActionName = actionName;
    }

    public Service getService() {
        return mService;
    }

    public String getActionName() {
        return mActionName;
    }

    public void setInput(String name, Object value) {
        mInput.put(name, value);
    }

    public Object getInput(String name) {
        return mInput.get(name);
    }

    public void setOutput(String name, Object value) {
        mOutput.put(name, value);
    }

    /**
     * Cling returns an ActionArgumentValue holding the value, but this gives back the raw object,
     * or null for a name never set.
     */
    public Object getOutput(String name) {
        return mOutput.get(name);
    }
}
