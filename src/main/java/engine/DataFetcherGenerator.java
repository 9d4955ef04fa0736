/*
 * Describes the step a load repeats: startNext tries to begin a fetch, and the callback hears
 * either the fetched data with its source and attempted keys, or the failure.
 */
package engine;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.data.DataFetcher;

/** Finds and starts a data fetcher for a load. */
interface DataFetcherGenerator {
  boolean startNext();

  void cancel();

  interface FetcherReadyCallback {
    void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> fetcher,
        DataSource dataSource, Key attemptedKey);

    void onDataFetcherFailed(Key attemptedKey, Exception e, DataFetcher<?> fetcher,
        DataSource dataSource);
  }
}
