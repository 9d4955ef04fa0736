// Stand-in for Play Core's InstallState.
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();
}
