package engine;

/** Finds and starts a data fetcher for a load. */
interface DataFetcherGenerator {
  boolean startNext();

  void cancel();

  interface FetcherReadyCallback {
    void onDataFetcherReady(b2.f_2 sourceKey, Object data, c2.d_2<?> fetcher, b2.a_2 dataSource,
        b2.f_2 attemptedKey);

    void onDataFetcherFailed(b2.f_2 attemptedKey, Exception e, c2.d_2<?> fetcher,
        b2.a_2 dataSource);
  }
}
