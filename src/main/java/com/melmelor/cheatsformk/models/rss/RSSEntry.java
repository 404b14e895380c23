package com.melmelor.cheatsformk.models.rss;

/**
 * One entry of a loaded feed, as handed to IAsyncTask.onLoadFinished.
 */
public class RSSEntry {
}
