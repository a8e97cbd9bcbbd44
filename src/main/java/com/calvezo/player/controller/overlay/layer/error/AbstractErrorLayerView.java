package com.calvezo.player.controller.overlay.layer.error;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvezo.player.R;
import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.core.event.PlayerEvent;
import com.calvezo.player.core.event.PlayerEventListener;
import com.calvezo.player.exception.PlayerException;

import de.greenrobot.event.EventBus;

/**
 * Common error layer view that holds media error message.
 */
public abstract class AbstractErrorLayerView extends LayerView implements PlayerEventListener.Error {
    protected final VideoPlayerFragment mPlayerFragment;
    protected final EventBus mEventBus;
    protected final ErrorMessageFactory mErrorMessageFactory;
    private TextView mErrorTextView;
    private PlayerException mLastPlayerException;

    /**
     * Creates layer view.
     *
     * @param fragment player fragment to use
     * @param eventBus event bus to register in
     */
    public AbstractErrorLayerView(VideoPlayerFragment fragment, EventBus eventBus) {
        super(fragment.getActivity());

        // Inflates the common holder first; subclasses inflate their own content into
        // getViewHolder() after this constructor returns.
        getInflater().inflate(R.layout.error_layer_holder, this, true);

        mPlayerFragment = fragment;
        mEventBus = eventBus;
        mErrorMessageFactory = new ErrorMessageFactory(getContext());
    }

    /**
     * Returns sub-children view holder.
     *
     * @return view holder
     */
    protected ViewGroup getViewHolder() {
        return this;
    }

    /**
     * Returns error text view in a common layout.
     *
     * @return error text view
     */
    protected TextView getErrorTextView() {
        // The text view is looked up once and cached for later calls.
        if (mErrorTextView == null) {
            mErrorTextView = (TextView) findViewById(R.id.error_text);
        }
        return mErrorTextView;
    }

    /**
     * Sets error message to text view.
     *
     * @param errorText error text
     */
    protected void setErrorMessage(String errorText) {
        getErrorTextView().setText(errorText);
    }

    /**
     * Sets error message resource id to text view.
     *
     * @param resId resource id
     */
    protected void setErrorMessage(int resId) {
        getErrorTextView().setText(resId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered only between onCreate() and onDestroy(); error events outside that span are
        // not received.
        mEventBus.register(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before the parent teardown so no event arrives during or after destruction.
        mEventBus.unregister(this);

        super.onDestroy();
    }

    @Override
    public void onShow() {
        super.onShow();

        // The message is rebuilt on every show, so an error received while hidden is still
        // displayed.
        refreshErrorMessage();
    }

    @Override
    public void onEventMainThread(PlayerEvent.Error event) {
        // The last exception is kept so onShow() can rebuild the message later.
        mLastPlayerException = event.getException();
        refreshErrorMessage();
    }

    private void refreshErrorMessage() {
        Context context = getContext(); // WARNING! May be null
        // Without an exception or a context, the generic unknown-error string is shown.
        if (mLastPlayerException != null && context != null) {
            setErrorMessage(mErrorMessageFactory.create(mLastPlayerException));
        } else {
            setErrorMessage(R.string.media_error_unknown);
        }
    }
}
