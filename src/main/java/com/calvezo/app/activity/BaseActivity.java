/*
 * Base for the app's action-bar activities, wiring shared lifecycle behaviour. Creation attaches
 * the shared output-device manager with its media-player, DLNA and cast plugins and adds a
 * headless volume-keys fragment; destruction disconnects the manager again. A lazily created
 * AsyncTaskManager is enabled in onStart, onResume and onActivityResult and disabled in onPause
 * and onStop. Key events go to fragments before the activity, action-bar visibility changes are
 * posted as sticky events, and subclasses opt into a media-route menu button by overriding
 * isMediaRouteButtonEnabled.
 */
package com.calvezo.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvezo.app.R;
import com.calvezo.app.util.AsyncTaskManager.AsyncTaskManager;
import com.calvezo.app.util.AsyncTaskManager.OnTaskCompleteListener;
import com.calvezo.app.util.AsyncTaskManager.Task;
import com.calvezo.app.util.PrefUtils;
import com.calvezo.player.VolumeKeysHandlerFragment;
import com.calvezo.player.chromecast.output.ChromecastOutputDeviceManagerPlugin;
import com.calvezo.player.dlna.output.DlnaOutputDeviceManagerPlugin;
import com.calvezo.player.mediaplayer.output.MediaPlayerOutputDeviceManagerPlugin;
import com.calvezo.player.output.OutputDeviceManager;
import com.calvezo.player.output.view.ActionBarVisibilityEvent;
import com.calvezo.player.output.view.MediaRouteActionProviderExt;
import com.calvezo.util.FragmentUtils;
import com.calvezo.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends ActionBarActivity implements OnTaskCompleteListener {

    private AsyncTaskManager mAsyncTaskManager;
    /**
     * One toast is created up front and reused, so a new message replaces the one on screen rather
     * than queuing behind it.
     */
    private Toast mToast;
    /**
     * Set only when the media-route menu item is inflated while the device manager is connected;
     * otherwise it stays null, which the pause and resume helpers check.
     */
    private MediaRouteActionProviderExt mMediaRouteActionProvider;

    @SuppressLint("ShowToast")
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with empty text; each showToast call sets the text before showing it.
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        attachOutputDeviceManager();
        attachVolumeHandlingFragment();
    }

    @Override
    protected void onDestroy() {
        detachOutputDeviceManager();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeMediaRouteActionProvider();
        // Enabling is repeated across onStart, onResume and onActivityResult because
        // onActivityResult is delivered before onResume, so the manager must be usable there too.
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseMediaRouteActionProvider();
        getAsyncTaskManager().setEnabled(false);
    }

    @Override
    protected void onStop() {
        // Stops pending image loads when the activity leaves the screen; getImageLoader may return
        // null, hence the check.
        final ImageLoader imageLoader = getImageLoader();
        if (null != imageLoader) {
            imageLoader.stop();
        }
        getAsyncTaskManager().setEnabled(false);
        super.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getAsyncTaskManager().setEnabled(true);
    }

    @Override
    public void onLowMemory() {
        // Only the image loader's in-memory cache is dropped on low memory; the rest is left to
        // the superclass.
        final ImageLoader imageLoader = getImageLoader();
        if (null != imageLoader) {
            imageLoader.clearMemoryCache();
        }
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The up arrow first pops a fragment back-stack entry if one exists, and only falls back
        // to onBackPressed when the stack is empty; either way the event is consumed.
        if (itemId == android.R.id.home) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attachVolumeHandlingFragment() {
        // a recreated activity gets the handler back with its saved state
        if (getSupportFragmentManager().findFragmentByTag(VolumeKeysHandlerFragment.TAG) == null) {
            // Adding under the tag lets the lookup above find this same fragment later, so a
            // second handler is not added.
            getSupportFragmentManager().beginTransaction().add(new VolumeKeysHandlerFragment(),
                    VolumeKeysHandlerFragment.TAG).commit();
        }
    }

    /**
     * Returns the activity itself, for anonymous listeners such as those in subclasses that need a
     * Context.
     */
    public Context getContext() {
        return this;
    }

    public ImageLoader getImageLoader() {
        return ImageLoaderUtils.getInstance(this);
    }

    protected final void showToast(final int resid) {
    	mToast.setText(resid);
    	mToast.show();
    }

    protected final void showToast(final String text) {
    	mToast.setText(text);
    	mToast.show();
    }

    /**
     * Created lazily, picking up any task retained across a configuration change through
     * getLastCustomNonConfigurationInstance.
     */
    public AsyncTaskManager getAsyncTaskManager() {
        if (null == mAsyncTaskManager) {
            mAsyncTaskManager = new AsyncTaskManager(this, this);
            // The argument is null when the previous instance retained no non-configuration
            // object.
            mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        }
        return mAsyncTaskManager;
    }

    /**
     * Empty by default; subclasses override it to react to finished tasks.
     */
    @Override
    public void onTaskComplete(final Task task) {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Output devices handling

    private void attachOutputDeviceManager() {
        // The manager is a shared singleton, so plugins are added only while it is not connected;
        // if another activity already connected it, no plugins are added and connect is still
        // called.
        final OutputDeviceManager deviceManager = OutputDeviceManager.getInstance();
        final Context context = getApplicationContext();
        if (!deviceManager.isConnected()) {
            deviceManager.addPlugin(new MediaPlayerOutputDeviceManagerPlugin(),
                    new DlnaOutputDeviceManagerPlugin(context),
                    new ChromecastOutputDeviceManagerPlugin(context));
        }
        deviceManager.connect(context);
    }

    private void detachOutputDeviceManager() {
        final OutputDeviceManager deviceManager = OutputDeviceManager.getInstance();
        // Each destroyed activity disconnects the shared manager, and the next created activity
        // connects it again through attachOutputDeviceManager.
        deviceManager.disconnect();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Action bar customization

    protected void setupBackActionBar(final int titleResId) {
        setupBackActionBar(getString(titleResId));
    }

    protected void setupBackActionBar(final String actionBarTitle) {
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(actionBarTitle);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Fragments get the key first through FragmentUtils; the default activity handling runs
        // only when none of them reports it handled, and long presses below follow the same order.
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return FragmentUtils.onKeyPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        return FragmentUtils.onKeyLongPress(getSupportFragmentManager(), keyCode, event)
                || super.onKeyLongPress(keyCode, event);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ActionBar's visibility handling

    public void hideActionBar() {
        // Posted sticky so subscribers that register later still receive the latest visibility
        // state.
        getSupportActionBar().hide();
        EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(false));
    }

    public void showActionBar() {
        getSupportActionBar().show();
        // post with delay to wait until action bar is shown fully
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              EventBus.getDefault().postSticky(new ActionBarVisibilityEvent(true));
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MenuItems handling

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The media-route button is added only after the drawer has been learned and when the
        // subclass enables it; returning true always lets the menu be shown.
        if (PrefUtils.isDrawerLearned(this) && isMediaRouteButtonEnabled()) {
            initMediaRouteButton(menu);
        }
        return true;
    }

    protected boolean isMediaRouteButtonEnabled() {
        // Subclasses return true to request the media-route button.
        return false;
    }

    private void initMediaRouteButton(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chromecast, menu);
        final OutputDeviceManager deviceManager = OutputDeviceManager.getInstance();
        // When the manager is not connected the menu is inflated but the item gets no route
        // selector and the provider is not stored.
        if (deviceManager.isConnected()) {
            final MenuItem mrItem = menu.findItem(R.id.menu_choose_output);
            if (null != mrItem) {
                // The cast requires the item's action provider to be a
                // MediaRouteActionProviderExt.
                mMediaRouteActionProvider = (MediaRouteActionProviderExt) MenuItemCompat
                        .getActionProvider(mrItem);
                mMediaRouteActionProvider.setRouteSelector(deviceManager.getMediaRouteSelector());
            }
        }
    }

    /**
     * Called from onPause, with its counterpart from onResume; both do nothing until the menu has
     * created the provider.
     */
    private void pauseMediaRouteActionProvider() {
        if (null != mMediaRouteActionProvider) {
            mMediaRouteActionProvider.pause();
        }
    }

    private void resumeMediaRouteActionProvider() {
        if (null != mMediaRouteActionProvider) {
            mMediaRouteActionProvider.resume();
        }
    }
}
