/*
 * Base fragment that makes each subclass implement release() and calls it from onDestroy, after
 * the framework's own teardown.
 */
package com.zentetec.earn.utils;

import android.support.v4.app.Fragment;

public abstract class CleanupFragment extends Fragment {
    public abstract void release();

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
