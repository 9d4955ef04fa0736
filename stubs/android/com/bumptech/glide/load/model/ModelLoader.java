// Stand-in for Glide's ModelLoader (com.github.bumptech.glide:glide): the members that the engine
// calls.
package com.bumptech.glide.load.model;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;

/** Turns a model into the data fetcher that loads it. */
public interface ModelLoader<Model, Data> {
  LoadData<Data> buildLoadData(Model model, int width, int height, Options options);

  /** The fetcher for one model. */
  class LoadData<Data> {
    public final DataFetcher<Data> fetcher;

    public LoadData(DataFetcher<Data> fetcher) {
      this.fetcher = fetcher;
    }
  }
}
