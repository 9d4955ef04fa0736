// Stand-in for Glide's DataFetcher (com.github.bumptech.glide:glide): the members that the engine
// calls; the priority is a plain int.
package com.bumptech.glide.load.data;

/** Loads data of one class for a load, reporting to a callback. */
public interface DataFetcher<T> {
  Class<T> getDataClass();

  void loadData(int priority, DataCallback<? super T> callback);

  void cancel();

  /** Told when the data is ready or its load failed. */
  interface DataCallback<T> {
    void onDataReady(T data);

    void onLoadFailed(Exception e);
  }
}
