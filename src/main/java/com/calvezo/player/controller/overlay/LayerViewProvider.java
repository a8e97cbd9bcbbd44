/*
 * Chooses a layer view factory from the current data source and uses it to build the view for a
 * requested overlay layer. A factory is created at construction with no source and replaced on
 * each setDataSource call. Views built afterwards come from the new factory, and the provider
 * itself keeps no views.
 */
package com.calvezo.player.controller.overlay;

import com.calvezo.player.VideoPlayerFragment;
import com.calvezo.player.controller.overlay.factory.BaseLayerFactory;
import com.calvezo.player.controller.overlay.factory.LayerFactory;
import com.calvezo.player.controller.overlay.factory.LiveControlsLayerFactory;
import com.calvezo.player.controller.overlay.factory.PlainControlsLayerFactory;
import com.calvezo.player.controller.overlay.layer.LayerView;
import com.calvezo.player.source.AdDataSource;
import com.calvezo.player.source.DataSource;

import de.greenrobot.event.EventBus;

class LayerViewProvider {
    private final VideoPlayerFragment mPlayerFragment;
    private final EventBus mEventBus;
    /**
     * Replaced rather than mutated when the data source changes; every branch of createFactory
     * assigns it, so it is never null.
     */
    private LayerFactory mFactory;

    LayerViewProvider(VideoPlayerFragment playerFragment, EventBus eventBus) {
        super();

        mPlayerFragment = playerFragment;
        mEventBus = eventBus;

        mFactory = createFactory(null); // default factory
    }

    public void setDataSource(DataSource dataSource) {
        mFactory = createFactory(dataSource);
    }

    private LayerFactory createFactory(DataSource dataSource) {
        LayerFactory factory;
        // Ads and a missing source share the base factory, and the null test comes first so isLive
        // is never called on null.
        if (dataSource == null || dataSource instanceof AdDataSource) { // empty
            factory = new BaseLayerFactory(mPlayerFragment, mEventBus);
        } else if (dataSource.isLive()) { // live
            factory = new LiveControlsLayerFactory(mPlayerFragment, mEventBus);
        } else { // plain VOD
            factory = new PlainControlsLayerFactory(mPlayerFragment, mEventBus);
        }
        return factory;
    }

    public LayerView create(OverlayController.Layer layer) {
        LayerView view;
        // Each listed layer maps to one factory method; createEmpty is reached only by a Layer
        // constant with no case here.
        switch (layer) {
            case IDLE:
                view = mFactory.createIdle();
                break;
            case LOADING:
                view = mFactory.createLoading();
                break;
            case PLAYBACK:
                view = mFactory.createPlayback();
                break;
            case CONTROLS:
                view = mFactory.createControls();
                break;
            case ERROR:
                view = mFactory.createError();
                break;
            default:
                view = mFactory.createEmpty();
                break;
        }
        return view;
    }
}
