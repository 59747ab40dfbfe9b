// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The map of a SupportMapFragment: its camera and its tile overlays, drawn by the fragment's view. */
public final class GoogleMap {
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), WebMercator.MIN_ZOOM, 0f, 0f);
    private final List<Layer> layers = new ArrayList<>();
    private MapTileView view;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        int width = view == null ? 0 : view.getWidth();
        int height = view == null ? 0 : view.getHeight();
        float density = view == null ? 1f : view.getResources().getDisplayMetrics().density;
        camera = update.apply(camera, width, height, density);
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Removes every overlay from the map. */
    public void clear() {
        layers.clear();
        redraw();
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // Only the options' tile provider is used, and its getTile runs on the drawing thread
        // inside onDraw rather than on background threads as in the real map.
        Layer layer = new Layer(options.getTileProvider());
        layers.add(layer);
        redraw();
        return layer.overlay;
    }

    void setView(MapTileView view) {
        this.view = view;
    }

    List<Layer> layers() {
        return layers;
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** One overlay: its provider and the tiles already decoded from it. */
    final class Layer implements Runnable {
        final TileOverlay overlay = new TileOverlay(this);
        private final TileProvider provider;
        /**
         * Decoded tiles, including NO_TILE stored as null, are kept for the overlay's whole life,
         * because there is no clearTileCache as on the real TileOverlay.
         */
        private final Map<String, Bitmap> decoded = new HashMap<>();

        Layer(TileProvider provider) {
            this.provider = provider;
        }

        /** TileOverlay.remove(). */
        @Override
        public void run() {
            if (layers.remove(this)) {
                redraw();
            }
        }

        /** The tile's image, or null where the provider has none. */
        Bitmap tile(int x, int y, int zoom) {
            String key = zoom + "/" + x + "/" + y;
            if (decoded.containsKey(key)) {
                return decoded.get(key);
            }
            Tile tile = provider.getTile(x, y, zoom);
            if (tile == null) {
                return null; // not available yet: ask again at the next draw
            }
            Bitmap bitmap = null;
            if (tile != TileProvider.NO_TILE && tile.data != null) {
                bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
            }
            decoded.put(key, bitmap);
            return bitmap;
        }
    }
}
