// Stand-in for Google Play services' com.google.android.gms.common.api.Api: a service a
// GoogleApiClient connects to, with options of type O. The service side is the subclass.
package com.google.android.gms.common.api;

import android.os.Bundle;

/**
 * Play services' Api is a final descriptor class, whereas here the subclass itself serves the
 * connections.
 */
public abstract class Api<O> {

    /**
     * Opens the link of the client to the service.
     *
     * @return the connection hint (may be empty), or null when the service cannot be reached
     */
    protected abstract Bundle connect(GoogleApiClient client, O options);

    /**
     * Closes the link of the client.
     */
    protected abstract void disconnect(GoogleApiClient client, O options);
}
