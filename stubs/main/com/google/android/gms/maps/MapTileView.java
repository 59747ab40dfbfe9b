// Part of the stand-in for com.google.android.gms.maps.SupportMapFragment: the map's view, which draws the overlays' tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Draws, for the current camera, the 256dp tile grid at zoom floor(camera zoom) (scaled up by
 * the fractional part) with the camera target at the centre of the view, one overlay after the
 * other in the order they were added, over a plain background. There is no base map.
 */
final class MapTileView extends View {
    private static final int BACKGROUND = 0xFFE5E3DF;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();

    MapTileView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0 || map.layers().isEmpty()) {
            return;
        }
        // Tilt and bearing are ignored, so tiles are drawn flat and north-up, unlike Google Maps.
        CameraPosition camera = map.getCameraPosition();
        int zoom = (int) Math.floor(camera.zoom);
        int tiles = 1 << zoom;
        double tileSize = WebMercator.TILE_DP * getResources().getDisplayMetrics().density
                * Math.pow(2.0, camera.zoom - zoom);
        double left = WebMercator.x(camera.target.longitude) * tiles * tileSize - width / 2.0;
        double top = WebMercator.y(camera.target.latitude) * tiles * tileSize - height / 2.0;

        int firstX = (int) Math.floor(left / tileSize);
        int lastX = (int) Math.floor((left + width) / tileSize);
        int firstY = Math.max(0, (int) Math.floor(top / tileSize));
        int lastY = Math.min(tiles - 1, (int) Math.floor((top + height) / tileSize));

        for (GoogleMap.Layer layer : map.layers()) {
            for (int y = firstY; y <= lastY; y++) {
                for (int x = firstX; x <= lastX; x++) {
                    Bitmap bitmap = layer.tile(Math.floorMod(x, tiles), y, zoom);
                    if (bitmap == null) {
                        continue;
                    }
                    float l = (float) (x * tileSize - left);
                    float t = (float) (y * tileSize - top);
                    dst.set(l, t, (float) (l + tileSize), (float) (t + tileSize));
                    canvas.drawBitmap(bitmap, null, dst, paint);
                }
            }
        }
    }
}
