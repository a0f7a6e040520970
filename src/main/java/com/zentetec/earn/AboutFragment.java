/*
 * Builds the about screen from its layout, fills the version text from the installed package's
 * version name, and collapses the activity's bottom bar each time the screen resumes.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetec.earn.utils.CleanupFragment;

/**
 * The about page: app name, version and what the app does.
 */
public class AboutFragment extends CleanupFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_frag, null);
        // Stays empty if the package lookup throws, and an empty string still goes through the
        // main_version format. A null version name leaves the text blank.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        ((TextView) view.findViewById(R.id.aboutVersionTV)).setText(version == null ? "" : getString(R.string.main_version, version));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity()).hideBottomBar();
    }

    @Override
    public void release() {
    }
}
