package com.velsaza.hussainalhassmi;

import android.app.Service;

/**
 * Base of the playback service. It keeps the playlist that it plays from; the playlist managers
 * tell it when a playlist has been loaded or expanded.
 */
public abstract class AudioService extends Service
{
    /** The playlist that playback plays from, handed in by PLAY. */
    static Playlist playlist;

    /** A freshly loaded copy replaces the playlist held under the same id. */
    static synchronized void onPlaylistLoaded(Playlist loaded)
    {
        if (loaded != null && playlist != null && loaded.id != null && loaded.id.equals(playlist.id))
        {
            playlist = loaded;
        }
    }

    /**
     * Handed the playlist as it was before expansion: the copy held under its id is dropped, so
     * the next PLAY brings the expanded one.
     */
    static synchronized void onPlaylistExpanded(Playlist beforeExpansion)
    {
        if (beforeExpansion != null && playlist != null && beforeExpansion.id != null
                && beforeExpansion.id.equals(playlist.id))
        {
            playlist = null;
        }
    }
}
