/*
 * Fills a single-choice list from DrawerAdapter and keeps the checked row on the item the hosting
 * DrawerActivity reports as its own. A tap only passes the item's id to the activity. The hosting
 * activity must be a DrawerActivity, or the cast in getDrawerActivity fails.
 */
package com.calvezo.app.fragment.drawer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvezo.app.R;
import com.calvezo.app.activity.DrawerActivity;

/**
 * The drawer list. It highlights the item of the hosting DrawerActivity and hands taps to it.
 */
public class DrawerFragment extends ListFragment {

    private DrawerAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DrawerAdapter(getActivity());
        setListAdapter(mAdapter);
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // getPositionById returns a negative value when the id is not in the list, and then no row
        // is checked.
        int position = mAdapter.getPositionById(getDrawerActivity().getDefaultSelectedItem());
        if (position >= 0) {
            listView.setItemChecked(position, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        int selected = mAdapter.getPositionById(getDrawerActivity().getDefaultSelectedItem());
        // the highlight stays on this screen's item
        l.setItemChecked(position, false);
        if (selected >= 0) {
            l.setItemChecked(selected, true);
        }
        getDrawerActivity().selectDrawerItem(((DrawerItem) mAdapter.getItem(position)).getId());
    }

    /**
     * Binds the rows again, e.g. the login row after a login or logout.
     */
    public void refresh() {
        // Before onActivityCreated there is no adapter, so refresh does nothing.
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private DrawerActivity getDrawerActivity() {
        return (DrawerActivity) getActivity();
    }
}
