/*
 * Gives every drawer screen the same navigation drawer. A subclass calls setContentView with its
 * own layout, which is nested into the shared drawer layout. The toggle built there then receives
 * the lifecycle, configuration and home-button calls forwarded below. Drawer taps arrive through
 * selectDrawerItem, which opens the mapped screen or runs login or logout. Logout runs as a named
 * background task, and onTaskComplete recognises it by that name to fire the completion hook,
 * while subclasses name their own drawer item through getDefaultSelectedItem.
 */
package com.calvezo.app.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calvezo.app.R;
import com.calvezo.app.api.API;
import com.calvezo.app.fragment.drawer.DrawerFragment;
import com.calvezo.app.util.AsyncTaskManager.Command.AbstractCommand;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.util.Log;

/**
 * Base for the screens under the navigation drawer. The layout given to setContentView is placed
 * into a DrawerLayout beside the drawer list, and the home button toggles the drawer.
 */
public abstract class DrawerActivity extends BaseActivity {

    private static final String TAG = Log.makeLogTag(DrawerActivity.class);
    /**
     * Command name that tags the logout task. onTaskComplete compares against it because all of an
     * activity's tasks complete through the same callback.
     */
    private static final String COMMAND_LOGOUT = "Logout";

    /**
     * Null until setContentView(int) runs. Every method that touches the drawer checks for that,
     * so a subclass that never sets a layout still works.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerFragment mDrawerFragment;

    @Override
    public void setContentView(int layoutResID) {
        // The shell layout goes in first. The subclass layout is then inflated into its
        // drawer_content container and attached (last argument true), so findViewById in
        // subclasses finds views from both.
        super.setContentView(R.layout.activity_drawer);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawer_content), true);
        // Must follow the inflation, because it looks up the drawer layout and the drawer fragment
        // by id in the view just set.
        setupDrawer();
    }

    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening the drawer once is enough to know where it is.
                PrefUtils.setDrawerLearned(DrawerActivity.this, true);
                mDrawerFragment.refresh();
                // Invalidating makes the options menu be rebuilt on both open and close, so menu
                // code can consult isDrawerOpen and show different actions.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        // With the toggle as listener, the home icon follows the drawer's slide and open state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (null != mDrawerToggle) {
            // Runs after state restore, so the home icon matches a drawer that was open before
            // recreation.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mDrawerToggle) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the home button first and opens or closes the drawer with it. Other
        // items go to the base class.
        if (null != mDrawerToggle && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A locked drawer is closed and opens neither by swipe nor by the home button.
     */
    public void lockDrawer(boolean locked) {
        if (null == mDrawerLayout) {
            return;
        }
        mDrawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void openDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    private void closeDrawer() {
        if (null != mDrawerLayout) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    public boolean isDrawerOpen() {
        return null != mDrawerLayout && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The drawer item of this screen, highlighted in the list. 0 for none.
     */
    public int getDefaultSelectedItem() {
        return 0;
    }

    /**
     * Does what a tap on the drawer item does.
     */
    public void selectDrawerItem(int menuItemId) {
        // Closes first, so the drawer shuts even when the tap only reselects this screen or maps
        // to nothing.
        closeDrawer();
        // Checked before the same-screen test, so login and logout work from any screen. The same
        // item logs out when logged in and opens LoginActivity otherwise.
        if (menuItemId == R.id.drawer_item_login) {
            if (API.getInstance().isLoggedIn()) {
                logout();
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
            return;
        }
        // Tapping the current screen's item only closes the drawer. For example, in
        // RecordingsActivity the recordings item starts nothing.
        if (menuItemId == getDefaultSelectedItem()) {
            return;
        }
        Class<?> screen = null;
        if (menuItemId == R.id.drawer_item_live) {
            screen = MainActivity.class;
        } else if (menuItemId == R.id.drawer_item_demand) {
            screen = VodActivity.class;
        } else if (menuItemId == R.id.drawer_item_recordings) {
            screen = RecordingsActivity.class;
        } else if (menuItemId == R.id.drawer_item_subscriptions) {
            screen = SubscriptionsActivity.class;
        } else if (menuItemId == R.id.drawer_item_about) {
            screen = AboutActivity.class;
        }
        // Item ids that match no screen in the chain above are logged and ignored.
        if (null == screen) {
            Log.w(TAG, "No screen for drawer item " + menuItemId);
            return;
        }
        final Intent intent = new Intent(this, screen);
        // With these flags, an existing MainActivity in the task is brought forward and the
        // activities above it are finished. It receives the intent through onNewIntent rather than
        // a second copy being made.
        if (screen == MainActivity.class) {
            // back to the running main screen
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }

    private void logout() {
        // The hook runs synchronously before the task is queued, so subclasses react before the
        // request leaves.
        onUserLogout();
        Task task = new Task(new AbstractCommand() {
            @Override
            public String getCommandName() {
                return COMMAND_LOGOUT;
            }

            @Override
            public Object execute() throws Exception {
                API.getInstance().logout();
                return Boolean.TRUE;
            }
        });
        task.setMessage(getString(R.string.loading_logout));
        // The manager is handed the task along with its loading message. The result comes back
        // through onTaskComplete, matched by command name.
        getAsyncTaskManager().setupTask(task);
    }

    @Override
    public void onTaskComplete(Task task) {
        super.onTaskComplete(task);
        // Other tasks pass through untouched. Subclasses override this and call super, so the
        // check has to stay name-based.
        if (null != task && COMMAND_LOGOUT.equals(task.getCommandName())) {
            onUserLogoutComplete();
        }
    }

    /**
     * Called when the user chose Logout, before the logout request is sent.
     */
    protected void onUserLogout() {
    }

    /**
     * Called once the logout request has finished, whether or not the server took it.
     */
    protected void onUserLogoutComplete() {
        // Refreshes the drawer so its entries can follow the new login state. Subclasses
        // overriding this must call super to keep that.
        if (null != mDrawerFragment) {
            mDrawerFragment.refresh();
        }
    }
}
