/*
 * Callback interface that receives a finished load as a list of RSSEntry objects, plus a separate
 * onConnectionInternet signal.
 */
package com.melmelor.cheatsformk.interfaces;

import com.melmelor.cheatsformk.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> feedEntries);

    void onConnectionInternet();
}
