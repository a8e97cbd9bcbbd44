/*
 * Login form screen. A tap checks that both fields are filled, then runs the login request as a
 * named background task. onTaskComplete turns the task's result into an error message, or into a
 * result for the caller followed by finishing the screen.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.util.Log;

/**
 * Logs the user in. On success the result carries "logged" and, when the screen was opened for a
 * channel's free SD mode ("needFreeSD"), that channel as "redirectToFreeChannel".
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String COMMAND_LOGIN = "Login";

    private EditText mUser;
    private EditText mPassword;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupBackActionBar(R.string.activity_login);
        mUser = (EditText) findViewById(R.id.login_user);
        mPassword = (EditText) findViewById(R.id.login_password);
        mMessage = (TextView) findViewById(R.id.login_message);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The user name is trimmed but the password is not, so any spaces in it are sent as typed.
        final String user = mUser.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            mMessage.setText(R.string.login_empty);
            return;
        }
        // Clears an earlier error before a new attempt starts.
        mMessage.setText("");
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_LOGIN;
            }

            @Override
            public Object execute() throws Exception {
                // The fields are captured as finals so the background command can read them. The
                // result is read as a Boolean in onTaskComplete.
                return API.getInstance().login(user, password);
            }
        });
        task.setMessage(getString(R.string.loading_login));
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        if (null == task || !COMMAND_LOGIN.equals(task.getCommandName())) {
            return;
        }
        // There are three outcomes. Null, meaning the task failed or returned nothing, shows an
        // internal error. False shows a refusal. True closes the screen with the result.
        Object logged = null;
        try {
            logged = task.get();
        } catch (Exception e) {
            Log.d("LoginActivity: " + e.getMessage());
        }
        if (null == logged) {
            mMessage.setText(R.string.error_internal);
        } else if (!(Boolean) logged) {
            mMessage.setText(R.string.login_refused);
        } else {
            Intent data = new Intent();
            data.putExtra("logged", true);
            // This is 0 when the screen wasn't opened with needFreeSD, for example when opened
            // from the drawer.
            data.putExtra("redirectToFreeChannel", getIntent().getIntExtra("needFreeSD", 0));
            setResult(MainActivity.ACTIVITY_RESULT_OK, data);
            finish();
        }
    }
}
