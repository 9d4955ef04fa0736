package engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Recycles resources. A resource handed in while another one is being recycled is
 * posted to the main thread instead of being recycled reentrantly.
 */
class ResourceReleaser {

  private final Handler handler = new Handler(Looper.getMainLooper(), new ReleaseCallback());
  private boolean isReleasing;

  /**
   * Recycling may call back into release on the same thread. The lock is reentrant, so isReleasing
   * sends that nested resource to the main thread instead.
   */
  synchronized void release(Resource<?> resource) {
    if (!isReleasing) {
      isReleasing = true;
      resource.recycle();
      isReleasing = false;
    } else {
      handler.obtainMessage(1, resource).sendToTarget();
    }
  }

  private static final class ReleaseCallback implements Handler.Callback {
    ReleaseCallback() {}

    @Override
    public boolean handleMessage(Message message) {
      // Only messages with what == 1 carry a resource. Any other message is reported as unhandled.
      if (message.what == 1) {
        ((Resource<?>) message.obj).recycle();
        return true;
      }
      return false;
    }
  }
}
