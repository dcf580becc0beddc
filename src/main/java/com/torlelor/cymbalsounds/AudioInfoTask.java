package com.torlelor.cymbalsounds;

import android.os.AsyncTask;

/**
 * The common type of the screen's track info tasks (FileTrackInfoTask, StreamTrackInfoTask,
 * RemoteTrackInfoTask): one source in, one result out, handed to the task's listener on the main
 * thread. A cancelled task calls no listener.
 */
public abstract class AudioInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {
}
