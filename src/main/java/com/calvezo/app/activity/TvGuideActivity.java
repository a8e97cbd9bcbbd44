/*
 * Shows one channel's programme list, loaded as a named task. The watch button returns that
 * channel's id to the caller through setResult and then finishes.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Program;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV guide of the channel given as "channel_id". Watching returns the channel to the main
 * screen as "channel", with "open_action" when the guide was opened by an open action.
 */
public class TvGuideActivity extends BaseActivity implements View.OnClickListener {

    private static final String COMMAND_TVGUIDE = "TvGuide";

    /**
     * This is 0 when the intent has no channel_id. It serves as both the guide request's argument
     * and the returned channel.
     */
    private int mChannelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvguide);
        setupBackActionBar(R.string.activity_tvguide);
        // Read before the task is created, because execute reads this field in the background.
        mChannelId = getIntent().getIntExtra("channel_id", 0);
        findViewById(R.id.tvguide_watch).setOnClickListener(this);
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_TVGUIDE;
            }

            @Override
            public Object execute() throws Exception {
                return API.getInstance().getTvGuide(mChannelId);
            }
        });
        task.setMessage(getString(R.string.loading_list));
        getAsyncTaskManager().setupTask(task);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (null == task || !COMMAND_TVGUIDE.equals(task.getCommandName())) {
            return;
        }
        List<String> rows = new ArrayList<String>();
        try {
            List<Program> programs = (List<Program>) task.get();
            // Uses the device's time format, so the user's 12- or 24-hour setting decides between,
            // for example, 20:15 and 8:15 PM.
            java.text.DateFormat time = DateFormat.getTimeFormat(this);
            for (int i = 0; null != programs && i < programs.size(); i++) {
                Program program = programs.get(i);
                // Row text is the start time, two spaces, then the title.
                rows.add(time.format(program.getStart()) + "  " + program.getTitle());
            }
        } catch (Exception e) {
            Log.d("TvGuideActivity: " + e.getMessage());
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.tvguide_empty);
        listView.setEmptyView(empty);
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra("channel", mChannelId);
        // The flag is passed back only when it was set, so the caller can tell a guide opened by
        // an open action from one opened normally.
        if (getIntent().getBooleanExtra("open_action", false)) {
            data.putExtra("open_action", true);
        }
        // Returns with the same result code LoginActivity uses.
        setResult(MainActivity.ACTIVITY_RESULT_OK, data);
        finish();
    }
}
