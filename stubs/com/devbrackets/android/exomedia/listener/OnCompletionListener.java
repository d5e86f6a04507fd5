// Stand-in for ExoMedia 4 (com.devbrackets.android:exomedia), which no registry here serves.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
