// Stand-in for androidx.activity's ActivityResultContracts: StartActivityForResult starts the given
// intent and hands back its result as an ActivityResult.
package androidx.activity.result.contract;

public final class ActivityResultContracts {

    public static final class StartActivityForResult {
    }
}
