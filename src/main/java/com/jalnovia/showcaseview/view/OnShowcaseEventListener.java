/*
 * Each callback passes the ShowcaseView concerned, so one listener can serve several showcases.
 */
package com.jalnovia.showcaseview.view;

/**
 * Told when a showcase starts hiding, has hidden and is shown.
 */
public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
