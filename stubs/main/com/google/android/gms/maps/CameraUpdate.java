// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move, made by CameraUpdateFactory and carried out by GoogleMap.moveCamera. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, for a map view of width x height pixels. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return new CameraPosition(target, WebMercator.clampZoom(zoom), current.tilt, current.bearing);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        }
        int freeWidth = width - 2 * padding;
        int freeHeight = height - 2 * padding;
        if (freeWidth <= 0 || freeHeight <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = WebMercator.x(bounds.southwest.longitude);
        double east = WebMercator.x(bounds.northeast.longitude);
        double spanX = east - west;
        if (spanX < 0) {
            spanX += 1.0; // the bounds cross the 180th meridian
        }
        double top = WebMercator.y(bounds.northeast.latitude);
        double bottom = WebMercator.y(bounds.southwest.latitude);
        double spanY = bottom - top;

        // At zoom z the world is 256dp * 2^z wide: pick the largest z at which both spans fit.
        double worldAtZoom0 = WebMercator.TILE_DP * density;
        double fit = WebMercator.MAX_ZOOM;
        if (spanX > 0) {
            fit = Math.min(fit, log2(freeWidth / (spanX * worldAtZoom0)));
        }
        if (spanY > 0) {
            fit = Math.min(fit, log2(freeHeight / (spanY * worldAtZoom0)));
        }
        double centerX = west + spanX / 2.0;
        if (centerX >= 1.0) {
            centerX -= 1.0;
        }
        LatLng center = new LatLng(WebMercator.latitude((top + bottom) / 2.0), WebMercator.longitude(centerX));
        return new CameraPosition(center, WebMercator.clampZoom((float) fit), current.tilt, current.bearing);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
