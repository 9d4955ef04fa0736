// Stand-in for androidx.appcompat's AppCompatActivity: a platform Activity whose support action
// bar is the platform action bar, set from a Toolbar; activity results registered with
// registerForActivityResult come back to their callbacks through onActivityResult.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class AppCompatActivity extends Activity {
    private static final int FIRST_RESULT_REQUEST = 0xA000;
    private final List<ActivityResultCallback<ActivityResult>> resultCallbacks = new ArrayList<>();

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultContracts.StartActivityForResult contract,
            ActivityResultCallback<ActivityResult> callback) {
        // In this stub, request codes count up from 0xA000 in registration order. Androidx instead
        // has its ActivityResultRegistry generate the codes.
        int requestCode = FIRST_RESULT_REQUEST + resultCallbacks.size();
        resultCallbacks.add(callback);
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent input) {
                startActivityForResult(input, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index = requestCode - FIRST_RESULT_REQUEST;
        if (index >= 0 && index < resultCallbacks.size()) resultCallbacks.get(index).onActivityResult(new ActivityResult(resultCode, data));
    }
}
