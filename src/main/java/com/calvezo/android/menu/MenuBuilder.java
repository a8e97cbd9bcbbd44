/*
 * Public subclass of the support library's MenuBuilder, so that a context alone can build an empty
 * menu.
 */
package com.calvezo.android.menu;

import android.content.Context;

/**
 * In-memory Menu for MenuInflater to fill, e.g. to read a menu resource as a list of items.
 */
public class MenuBuilder extends android.support.v7.view.menu.MenuBuilder {

    public MenuBuilder(Context context) {
        super(context);
    }
}
