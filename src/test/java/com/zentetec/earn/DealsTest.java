/*
 * Drives the deals, shops, gift card and free data tabs against the test backend: each test signs
 * in, finds its tab's index in the stored tab list and moves the static pager there. showTab fills
 * the main and position fields that find, frame and later pager moves rely on, so it runs first in
 * each test. list polls until a tab's RecyclerView holds an exact item count before reading view
 * holders, since items arrive from the backend asynchronously. The free-data tests use a
 * TrafficStats shadow whose byte count the test sets to fake an installed app's received traffic.
 */
package com.zentetec.earn;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetec.earn.reciever.DataUsageCalculatorService;
import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deals, shops, gift card and free data tabs (J9 to J12), reached through the tab pager as a user does. */
public class DealsTest extends BackendTest {

    /** The traffic the device counted for the free-data app's uid. */
    @Implements(TrafficStats.class)
    public static class AppTraffic extends ShadowTrafficStats {
        /**
         * Received bytes reported for uid 10123, the uid the free-data test gives its installed
         * package; every other uid reads 0.
         */
        static long bytes;

        @Implementation
        protected static long getUidRxBytes(int uid) { return uid == 10123 ? bytes : 0; }

        /**
         * Sent bytes are always 0, so measured usage comes from bytes alone.
         */
        @Implementation
        protected static long getUidTxBytes(int uid) { return 0; }
    }

    /**
     * Both fields are set by showTab; position is reused to come back to the same tab after moving
     * the pager to item 0.
     */
    private MainFragmentActivity main;
    private int position;

    /** Signs in and moves the pager to the tab with this id, as a swipe does; returns that tab's fragment. */
    private <T extends Fragment> T showTab(String id, Class<T> type) throws Exception {
        main = signIn("first@example.com");
        // Tabs are matched by their "id" value, not by their index, so a reordered tab list still
        // finds the right page.
        JSONArray tabs = new JSONArray(new UserPrefs(main).getTabs());
        // position ends at the first entry whose id matches; with no match, getJSONObject throws
        // once it runs past the end and the test fails.
        position = 0;
        while (!tabs.getJSONObject(position).getString("id").equals(id)) position++;
        TabsFragment.pager.setCurrentItem(position);
        // One frame lets the pager create and attach the tab's fragment before the child fragment
        // manager is searched.
        frame();
        // Returns the first child fragment of the requested type, or null when none is attached
        // yet, which makes later calls on it throw.
        for (Fragment f : find(TabsFragment.class).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Advances the main looper's clock by 100 ms, running posted and delayed work that falls due
     * in that time.
     */
    private void frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    @SuppressWarnings("unchecked")
    private <T> T find(Class<T> type) {
        // Only visible fragments count, so a TabsFragment covered by a details or web screen is
        // not returned; null when none match.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible()) return (T) f;
        return null;
    }

    private RecyclerView list(Fragment tab, int items) throws Exception {
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.dealsRV);
        // The count must equal items exactly; a list that overshoots never matches and the wait
        // fails after ten seconds.
        waitUntil(() -> list.getAdapter().getItemCount() == items);
        // One more frame so rows are laid out and findViewHolderForAdapterPosition returns holders
        // instead of null.
        frame();
        return list;
    }

    @Test
    public void dealCardOpensItsDetails() throws Exception {
        RecyclerView list = list(showTab("3", DealsFragment2.class), 2);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dealsCV).performClick();
        frame();
        View details = find(DealDetailsFragment.class).getView();
        assertEquals("ShoeMart", ((TextView) details.findViewById(R.id.dealName)).getText().toString());
        TextView link = (TextView) details.findViewById(R.id.dealLink);
        // The link must carry aff_id set to the signed-in user id followed by an underscore;
        // whatever follows the underscore is not checked.
        assertTrue(link.getText().toString().startsWith("https://shop.example.com/deals/shoes?aff_id=" + new UserPrefs(main).getUserId() + "_"));
        link.performClick();
        frame();
        // Tapping the link opens a WebViewFragment whose url field must equal the link text
        // exactly.
        assertEquals(link.getText().toString(), find(WebViewFragment.class).url);
        main.onBackPressed();
        frame();
        assertTrue(find(TabsFragment.class) != null);
    }

    @Test
    public void shopOpensItsWebLink() throws Exception {
        RecyclerView grid = list(showTab("4", DealsFragment4.class), 3);
        // Position 1 is the second of the three shops.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        frame();
        assertEquals("https://shop.example.com/soundhub", find(WebViewFragment.class).url);
        // Kept so a load error can be delivered to its WebViewClient after the fragment has been
        // left.
        WebView web = (WebView) find(WebViewFragment.class).getView().findViewById(R.id.webview);
        main.onBackPressed();
        frame();
        assertTrue(find(TabsFragment.class) != null);
        // A load error that comes after the user left the page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "timeout", "https://shop.example.com/soundhub");
    }

    @Test
    public void giftCardChoiceGoesToRedeem() throws Exception {
        Fragment tab = showTab("5", DealsFragment.class);
        // The wait reads the static UserPrefs.allGiftCards list that the tab fills from the
        // backend, not the view.
        waitUntil(() -> UserPrefs.allGiftCards.size() > 0);
        frame();
        assertEquals(1, ((ViewPager) tab.getView().findViewById(R.id.giftPager)).getAdapter().getCount()); // PayPal, Paytm, coupon are not gift cards
        tab.getView().findViewById(R.id.offerIV).performClick();
        // The latest dialog after tapping offerIV is the options list; its tvUpdateAge entry leads
        // to redeeming.
        Dialog options = ShadowDialog.getLatestDialog();
        options.findViewById(R.id.tvUpdateAge).performClick();
        frame();
        // A new dialog containing etnewPass must have replaced the options dialog.
        assertTrue(ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog().findViewById(R.id.etnewPass) != null);
    }

    @Test
    @Config(shadows = AppTraffic.class)
    public void freeDataUsageIsUploadedAndShown() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.quickchat";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.uid = 10123;
        // Installing a package with uid 10123 makes the shadowed TrafficStats report its bytes and
        // lets the tab treat the app as installed.
        shadowOf(context.getPackageManager()).installPackage(app);
        Fragment tab = showTab("6", DealsFragment3.class);
        RecyclerView list = list(tab, 2);
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Use 100MB & Get 100MB back", ((TextView) card.findViewById(R.id.appDescTV)).getText().toString());
        card.performClick();
        // The offer layout is the first child of content_frame; its last child is taken to be the
        // OK button.
        ViewGroup offer = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.content_frame)).getChildAt(0);
        offer.getChildAt(offer.getChildCount() - 1).performClick(); // the offer dialog's OK
        // Accepting stores the campaign key fd101 in the upload data kept by UserPrefs.
        waitUntil(() -> new UserPrefs(main).getUploadData().contains("fd101"));

        // the service the tab started measures the app's traffic while on mobile data
        Robolectric.buildService(DataUsageCalculatorService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        // Set after the service starts; six idle seconds let its delayed work read the new count
        // for uid 10123.
        AppTraffic.bytes = 5120000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // leaving the tab and coming back uploads the usage and shows the campaign's progress
        TabsFragment.pager.setCurrentItem(0);
        // Leaving and returning to the stored position triggers the tab's refresh, which uploads
        // the measured usage.
        TabsFragment.pager.setCurrentItem(position);
        waitUntil(() -> ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.appDescTV))
                .getText().toString().equals("5.0MB of 100MB added"));
        // Progress 5 is 5.0 MB out of 100 MB, as a percentage.
        assertEquals(5, ((ProgressBar) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dataProgress)).getProgress());
        // The backend's user record must now hold total_data 5.0, within 0.01.
        assertEquals(5.0, backend.user(new UserPrefs(main).getUserId()).getDouble("total_data"), 0.01);

        // the started campaign's app has no launcher activity: tapping it opens nothing
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // a campaign whose app is not installed opens its offer, whose details are fetched
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        frame();
        TextView name = (TextView) find(OfferDetailFragment.class).getView().findViewById(R.id.appNameTV);
        // The name arrives only once the offer details fetch is answered, so it is polled.
        waitUntil(() -> name.getText().toString().equals("Fit Steps"));
    }

    @Test
    public void storedCampaignsFollowTheServer() throws Exception {
        // Adds a second campaign fd10 to the backend catalogue before the tab loads, so the server
        // lists both.
        backend.catalogue.getJSONArray("free_data_campaigns").put(new JSONObject()
                .put("campaignKey", "fd10").put("appName", "Quick Notes").put("packageName", "com.example.quicknotes"));
        showTab("6", DealsFragment3.class);
        UserPrefs prefs = new UserPrefs(main);
        JSONObject started = new JSONObject().put("fd101", new JSONObject().put("use_data", 0))
                .put("fd10", new JSONObject().put("use_data", 0));
        // Marks both campaigns as started with zero usage on the backend; the tab reads this on
        // its next refresh.
        backend.user(prefs.getUserId()).put("free_data", started);
        TabsFragment.pager.setCurrentItem(0);
        TabsFragment.pager.setCurrentItem(position);
        waitUntil(() -> new JSONArray(prefs.getUploadData()).length() == 3); // keys, then both campaigns

        started.remove("fd101"); // the server ends one
        TabsFragment.pager.setCurrentItem(0);
        TabsFragment.pager.setCurrentItem(position);
        waitUntil(() -> new JSONArray(prefs.getUploadData()).length() == 2);
        // Element 0, the keys array, holds only fd10, so the ended campaign was dropped from local
        // storage as well.
        assertEquals("[\"fd10\"]", new JSONArray(prefs.getUploadData()).getJSONArray(0).toString());
    }
}
