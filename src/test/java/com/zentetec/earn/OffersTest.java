/*
 * Exercises the offer tabs end to end. The offer list loads, and rows are tapped to expand pages,
 * open offer details, start tasks and open web offers. Results are checked in UserPrefs, in
 * started intents and in the backend's per-user records. openOffers or openTrackingPage must run
 * first in each test because they set the fields the other helpers read. Started services are
 * driven by hand through a ServiceController and destroyed at the end. Delayed work, such as the
 * first page opening by itself or a stalled tracking page giving up, is fired by advancing the
 * main looper by set amounts.
 */
package com.zentetec.earn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 offer list, J6 offer details and task tracking, J7 special campaign, J8 in-progress tab. */
public class OffersTest extends BackendTest {

    private MainFragmentActivity main;
    /**
     * main is set by both setup helpers, but prefs only by openOffers, so task() needs openOffers
     * to have run.
     */
    private UserPrefs prefs;

    /** Signs in (phone state allowed: the task report reads it) and waits for the offer list; its first page opens
     *  by itself after 1.5 s. */
    private TaskFragment openOffers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main = signIn("first@example.com");
        prefs = new UserPrefs(main);
        // The offer list fragment is read from the shown tabs' topFragment field.
        TaskFragment offers = shown(TabsFragment.class).topFragment;
        // Waits until the first load fills the list, then advances 1.6 s, 100 ms past the delay,
        // so the first page is already expanded.
        waitUntil(() -> offers.offersList.getAdapter().getItemCount() > 0);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        return offers;
    }

    /** Taps the list row showing this text (a page's subtitle or an offer's name). */
    private void tapRow(TaskFragment offers, String text) throws Exception {
        RecyclerView list = offers.offersList;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows are laid out only once scrolled into view, so each position is scrolled to and
            // the looper run before its holder is looked up; holders that come back null are
            // skipped.
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && shows(row.itemView, text)) {
                // The inner parentLL is clicked when the row has one, otherwise the whole row.
                View target = row.itemView.findViewById(R.id.parentLL);
                (target != null ? target : row.itemView).performClick();
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // No row matched, so the test fails with the text that was sought.
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // Depth-first: true if this view or any descendant is a TextView containing the text as a
        // substring, so "Fit Steps" also matches "Install Fit Steps".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The shown screen of this type, or null. */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only visible fragments count, so a screen still in the back stack beneath another is
            // not returned; the first match wins.
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    private JSONObject task(String campId) throws Exception {
        JSONObject tasks = backend.user(prefs.getUserId()).optJSONObject("offer_tasks");
        // Returns null when the user has no offer_tasks yet or none for this campaign, which the
        // waits use to detect the first report.
        return tasks == null ? null : tasks.optJSONObject(campId);
    }

    @Test
    public void aWebPageOpensTheUrlItsTypeNames() throws Exception {
        TaskFragment offers = openOffers();
        tapRow(offers, "More offers on the web");
        waitUntil(() -> shown(OfferWebFragment.class) != null);
        WebView web = (WebView) shown(OfferWebFragment.class).getView().findViewById(R.id.webview);
        // The expected URL is the web-offers base followed by the user id, a dash and the
        // mojo_clone_number string.
        assertEquals(prefs.getWebOffersUrl() + prefs.getUserId() + "-" + main.getString(R.string.mojo_clone_number),
                shadowOf(web).getLastLoadedUrl());
        // Opening the page must also report the web_offers type, which shows up in the user's
        // offer_type_reports.
        waitUntil(() -> String.valueOf(backend.user(prefs.getUserId()).opt("offer_type_reports"))
                .contains("web_offers"));
        // A load error that comes after the user left the page.
        main.onBackPressed();
        waitUntil(() -> shown(TabsFragment.class) != null);
        // The error is delivered to the client of the page already left; the test requires only
        // that handling it does not throw.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "timeout", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void offersLoadAPageExpandsAndStartingATaskStoresAndReportsIt() throws Exception {
        TaskFragment offers = openOffers();
        // Each offer page is one header row, and an expanded page adds one row per item.
        int pages = UserPrefs.offerPages.size();
        // The first page (install offers, 2 items) is open; opening quick tasks (2 items) closes it.
        assertEquals(pages + 2, offers.offersList.getAdapter().getItemCount());
        tapRow(offers, "Quick tasks");
        // The count stays at pages + 2 because quick tasks also has 2 items and only one page is
        // open at a time.
        assertEquals(pages + 2, offers.offersList.getAdapter().getItemCount());
        // An item from the first page is no longer shown, which confirms that page collapsed.
        assertTrue(!shows(offers.offersList, "Word Quest"));
        tapRow(offers, "Shop Smart");
        // Tapping a quick task stores its package and a click id made of the user id, the campaign
        // c301 and a suffix, then opens the store listing.
        assertEquals("com.example.shopsmart", prefs.getCurrentPackage());
        assertTrue(prefs.getClickId().startsWith(prefs.getUserId() + "-c301-"));
        assertEquals("market://details?id=com.example.shopsmart",
                shadowOf(main).getNextStartedActivity().getData().toString());
        waitUntil(() -> task("c301") != null);
        // The click id kept locally must equal the uniqueId the backend recorded for c301.
        assertEquals(prefs.getClickId(), task("c301").getString("uniqueId"));
    }

    @Test
    public void detailsFillAndInstallingThePackageCompletesTheTask() throws Exception {
        TaskFragment offers = openOffers();
        tapRow(offers, "Word Quest");
        waitUntil(() -> shown(OfferDetailFragment.class) != null);
        View details = shown(OfferDetailFragment.class).getView();
        // Details fill in asynchronously; four day rows mark them as loaded.
        waitUntil(() -> ((ViewGroup) details.findViewById(R.id.daysOffersLL)).getChildCount() == 4);
        assertTrue(shows(details, "Try the app for 3 days"));
        assertTrue(shows(details.findViewById(R.id.detailedInstructionTV), "Open it again on the days below"));
        details.findViewById(R.id.installTV).performClick();
        // Install only asks for the tracking service, so the service is built and started by hand
        // from the captured intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        waitUntil(() -> task("c201") != null);

        main.onBackPressed();
        waitUntil(() -> shown(TabsFragment.class) != null);
        // The extra 100 ms lets the in-progress panel refresh after the tabs are shown again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shows(main.findViewById(R.id.inProgressTaskLL), "com.example.wordquest"));
        assertTrue(shows(main.findViewById(R.id.inProgressTaskLL), main.getString(R.string.task_in_progress)));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.wordquest";
        // Registering the package with the shadowed package manager makes it appear installed; 5 s
        // of looper time lets the service's delayed work see it.
        shadowOf(main.getPackageManager()).installPackage(installed);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("complete", prefs.getTaskStatus());
        waitUntil(() -> task("c201").getString("status").equals("complete"));
        // The service is ended once its effect has been checked.
        service.destroy();
    }

    @Test
    public void theInProgressTabShowsTheTaskStartedFromDetailsAndNoneAfterACancel() throws Exception {
        TaskFragment offers = openOffers();
        // A quick task is started first; then the install page is reopened and one of its offers
        // started from details, so the in-progress panel must show the later task.
        tapRow(offers, "Quick tasks");
        tapRow(offers, "Shop Smart");
        tapRow(offers, "Install apps and earn");
        tapRow(offers, "Fit Steps");
        waitUntil(() -> shown(OfferDetailFragment.class) != null);
        shown(OfferDetailFragment.class).getView().findViewById(R.id.installTV).performClick();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        main.onBackPressed();
        waitUntil(() -> shown(TabsFragment.class) != null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View tab = main.findViewById(R.id.inProgressTaskLL);
        for (String text : new String[] {"Install Fit Steps", "create an account", "com.example.fitsteps"})
            assertTrue(text, shows(tab, text));
        // The in-progress reward must read "Rs 15" for this offer.
        assertEquals("Rs 15", ((TextView) tab.findViewById(R.id.inProgressRewardTV)).getText().toString());

        // Tapping the same offer again while its task is in progress brings up a dialog whose
        // cancel button is pressed next.
        tapRow(offers, "Fit Steps");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick();
        // Cancelling must mark the task failed on the backend and clear the locally stored task
        // status.
        waitUntil(() -> task("c202").getString("status").equals("fail") && prefs.getTaskStatus().isEmpty());
        main.onBackPressed();
        waitUntil(() -> shown(TabsFragment.class) != null);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With no task left, the in-progress panel is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.inProgressTaskLL).getVisibility());
        service.destroy();
    }

    /** Opens the special campaign by its launch link, taps install and waits for its tracking page. */
    private void openTrackingPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The campId extra on the launch intent makes sign-in go on to that campaign's details.
        ActivityController<LoginActivity> launch = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("campId", "sp1")).create();
        // Named networks, as BackendTest.startLogin gives them (LoginActivity reads the names).
        ConnectivityManager connectivity = (ConnectivityManager) launch.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        // The lifecycle resumes only after the network names are set, so LoginActivity reads them.
        LoginActivity login = launch.start().postCreate(null).resume().visible().get();
        ((Spinner) login.findViewById(R.id.SpEmail)).setSelection(0);
        login.findViewById(R.id.btSignin).performClick();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; the main activity is
        // built from that intent so the campId carries over.
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        main = Robolectric.buildActivity(MainFragmentActivity.class, next[0]).setup().get();
        // Waits for the campaign's details by app name, then for its package, before install may
        // be tapped.
        waitUntil(() -> shown(OfferDetailFragment.class) != null && ((TextView) shown(OfferDetailFragment.class)
                .getView().findViewById(R.id.appNameTV)).getText().toString().equals("Cricket Live"));
        OfferDetailFragment details = shown(OfferDetailFragment.class);
        waitUntil(() -> details.offer.packageName != null);
        details.getView().findViewById(R.id.installTV).performClick();
        waitUntil(() -> shown(OfferWebFragment.class) != null);
    }

    @Test
    public void aLaunchLinkOpensTheSpecialCampaignWhoseStalledTrackingPageGivesUp() throws Exception {
        openTrackingPage();
        // Nine seconds of looper time passes the stalled page's give-up delay; the page must then
        // close and show the error toast.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        waitUntil(() -> shown(OfferWebFragment.class) == null);
        assertEquals(main.getString(R.string.something_wrong_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPressedAsTheStalledPageGivesUpLeavesIt() throws Exception {
        openTrackingPage();
        // Back is pressed once the page has given up, before its message is shown.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs at the 9 s mark alongside the give-up and spins in real time, for at most 5 s,
            // while the queue is idle, so back is pressed once the give-up has queued its
            // follow-up.
            long end = System.currentTimeMillis() + 5000;
            while (Looper.myQueue().isIdle() && System.currentTimeMillis() < end) Thread.onSpinWait();
            main.onBackPressed();
        }, 9000);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // Back must still leave the page even though the give-up is closing it at the same time.
        assertTrue(shown(OfferWebFragment.class) == null);
    }
}
