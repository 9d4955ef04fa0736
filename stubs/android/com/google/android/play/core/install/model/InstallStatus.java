// Stand-in for Play Core's InstallStatus codes.
package com.google.android.play.core.install.model;

public class InstallStatus {
    public static final int DOWNLOADED = 11;
}
