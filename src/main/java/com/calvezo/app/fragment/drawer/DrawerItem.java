/*
 * Holds a drawer row's menu id, title and icon. Of the two nested subclasses, one adds a
 * description and the other only marks the row kind. All three are visible only inside the drawer
 * package.
 */
package com.calvezo.app.fragment.drawer;

import android.graphics.drawable.Drawable;

/**
 * One row of the drawer, made from a drawer menu item. The subclasses pick the row layout.
 */
class DrawerItem {

    private final int mId;
    private final CharSequence mTitle;
    private final Drawable mIcon;

    DrawerItem(int id, CharSequence title, Drawable icon) {
        mId = id;
        mTitle = title;
        mIcon = icon;
    }

    /**
     * This id is what DrawerFragment passes to the activity on a tap.
     */
    public int getId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * Two-line row: the title with a description below.
     */
    static class Featured extends DrawerItem {

        private final CharSequence mDescription;

        Featured(int id, CharSequence title, CharSequence description, Drawable icon) {
            super(id, title, icon);
            mDescription = description;
        }

        public CharSequence getDescription() {
            return mDescription;
        }
    }

    /**
     * Small all-caps row at the end of the list.
     */
    static class Optional extends DrawerItem {

        /**
         * Adds no data; its type alone sets it apart from a plain DrawerItem.
         */
        Optional(int id, CharSequence title, Drawable icon) {
            super(id, title, icon);
        }
    }
}
