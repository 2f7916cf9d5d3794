// Stand-in for Google Maps' CameraUpdate (play-services-maps): a camera change made by
// CameraUpdateFactory, applied by GoogleMap.animateCamera.
package com.google.android.gms.maps;

public final class CameraUpdate {
    interface Move {
        void applyTo(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
