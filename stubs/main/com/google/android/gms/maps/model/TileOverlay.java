// Stand-in for com.google.android.gms.maps.model.TileOverlay (play-services-maps).
package com.google.android.gms.maps.model;

/** A tile layer on a GoogleMap. */
public final class TileOverlay {
    private final Runnable remover;

    /** Made by GoogleMap.addTileOverlay; remover takes this overlay off that map. */
    public TileOverlay(Runnable remover) {
        this.remover = remover;
    }

    /** Takes the overlay off its map; doing it again, or after GoogleMap.clear(), does nothing. */
    public void remove() {
        remover.run();
    }
}
