/*
 * Shows a movie's title, genres and description from the VideoInfoFragmentEvent.Loaded events it
 * receives while started. It registers on the default EventBus in onStart and unregisters in
 * onStop, so events posted while it is stopped do not reach it.
 */
package com.calvezo.app.fragment.vod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEvent;
import com.calvezo.app.fragment.vod.event.VideoInfoFragmentEventListener;

import de.greenrobot.event.EventBus;

/**
 * Shows the details of the content item last loaded (VideoInfoFragmentEvent.Loaded).
 */
public class VideoInfoFragment extends Fragment implements VideoInfoFragmentEventListener.Loaded {

    private TextView mTitle;
    private TextView mDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_info, container, false);
        mTitle = (TextView) view.findViewById(R.id.video_info_title);
        mDescription = (TextView) view.findViewById(R.id.video_info_description);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering after onCreateView means the text views exist by the time an event arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onEventMainThread(VideoInfoFragmentEvent.Loaded event) {
        ContentItem item = event.getContentItem();
        // Other content items are ignored, and the previous text stays in place.
        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            mTitle.setText(movie.getTitle());
            // Genres go on the first line. With no genres that line is empty and the description
            // starts on the second.
            mDescription.setText(movie.getGenresAsCommaString() + "\n" + movie.getDescription());
        }
    }
}
