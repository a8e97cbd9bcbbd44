/*
 * Builds the navigation drawer list from a menu resource and draws it in three row styles. The
 * constructor inflates R.menu.drawer into a standalone MenuBuilder that is only read. Each enabled
 * menu item becomes a DrawerItem, and the item's menu group picks the subclass: featured, primary
 * or secondary. Each subclass maps to its own view type and layout. A nested binder fills each row
 * and keeps its child views in a ViewHolder stored in the view's tag. Divider visibility depends
 * on an item's neighbours, so the order of items in the menu resource decides where separators
 * appear.
 */
package com.calvezo.app.fragment.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.android.menu.MenuBuilder;
import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.view.util.TextViewUtils;

import java.util.ArrayList;
import java.util.List;

class DrawerAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct values getItemViewType can return (0, 1 and 2). ListView
     * sizes its recycling pools from it, and a type at or above this count would break recycling.
     */
    private static final int VIEW_COUNT = 3;
    private static final int VIEW_ITEM_FEATURED = 0;
    private static final int VIEW_ITEM_NORMAL = 1;
    private static final int VIEW_ITEM_OPTIONAL = 2;

    /**
     * Filled once from the constructor and not changed afterwards, so a position keeps pointing at
     * the same item for the adapter's lifetime.
     */
    private final List<DrawerItem> mItems = new ArrayList<DrawerItem>();
    private final LayoutInflater mInflater;

    DrawerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);

        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(R.menu.drawer, menu);
        loadItemsFromMenu(menu);
    }

    private void loadItemsFromMenu(Menu menu) {
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            // Disabled menu items are dropped completely, so they never show up in the drawer at
            // all rather than appearing greyed out.
            if (menuItem.isEnabled()) { // otherwise item will have disabled:true state
                DrawerItem item = createDrawerItem(menuItem);
                if (item != null) { // case when you forgot add new group to switch statement
                    mItems.add(item);
                }
            }
        }
    }

    /**
     * Picks the DrawerItem subclass from the menu group id: featured, primary (plain DrawerItem)
     * or secondary (Optional). Any other group, including an item with no group, gives null.
     */
    private DrawerItem createDrawerItem(MenuItem menuItem) {
        DrawerItem item = null;
        switch (menuItem.getGroupId()) {
            case R.id.drawer_group_featured:
                CharSequence title = menuItem.getTitle();
                CharSequence description = menuItem.getTitleCondensed();
                // The condensed title serves as the featured item's description. A null
                // description later hides the description view in FeaturedItemViewBinder.
                if (description != null && description.equals(title)) {
                    description = null; // prevent case when title condensed equals title
                }
                item = new DrawerItem.Featured(menuItem.getItemId(), title, description, menuItem.getIcon());
                break;
            case R.id.drawer_group_primary:
                item = new DrawerItem(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon());
                break;
            case R.id.drawer_group_secondary:
                item = new DrawerItem.Optional(menuItem.getItemId(), menuItem.getTitle(), menuItem.getIcon());
                break;
        }
        return item;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not the menu item id; getPositionById maps a menu id back
        // to a position.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is neither Featured nor Optional, which covers every primary-group item,
        // is drawn as a normal row.
        DrawerItem item = (DrawerItem) getItem(position);
        if (item instanceof DrawerItem.Featured) {
            return VIEW_ITEM_FEATURED;
        } else if (item instanceof DrawerItem.Optional) {
            return VIEW_ITEM_OPTIONAL;
        } else {
            return VIEW_ITEM_NORMAL;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // ListView recycles views per view type, so convertView here always came from the same
        // layout as this branch. Each binder can therefore cast the tag to its own ViewHolder.
        switch (getItemViewType(position)) {
            case VIEW_ITEM_FEATURED:
                view = getViewItemFeatured(position, convertView, parent);
                break;
            case VIEW_ITEM_NORMAL:
                view = getViewItemNormal(position, convertView, parent);
                break;
            case VIEW_ITEM_OPTIONAL:
                view = getViewItemOptional(position, convertView, parent);
                break;
        }
        return view;
    }

    private View getViewItemFeatured(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_featured, parent, false);
        }
        // A featured row shows its bottom divider unless it is the last featured row before a
        // non-featured item.
        FeaturedItemViewBinder.bind(view, (DrawerItem.Featured) getItem(position), isLastFeatured(position));
        return view;
    }

    /**
     * True only when a next item exists and it is not featured. For items [F, F, N], position 1
     * gives true and position 0 gives false. A featured item at the very end of the list also
     * gives false, so it keeps its divider.
     */
    private boolean isLastFeatured(int position) {
        int nextPos = position + 1;
        return nextPos < getCount() && !(getItem(nextPos) instanceof DrawerItem.Featured);
    }

    private View getViewItemNormal(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_normal, parent, false);
        }
        NormalItemViewBinder.bind(view, (DrawerItem) getItem(position), getItemDividerPosition(position));
        return view;
    }

    /**
     * START is set when the previous item is featured, and END when the next item is optional. If
     * both hold, END wins because it is checked second. For [F, N, O], position 1 gets END and
     * shows only the bottom divider.
     */
    private NormalItemViewBinder.Position getItemDividerPosition(int position) {
        NormalItemViewBinder.Position dividerPosition = NormalItemViewBinder.Position.NORMAL;

        int prevPos = position - 1;
        int nextPos = position + 1;

        if (prevPos >= 0 && getItem(prevPos) instanceof DrawerItem.Featured) {
            // position before is featured
            dividerPosition = NormalItemViewBinder.Position.START;
        }
        if (nextPos < getCount() && getItem(nextPos) instanceof DrawerItem.Optional){
            // position after is optional
            dividerPosition = NormalItemViewBinder.Position.END;
        }

        return dividerPosition;
    }

    private View getViewItemOptional(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.drawer_item_optional, parent, false);
        }
        OptionalItemViewBinder.bind(view, (DrawerItem) getItem(position));
        return view;
    }

    /**
     * Linear scan that returns the first index whose item id matches, or -1 if none does. An id of
     * 0 returns -1 at once without scanning.
     */
    public int getPositionById(int id) {
        if (id == 0 || mItems.isEmpty()) {
            return -1;
        }
        final int count = mItems.size();
        for (int i = 0; i < count; i++) {
            DrawerItem item = mItems.get(i);
            if (item != null && item.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    private static class OptionalItemViewBinder {

        private static class ViewHolder {
            private ImageView icon;
            private TextView title;
        }

        private static void bind(View view, DrawerItem drawerItem) {
            // A recycled view already carries the ViewHolder made on its first bind. findViewById
            // and setAllCaps therefore run once per inflated view, not on every bind.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);
                holder.title = (TextView) view.findViewById(R.id.title);
                TextViewUtils.setAllCaps(holder.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
            }
            holder.icon.setImageDrawable(drawerItem.getIcon());
            holder.title.setText(drawerItem.getTitle());
        }

    }

    private static class NormalItemViewBinder {

        private static class ViewHolder {
            private TextView title;
            private ImageView icon;
            private View dividerTop;
            private View dividerBottom;
        }

        /**
         * Chooses which divider a normal row shows: START shows only the top one, END only the
         * bottom one, and NORMAL neither.
         */
        private enum Position { START, NORMAL, END }

        private static void bind(View view, DrawerItem drawerItem, Position dividerPosition) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.dividerTop = view.findViewById(R.id.divider_top);
                holder.dividerBottom = view.findViewById(R.id.divider_bottom);
            }
            holder.icon.setImageDrawable(drawerItem.getIcon());
            holder.title.setText(drawerItem.getTitle());
            holder.dividerTop.setVisibility(dividerPosition == Position.START ? View.VISIBLE : View.GONE);
            holder.dividerBottom.setVisibility(dividerPosition == Position.END ? View.VISIBLE: View.GONE);
            // The login row's menu title is replaced with a login or logout label from the current
            // state. The label only changes when the row is bound again.
            if (drawerItem.getId() == R.id.drawer_item_login) {
                updateLogin(holder);
            }
        }

        private static void updateLogin(ViewHolder holder) {
            if (API.getInstance().isLoggedIn()) {
                holder.title.setText(R.string.activity_logout);
            } else {
                holder.title.setText(R.string.activity_login);
            }
        }

    }

    private static class FeaturedItemViewBinder {

        private static class ViewHolder {
            private TextView title;
            private TextView description;
            private ImageView icon;
            private View divider;
        }

        private static void bind(View view, DrawerItem.Featured featuredDrawerItem, boolean isLastFeaturedItem) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                view.setTag(holder);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.divider = view.findViewById(R.id.divider);
            }
            // Hidden only for the last featured row before a non-featured item, as computed by
            // isLastFeatured.
            holder.divider.setVisibility(isLastFeaturedItem ? View.GONE : View.VISIBLE);
            holder.icon.setImageDrawable(featuredDrawerItem.getIcon());
            holder.title.setText(featuredDrawerItem.getTitle());
            holder.description.setText(featuredDrawerItem.getDescription());
            // A null or empty description hides the view. This includes the null set when the
            // condensed title equals the title.
            holder.description.setVisibility(!TextUtils.isEmpty(featuredDrawerItem.getDescription()) ? View.VISIBLE : View.GONE);
        }

    }

}
