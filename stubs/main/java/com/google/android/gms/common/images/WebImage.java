// Stand-in for Google Play services' com.google.android.gms.common.images.WebImage: an image
// known by its URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    /**
     * The URL is dropped here, while the library's WebImage keeps it and returns it from getUrl.
     */
    public WebImage(Uri url) {
    }
}
