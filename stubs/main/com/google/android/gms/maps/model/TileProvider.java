// Stand-in for com.google.android.gms.maps.model.TileProvider (play-services-maps).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at x, y, zoom (null instead means "not available yet"). */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
