/*
 * Loads the subscriptions as a named task and, when it completes, shows each one as a text row.
 * With nothing to tap, no list is kept beyond the adapter's rows.
 */
package com.calvezo.app.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscriptions the server offers, the user's own marked active. API keeps them in the
 * application's subscriptions holder.
 */
public class SubscriptionsActivity extends DrawerActivity {

    private static final String COMMAND_SUBSCRIPTIONS = "Subscriptions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setTitle(R.string.drawer_subscriptions);
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_SUBSCRIPTIONS;
            }

            @Override
            public Object execute() throws Exception {
                return API.getInstance().getSubscriptions();
            }
        });
        task.setMessage(getString(R.string.loading_list));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public int getDefaultSelectedItem() {
        // Highlights this screen's drawer item. VideoTheaterActivity's subscribe click reaches
        // this screen through the same item.
        return R.id.drawer_item_subscriptions;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (null == task || !COMMAND_SUBSCRIPTIONS.equals(task.getCommandName())) {
            return;
        }
        // Rows built before an exception are kept, so a failure partway shows the rows made so
        // far. A failed or null load leaves the list empty.
        List<String> rows = new ArrayList<String>();
        try {
            List<Subscription> subscriptions = (List<Subscription>) task.get();
            for (int i = 0; null != subscriptions && i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                // Each row has the title, a dash, the price as getPrice returns it, and the active
                // label in brackets for the user's own subscriptions. The description follows on
                // its own line.
                String row = subscription.getTitle() + " – " + subscription.getPrice();
                if (subscription.isActive()) {
                    row += " (" + getString(R.string.subscriptions_active) + ")";
                }
                rows.add(row + "\n" + subscription.getDescription());
            }
        } catch (Exception e) {
            Log.d("SubscriptionsActivity: " + e.getMessage());
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        TextView empty = (TextView) findViewById(R.id.list_empty);
        empty.setText(R.string.subscriptions_empty);
        // Attached only once loading ends, so the empty message isn't shown during the load.
        listView.setEmptyView(empty);
    }
}
