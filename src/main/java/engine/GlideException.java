package engine;

import java.util.List;

/** A failed load; each failed attempt is kept as a suppressed cause. */
public final class GlideException extends Exception {
  public GlideException(String message, List<Throwable> causes) {
    super(message);
    for (Throwable cause : causes) {
      addSuppressed(cause);
    }
  }
}
