/*
 * Backs an ExpandableListView of channel groups and keeps a selection as group and child positions
 * into the lists currently shown. Row taps, selectChannel, changeChannel and showTvGuide all move
 * or read that selection, then call MainActivity to play a channel or open its guide. Filtering
 * replaces the shown lists with filtered copies built from the full lists kept at construction. It
 * then finds the selected channel again by id in the new lists, so the positions never point into
 * lists that are no longer shown.
 */
package com.calvezo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.activity.MainActivity;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Group;
import com.calvezo.util.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The channel list: groups with their channels, in the parallel lists the init request gives
 * (channels.get(i) belongs to groups.get(i)). Tapping a row plays its channel; the selected row
 * is highlighted and is where channel up/down and the guide key start from. The filter keeps the
 * channels whose title holds every word of the term; an empty term shows everything again.
 */
public class ChannelsAdapter extends BaseExpandableListAdapter implements Filterable {

    private final Context mContext;
    /**
     * The full lists from construction. The filter always starts from these, never from an earlier
     * filtered result.
     */
    private final List<Group> mAllGroups;
    private final List<List<Channel>> mAllChannels;
    /**
     * The lists shown. They are the same objects as the full lists until a filter with a term is
     * published, and they stay parallel, so index g is the same group in both.
     */
    private List<Group> mGroups;
    private List<List<Channel>> mChannels;
    private ExpandableListView mListView;
    private Filter mFilter;
    /**
     * Position of the selected row in the lists shown, or -1 for none.
     */
    private int mSelectedGroup = -1;
    /**
     * Meaningful only while mSelectedGroup is not -1. findChannel, changeChannel and the click
     * listener always set both together.
     */
    private int mSelectedChild = -1;

    public ChannelsAdapter(Context context, List<Group> groups, List<List<Channel>> channels) {
        mContext = context;
        mGroups = mAllGroups = groups;
        mChannels = mAllChannels = channels;
    }

    /**
     * Must be called before row clicks, expansion or scrolling can happen. Until then,
     * selectChannel and expandAll only update the selection.
     */
    public void setListView(ExpandableListView listView) {
        mListView = listView;
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The selection is stored before playing, so the redraw and channel up/down start
                // from the tapped row.
                mSelectedGroup = groupPosition;
                mSelectedChild = childPosition;
                MainActivity.getInstance().playChannel(getChild(groupPosition, childPosition).getId());
                return true;
            }
        });
    }

    public void expandAll() {
        if (mListView != null) {
            for (int i = 0; i < mGroups.size(); i++) {
                mListView.expandGroup(i);
            }
        }
    }

    public void selectChannelAndPlay(int channelId) {
        selectChannel(channelId);
        MainActivity.getInstance().playChannel(channelId);
    }

    /**
     * Highlights the channel and scrolls to it. A channel listed twice (in the featured group too)
     * keeps the row it was picked in.
     */
    public void selectChannel(int channelId) {
        Channel selected = getSelectedChannel();
        // Keeping a selection that already holds this id is what leaves a duplicate channel in its
        // tapped row. Otherwise findChannel takes the first match in list order.
        if (selected == null || selected.getId() != channelId) {
            findChannel(channelId);
        }
        // If the id isn't in the shown lists, the selection is -1 and nothing expands or scrolls.
        if (mSelectedGroup >= 0 && mListView != null) {
            mListView.expandGroup(mSelectedGroup);
            mListView.setSelectedChild(mSelectedGroup, mSelectedChild, true);
        }
        // Redraws the rows so the activated highlight moves to the new selection.
        notifyDataSetChanged();
    }

    /**
     * Plays the next or previous channel in list order, wrapping around at the ends. Without a
     * selection, "next" starts at the first channel and "previous" at the last.
     */
    public void changeChannel(boolean next) {
        int total = 0;
        int current = -1;
        // First pass: counts all shown channels and turns the selection into a flat index. For
        // example, group sizes 3 and 2 with selection (1, 1) give total 5 and current 3 + 1 = 4.
        for (int g = 0; g < mChannels.size(); g++) {
            if (g == mSelectedGroup) {
                current = total + mSelectedChild;
            }
            total += mChannels.get(g).size();
        }
        if (total == 0) {
            return;
        }
        // Adding total keeps the result non-negative. Previous from 0 gives (0 - 1 + 5) % 5 = 4,
        // and next from 4 gives (4 + 1 + 5) % 5 = 0, wrapping around.
        int target = current < 0 ? (next ? 0 : total - 1) : (current + (next ? 1 : -1) + total) % total;
        // Second pass maps the flat index back to positions. Target 4 skips group 0 (4 - 3 = 1)
        // and lands on group 1, child 1.
        for (int g = 0; g < mChannels.size(); g++) {
            int size = mChannels.get(g).size();
            if (target < size) {
                mSelectedGroup = g;
                mSelectedChild = target;
                break;
            }
            target -= size;
        }
        MainActivity.getInstance().playChannel(getSelectedChannel().getId());
    }

    /**
     * Opens the guide of the selected channel; false when none is selected or it has no guide.
     */
    public boolean showTvGuide() {
        Channel channel = getSelectedChannel();
        if (channel == null || !channel.isHasTvGuide()) {
            return false;
        }
        MainActivity.getInstance().showTvGuide(channel.getId());
        return true;
    }

    private Channel getSelectedChannel() {
        return mSelectedGroup < 0 ? null : getChild(mSelectedGroup, mSelectedChild);
    }

    /**
     * Clears the selection first, so an id that isn't shown leaves -1. The outer loop stops at the
     * first group holding the id.
     */
    private void findChannel(int channelId) {
        mSelectedGroup = -1;
        mSelectedChild = -1;
        for (int g = 0; g < mChannels.size() && mSelectedGroup < 0; g++) {
            List<Channel> channels = mChannels.get(g);
            for (int c = 0; c < channels.size(); c++) {
                if (channels.get(c).getId() == channelId) {
                    mSelectedGroup = g;
                    mSelectedChild = c;
                    break;
                }
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChannels.get(groupPosition).size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Channel getChild(int groupPosition, int childPosition) {
        return mChannels.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, which change when filtering, so the adapter reports no stable ids.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given. Otherwise it inflates a row without attaching it,
        // leaving the attaching to the list.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_group_row, parent, false));
        view.setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_child_row, parent, false);
        Channel channel = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.channels_child_title)).setText(channel.getTitle());
        ImageLoaderUtils.getInstance(mContext).displayImage(channel.getLogo(),
                (ImageView) view.findViewById(R.id.channels_child_logo));
        // The activated state draws the highlight. It is set on every bind, so a recycled view
        // never keeps an old highlight.
        view.setActivated(groupPosition == mSelectedGroup && childPosition == mSelectedChild);
        return view;
    }

    @Override
    public Filter getFilter() {
        // Created once and then reused for every term.
        if (mFilter == null) {
            mFilter = new ChannelFilter();
        }
        return mFilter;
    }

    private class ChannelFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the Filter's worker thread. A null or blank term becomes "", and case is
            // folded with the device locale, the same way titles are in matches.
            String term = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
            List<Group> groups = mAllGroups;
            List<List<Channel>> channels = mAllChannels;
            // An empty term returns the full lists themselves, which publishResults recognises by
            // identity.
            if (term.length() > 0) {
                // For example, "sport hd" gives the words sport and hd. "Sport 1 HD" matches,
                // while "Sport 2" doesn't.
                String[] words = term.split("\\s+");
                groups = new ArrayList<Group>();
                channels = new ArrayList<List<Channel>>();
                for (int g = 0; g < mAllGroups.size(); g++) {
                    List<Channel> found = new ArrayList<Channel>();
                    for (Channel channel : mAllChannels.get(g)) {
                        if (matches(channel, words)) {
                            found.add(channel);
                        }
                    }
                    // Groups left without matches are dropped together with their channel list,
                    // which keeps the two lists parallel.
                    if (!found.isEmpty()) {
                        groups.add(mAllGroups.get(g));
                        channels.add(found);
                    }
                }
            }
            FilterResults results = new FilterResults();
            // Both lists travel in one array because FilterResults carries a single value. The
            // count is the number of groups.
            results.values = new Object[]{groups, channels};
            results.count = groups.size();
            return results;
        }

        private boolean matches(Channel channel, String[] words) {
            // A null title counts as empty and so fails every word, since the term is non-empty
            // here.
            String title = channel.getTitle() == null ? "" : channel.getTitle().toLowerCase(Locale.getDefault());
            for (String word : words) {
                if (!title.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Taken before the swap because the selection positions refer to the old lists.
            // Afterwards the channel is found again by id, or the selection becomes -1 if it was
            // filtered out.
            Channel selected = getSelectedChannel();
            Object[] lists = (Object[]) results.values;
            mGroups = (List<Group>) lists[0];
            mChannels = (List<List<Channel>>) lists[1];
            if (selected != null) {
                findChannel(selected.getId());
            }
            notifyDataSetChanged();
            // Found channels are shown, not hidden in collapsed groups; all groups come back
            // expanded as the first load shows them when the server's setting asks for it.
            if (mGroups != mAllGroups
                    || (API.isAvailable() && API.getInstance().getSetting().isExpandGroups())) {
                expandAll();
            }
        }
    }
}
