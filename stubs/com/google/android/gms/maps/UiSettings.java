// Stand-in for Google Maps' UiSettings (play-services-maps): of the map's own controls only the zoom
// buttons are drawn here, at the bottom right of the map view; the other settings are accepted and
// dropped.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

public final class UiSettings {
    private final GoogleMap map;
    private ZoomControls zoomControls;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        if (zoomControls == null) {
            zoomControls = new ZoomControls(map.view.getContext());
            zoomControls.setOnZoomInClickListener(v -> map.animateCamera(CameraUpdateFactory.zoomIn()));
            zoomControls.setOnZoomOutClickListener(v -> map.animateCamera(CameraUpdateFactory.zoomOut()));
            ((ViewGroup) map.view).addView(zoomControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
        zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
