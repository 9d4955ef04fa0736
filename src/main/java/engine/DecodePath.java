package engine;

/** Decodes data of one class into a resource and transcodes it. */
public interface DecodePath<Data, ResourceType, Transcode> {
  Resource<Transcode> a(c2.e_2<Data> rewinder, int width, int height, b2.h_2 options,
      DecodeCallback<ResourceType> callback) throws GlideException;

  /** Told of each decoded resource. */
  interface DecodeCallback<ResourceType> {}
}
