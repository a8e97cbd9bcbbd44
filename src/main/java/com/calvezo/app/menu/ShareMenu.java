/*
 * Inflates the share item into a menu and fills it from a Share. setEnabled shows or hides the
 * item, and setData replaces its chooser intent.
 */
package com.calvezo.app.menu;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.calvezo.app.R;
import com.calvezo.app.api.model.Share;

/**
 * The share item of the options menu. Its intent is the click: the menu starts it, so other apps
 * get the server's share text and link.
 */
public class ShareMenu {

    private final MenuItem mItem;

    public ShareMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_share, menu);
        mItem = menu.findItem(R.id.menu_item_share);
    }

    public void setEnabled(boolean enabled) {
        mItem.setVisible(enabled);
        mItem.setEnabled(enabled);
    }

    public void setData(Share share) {
        // The URL is added after a space only when there is one. trim removes that space when the
        // text is empty, so empty text and URL U give U.
        String text = TextUtils.isEmpty(share.getUrl()) ? share.getText() : share.getText() + " " + share.getUrl();
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, share.getTitle())
                .putExtra(Intent.EXTRA_TEXT, text.trim());
        mItem.setIntent(Intent.createChooser(send, share.getTitle()));
    }
}
