/*
 * Hosts the on-demand theater fragment under the drawer and gives it first say on back presses.
 * While the screen is started, it turns the fragment's subscribe clicks into the drawer's
 * subscriptions navigation.
 */
package com.calvezo.app.activity;

import android.os.Bundle;

import com.calvezo.app.R;
import com.calvezo.app.fragment.vod.VideoTheaterFragment;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;

import de.greenrobot.event.EventBus;

/**
 * Hosts the theater of the movie or series its extras name (VideoTheaterFragment.Argument).
 */
public class VideoTheaterActivity extends DrawerActivity implements VideoInfoFragmentEventListener.SubscribeClick {

    private VideoTheaterFragment mTheaterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_theater);
        setTitle(R.string.drawer_demand);
        // On first creation the fragment is built from the intent extras and added. After
        // recreation the fragment manager restores it, so it is only looked up, which avoids
        // adding a second copy.
        if (null == savedInstanceState) {
            mTheaterFragment = VideoTheaterFragment.create(this, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.video_theater_container, mTheaterFragment).commit();
        } else {
            mTheaterFragment = (VideoTheaterFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.video_theater_container);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so subscribe clicks are handled only while
        // the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public int getDefaultSelectedItem() {
        return R.id.drawer_item_demand;
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it has consumed the back press. Otherwise the activity
        // handles back normally.
        if (null == mTheaterFragment || !mTheaterFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event) {
        // Takes the same path as tapping the drawer item: it closes the drawer and opens
        // SubscriptionsActivity.
        selectDrawerItem(R.id.drawer_item_subscriptions);
    }
}
