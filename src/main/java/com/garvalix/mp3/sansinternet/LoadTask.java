package com.garvalix.mp3.sansinternet;

import android.os.AsyncTask;

/**
 * A track-info task a screen holds while the "getting track info" dialog shows: an
 * AssetInfoTask, LocalInfoTask or RemoteInfoTask. Each calls its listener from onPostExecute,
 * so on the UI thread, and not at all once cancelled.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
