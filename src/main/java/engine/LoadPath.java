/*
 * Holds the decode paths for one pairing of data, resource and transcode classes and tries them in
 * order on one data rewinder until one returns a resource. load borrows a throwable list from the
 * pool, and tryLoadPaths adds each path's GlideException to it. If every path fails, those
 * exceptions become the causes of one GlideException that names the three classes.
 */
package engine;

import androidx.core.util.Pools;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.util.Preconditions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A class for managing and attempting to load data using multiple {@link DecodePath}s. */
public class LoadPath<Data, ResourceType, Transcode> {
    private final Class<Data> dataClass;
    private final List<? extends DecodePath<Data, ResourceType, Transcode>> decodePaths;
    private final Pools.Pool<List<Throwable>> listPool;
    private final String failureMessage;

    public LoadPath(Class<Data> dataClass, Class<ResourceType> resourceClass, Class<Transcode> transcodeClass,
             List<DecodePath<Data, ResourceType, Transcode>> decodePaths, Pools.Pool<List<Throwable>> listPool) {
        this.dataClass = dataClass;
        this.listPool = listPool;
        // An empty list fails here at construction, so load always has at least one path to try.
        this.decodePaths = Preconditions.checkNotEmpty(decodePaths);
        // Example: InputStream, Bitmap and Drawable classes give "Failed
        // LoadPath{InputStream->Bitmap->Drawable}".
        failureMessage = "Failed LoadPath{" + dataClass.getSimpleName() + "->"
                + resourceClass.getSimpleName() + "->" + transcodeClass.getSimpleName() + "}";
    }

    /**
     * Decodes with the first decode path that yields a resource. The throwables list is passed to
     * listPool.release in the finally block, on success and on failure alike.
     */
    public Resource<Transcode> load(
            DataRewinder<Data> rewinder,
            Options options,
            int width,
            int height,
            DecodePath.DecodeCallback<ResourceType> decodeCallback) throws GlideException {
        List<Throwable> throwables = Preconditions.checkNotNull(listPool.acquire());
        try {
            return tryLoadPaths(rewinder, options, width, height, decodeCallback, throwables);
        } finally {
            listPool.release(throwables);
        }
    }

    private Resource<Transcode> tryLoadPaths(
            DataRewinder<Data> rewinder,
            Options options,
            int width,
            int height,
            DecodePath.DecodeCallback<ResourceType> decodeCallback,
            List<Throwable> exceptions) throws GlideException {
        Resource<Transcode> result = null;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = decodePaths.size(); i < size; i++) {
            DecodePath<Data, ResourceType, Transcode> path = decodePaths.get(i);
            try {
                result = path.decode(rewinder, width, height, options, decodeCallback);
            } catch (GlideException e) {
                exceptions.add(e);
            }
            // The first non-null result ends the loop, so later paths are not tried.
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            // The causes are copied because the exceptions list is passed to listPool.release once
            // load returns.
            throw new GlideException(failureMessage, new ArrayList<>(exceptions));
        }
        return result;
    }

    @Override
    public String toString() {
        return "LoadPath{"
                + "decodePaths=" + Arrays.toString(decodePaths.toArray())
                + '}';
    }
}
