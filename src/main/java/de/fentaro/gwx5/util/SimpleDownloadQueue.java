package de.fentaro.gwx5.util;

import de.fentaro.gwx5.provider.ServerCalls;

import java.util.HashMap;

/**
 * A process-wide map from gguid to its image download task; the image twin of DownloadQueue.
 */
public class SimpleDownloadQueue extends HashMap<String, ServerCalls.DownloadImagesTask> {

  private static SimpleDownloadQueue instance;

  private SimpleDownloadQueue() {
    instance = this;
  }

  public static synchronized SimpleDownloadQueue getInstance() {
    if (instance == null) instance = new SimpleDownloadQueue();
    return instance;
  }

  /**
   * The gguid must be queued, otherwise get() returns null and this throws.
   */
  public void cancel(String gguid, boolean mayInterruptIfRunning) {
    get(gguid).cancel(mayInterruptIfRunning);
  }
}
