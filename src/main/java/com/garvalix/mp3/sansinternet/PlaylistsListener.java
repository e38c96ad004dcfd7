/*
 * Callback that receives an available list and a selected list together when the lists are
 * updated.
 */
package com.garvalix.mp3.sansinternet;

import java.util.List;

public interface PlaylistsListener {

    public abstract void onListsUpdated(List available, List selected);
}
