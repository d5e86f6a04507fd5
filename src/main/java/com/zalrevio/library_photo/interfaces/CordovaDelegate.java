/*
 * Host hooks: turn a non-null path string into a Uri, and launch an Intent for a result tagged
 * with a request code.
 */
package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

public interface CordovaDelegate {

    Uri parse(@NonNull String path);

    void startActivityForResultImpl(@RequiresPermission Intent intent, int requestCode);
}
