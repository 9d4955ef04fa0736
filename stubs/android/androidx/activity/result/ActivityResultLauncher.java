// Stand-in for androidx.activity's ActivityResultLauncher: launches its contract's input.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
