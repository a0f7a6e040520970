/*
 * Shows the single stored task, or an empty message, and refreshes from UserPrefs whenever the
 * fragment resumes or its tab becomes visible. Each value is read fresh on every call; only the
 * view references from onCreateView are kept.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetec.earn.utils.DeviceUtils;
import com.zentetec.earn.utils.UserPrefs;

import java.text.DecimalFormat;

/**
 * In-progress tab: the task last started from the offer list or the offer details, as
 * TaskListAdapter, OfferDetailFragment and MyService stored it (title, note, reward, package,
 * status). The task counts as completed once its status says so or its package is installed.
 */
public class InProgressFragment extends Fragment {
    private UserPrefs prefs;
    private View taskView;
    private TextView emptyView;
    private TextView titleView;
    private TextView noteView;
    private TextView rewardView;
    private TextView packageView;
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.in_progress_frag, container, false);
        prefs = new UserPrefs(getActivity());
        taskView = view.findViewById(R.id.inProgressTaskLL);
        emptyView = (TextView) view.findViewById(R.id.inProgressEmptyTV);
        titleView = (TextView) view.findViewById(R.id.inProgressTitleTV);
        noteView = (TextView) view.findViewById(R.id.inProgressNoteTV);
        rewardView = (TextView) view.findViewById(R.id.inProgressRewardTV);
        packageView = (TextView) view.findViewById(R.id.inProgressPackageTV);
        statusView = (TextView) view.findViewById(R.id.inProgressStatusTV);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTask();
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // setMenuVisibility can run before onCreateView, when taskView and the other views do not
        // exist yet.
        if (visible && taskView != null)
            showTask();
        TabsFragment parent = (TabsFragment) getParentFragment();
        if (visible && parent != null && parent.topFragment != null)
            parent.topFragment.otherOffersView.setVisibility(View.GONE);
    }

    private void showTask() {
        String packageName = prefs.getCurrentPackage();
        // An empty stored package means there is no task: the empty view replaces the task row and
        // nothing else is read.
        if (packageName.length() == 0) {
            taskView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        taskView.setVisibility(View.VISIBLE);

        String title = prefs.getTaskTitle();
        // A blank title falls back to the package name.
        titleView.setText(title.trim().length() > 0 ? title : packageName);
        noteView.setText(Html.fromHtml(prefs.getTaskNote()));
        noteView.setVisibility(prefs.getTaskNote().trim().length() > 0 ? View.VISIBLE : View.GONE);
        // The reward counts in mojos when the currency name is "mojo" in any letter case, or is
        // empty. Otherwise the currency name goes before the amount.
        boolean isMojo = prefs.getCurrencyName().equalsIgnoreCase("mojo") || prefs.getCurrencyName().equals("");
        // At most two decimals, with trailing zeros dropped: 12.5 stays "12.5", 3.456 becomes
        // "3.46", and 10.0 becomes "10".
        String reward = new DecimalFormat("#.##").format(prefs.getReward());
        rewardView.setText(Html.fromHtml(isMojo ? reward + " " + getString(R.string.mojos)
                : prefs.getCurrencyName() + " " + reward));
        packageView.setText(packageName);

        String status = prefs.getTaskStatus();
        // An installed package counts as completed even when the stored status is "fail", because
        // that test comes first.
        if (status.equals("complete") || DeviceUtils.isPackageInstalled(packageName, getActivity()))
            statusView.setText(R.string.task_completed_inreview);
        else if (status.equals("fail"))
            statusView.setText(R.string.task_cancelled);
        else
            statusView.setText(R.string.task_in_progress);
    }
}
