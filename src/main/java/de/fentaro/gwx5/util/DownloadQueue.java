/*
 * Process-wide map of download tasks keyed by a gguid string, reached through the synchronized
 * getInstance. The constructor records itself as that single instance. The query methods return
 * null for unknown keys instead of failing, and cancelAll cancels every task before clearing file
 * cache areas.
 */
package de.fentaro.gwx5.util;

import android.os.AsyncTask;

import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.provider.ServerCalls;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class DownloadQueue extends HashMap<String, ServerCalls.DownloadTask> {

  private static DownloadQueue instance;

  private DownloadQueue() {
    instance = this;
  }

  public static synchronized DownloadQueue getInstance() {
    if (instance == null) instance = new DownloadQueue();
    return instance;
  }

  public AsyncTask.Status getStatus(String gguid) {
    return containsKey(gguid) ? get(gguid).getStatus() : null;
  }
  
  public String getMimeType(String gguid) {
    return containsKey(gguid) ? get(gguid).getMimeType() : null;
  }
  
  public File getFile(String gguid) {
    return containsKey(gguid) ? get(gguid).getFile() : null;
  }

  public void cancel(String gguid, boolean mayInterruptIfRunning) {
    get(gguid).cancel(mayInterruptIfRunning);
  }
  
  public void cancelAll() {
	 try {
	  Collection<ServerCalls.DownloadTask> c = values();
		for(ServerCalls.DownloadTask task : c) {
			task.cancel(true);
		}
	  } finally {
		  // Because this sits in finally, the cache cleanup runs even when cancelling a task
		  // throws; the map entries themselves are not removed here.
		  FileCache.clear(1);
		  FileCache.clear(0);
		  FileCache.clear(5);
		  FileCache.clearOld(2, 7); // - remove old entries
	  } 
  }
}
