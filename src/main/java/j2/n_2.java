package j2;

/** Turns a model into the data fetcher that loads it. */
public interface n_2<Model, Data> {
  a_2<Data> b(Model model, int width, int height, b2.h_2 options);

  /** The fetcher for one model. */
  class a_2<Data> {
    public final c2.d_2<Data> c;

    public a_2(c2.d_2<Data> fetcher) {
      this.c = fetcher;
    }
  }
}
