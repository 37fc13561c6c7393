package com.solvivel.soyluna;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (a live stream's status, a file's tags), kept by a
 * screen while one runs so that it can cancel it. A cancelled lookup delivers nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
}
