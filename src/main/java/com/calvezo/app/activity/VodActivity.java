/*
 * Loads the movie list as a named task. On completion, a non-null result replaces mMovies and rows
 * are built from it in order. A tapped position therefore picks the same movie, whose id opens
 * VideoTheaterActivity.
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
import com.calvezo.app.api.model.vod.Movie;
import com.calvezo.app.fragment.vod.VideoTheaterFragment;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The on-demand section: the server's movies. A chosen one opens in the theater.
 */
public class VodActivity extends DrawerActivity implements AdapterView.OnItemClickListener {

    private static final String COMMAND_MOVIES = "Movies";

    /**
     * Starts empty and is replaced only by a non-null result, so a failed load keeps the previous
     * list, which is empty at first.
     */
    private List<Movie> mMovies = new ArrayList<Movie>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.drawer_demand);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_MOVIES;
            }

            @Override
            public Object execute() throws Exception {
                return API.getInstance().getMovies();
            }
        });
        task.setMessage(getString(R.string.loading_list));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public int getDefaultSelectedItem() {
        // This is the same drawer item VideoTheaterActivity returns, so tapping it from either
        // screen only closes the drawer.
        return R.id.drawer_item_demand;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (null == task || !COMMAND_MOVIES.equals(task.getCommandName())) {
            return;
        }
        try {
            List<Movie> movies = (List<Movie>) task.get();
            if (null != movies) {
                mMovies = movies;
            }
        } catch (Exception e) {
            Log.d("VodActivity: " + e.getMessage());
        }
        List<String> rows = new ArrayList<String>();
        for (Movie movie : mMovies) {
            // Row text is the title, with the genres comma-separated on a second line.
            rows.add(movie.getTitle() + "\n" + movie.getGenresAsCommaString());
        }
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.vod_empty);
        // Attached after loading ends, so the empty message doesn't show during the load.
        mListView.setEmptyView(empty);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, VideoTheaterActivity.class);
        // The theater fragment reads the movie id from the extras under this argument key.
        intent.putExtra(VideoTheaterFragment.Argument.MOVIE_ID, mMovies.get(position).getId());
        startActivity(intent);
    }
}
