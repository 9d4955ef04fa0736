package engine;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataRewinder;

/** Decodes data of one class into a resource and transcodes it. */
public interface DecodePath<Data, ResourceType, Transcode> {
  Resource<Transcode> decode(DataRewinder<Data> rewinder, int width, int height, Options options,
      DecodeCallback<ResourceType> callback) throws GlideException;

  /** Told of each decoded resource. */
  interface DecodeCallback<ResourceType> {}
}
