/*
 * Loads the recordings once, in onCreate, as a named task. When the task completes, a non-null
 * list replaces mRecordings and rows are built from it in the same order. That order lets a tap's
 * position index straight back into mRecordings, whose entry's id, URL, title and image go to a
 * new MainActivity as extras.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Recording;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's recordings kept by the server. A chosen one plays in a new main screen.
 */
public class RecordingsActivity extends DrawerActivity implements AdapterView.OnItemClickListener {

    private static final String COMMAND_RECORDINGS = "Recordings";

    /**
     * Starts empty and is replaced only by a non-null result. A failed load therefore shows the
     * empty view, and taps never see null.
     */
    private List<Recording> mRecordings = new ArrayList<Recording>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.drawer_recordings);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_RECORDINGS;
            }

            @Override
            public Object execute() throws Exception {
                return API.getInstance().getRecordings();
            }
        });
        task.setMessage(getString(R.string.loading_list));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public int getDefaultSelectedItem() {
        // Marks the recordings item in the drawer, so tapping that item here only closes the
        // drawer.
        return R.id.drawer_item_recordings;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (null == task || !COMMAND_RECORDINGS.equals(task.getCommandName())) {
            return;
        }
        try {
            List<Recording> recordings = (List<Recording>) task.get();
            if (null != recordings) {
                mRecordings = recordings;
            }
        } catch (Exception e) {
            Log.d("RecordingsActivity: " + e.getMessage());
        }
        List<String> rows = new ArrayList<String>();
        for (Recording recording : mRecordings) {
            // Row text, for example "News (Channel 1)": the title with the channel title in
            // brackets.
            rows.add(recording.getTitle() + " (" + recording.getChannelTitle() + ")");
        }
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.recordings_empty);
        // The empty view is attached only after loading ends, so the empty message doesn't show
        // during the load.
        mListView.setEmptyView(empty);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position matches mRecordings because the adapter rows were built from it in order.
        Recording recording = mRecordings.get(position);
        Intent intent = new Intent(this, MainActivity.class);
        // These extra names are what MainActivity gets: playDvr carries the recording's URL, and
        // the others carry its id, title and image.
        intent.putExtra("dvrId", recording.getId());
        intent.putExtra("playDvr", recording.getUrl());
        intent.putExtra("dvrTitle", recording.getTitle());
        intent.putExtra("dvrImage", recording.getImage());
        startActivity(intent);
    }
}
