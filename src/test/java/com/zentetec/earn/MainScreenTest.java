/*
 * Drives the main activity through Robolectric after a sign-in and checks which fragment sits in
 * the main container after taps on tabs, drawer rows, the popup menu, the coupon field and logout.
 * Each test starts from signIn, which yields the activity held in main, and the helpers read that
 * field. Any step that rebuilds the activity must therefore reassign main before looking views up.
 * The screen and dialogText helpers read state only after the main looper has run or a dialog is
 * shown. waitUntil is used wherever the outcome depends on a backend reply.
 */
package com.zentetec.earn;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (J2, J23): title bar, tabs, drawer, menu; the coupon (J3); logout and session expiry (J4). */
public class MainScreenTest extends BackendTest {

    /**
     * Activity under test, reassigned by each test and by every step that rebuilds the activity,
     * so the helpers read the newest one.
     */
    private MainFragmentActivity main;

    private Object screen() {
        // Pending main-looper work runs first, so fragment transactions committed by a click are
        // applied before the container is read; without this the previous screen would be
        // returned.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private String dialogText(int id) {
        // Reads a TextView in the most recently shown dialog; it throws if no dialog has been
        // shown yet or the id is not in it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Taps the title bar's menu button and pumps the drawer's slide (Robolectric never draws); true if open. */
    private boolean tapMenuButton() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
        // The prior state is remembered so the same helper can both open and close the drawer.
        boolean wasOpen = drawer.isDrawerOpen(GravityCompat.START);
        main.findViewById(R.id.menuIV).performClick();
        // Advances the clock 16 ms at a time, for up to 200 steps (3.2 s of simulated time), until
        // the open state differs from before the tap; computeScroll moves the drawer's scroller by
        // hand. If the state never flips, the unchanged state is returned and the caller's
        // assertion fails.
        for (int i = 0; i < 200 && drawer.isDrawerOpen(GravityCompat.START) == wasOpen; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void theMainScreenShowsItsPartsAndEachControlOpensWhatItNames() throws Exception {
        main = signIn("first@example.com");
        assertTrue(screen() instanceof TabsFragment);
        // The tab strip's first child holds one view per tab, so its child count is the number of
        // tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(6, tabs.getChildCount());
        assertEquals("SHOPS", ((TextView) tabs.getChildAt(3)).getText().toString());
        // Index 3 is the fourth tab, so clicking it must move the static pager to page 3.
        tabs.getChildAt(3).performClick();
        assertEquals(3, TabsFragment.pager.getCurrentItem());

        // the title bar's menu button opens the drawer with the user's header, and closes it
        assertTrue(tapMenuButton());
        // The drawer header must show the email saved in UserPrefs at sign-in.
        assertEquals(new UserPrefs(main).getEmail(), ((TextView) main.findViewById(R.id.emailId)).getText().toString());
        assertFalse(tapMenuButton());

        // rows and screens pair by index: each drawer row must open its fragment, and the back
        // arrow must return to the tabs before the next row is tried.
        int[] rows = {R.id.row_history, R.id.row_support, R.id.row_about, R.id.userDetailsRL, R.id.referralTR};
        Class<?>[] screens = {HistoryFragment.class, HelpFragment.class, AboutFragment.class,
                ProfileSettingsFragment.class, ReferralFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i], screen().getClass());
            main.findViewById(R.id.backIV).performClick();
            assertTrue(screen() instanceof TabsFragment);
        }
        // After the loop, back navigation must have restored the home title bar: menu button
        // shown, history tabs hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.menuIV).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.historyTabs).getVisibility());

        // a new user's balance (50) is enough for a recharge, so Payout and the bottom bar's Wallet open the recharge dialog
        main.findViewById(R.id.row_payout).performClick();
        assertTrue(dialogText(R.id.dialogTitle).startsWith("Recharge"));
        // The dialog is looked up again because getLatestDialog returns the newest one, which
        // checks that Wallet opened its own recharge dialog.
        main.findViewById(R.id.bottomWalletTV).performClick();
        assertTrue(dialogText(R.id.dialogTitle).startsWith("Recharge"));
    }

    @Test
    public void eachTabShowsThePageOfItsOwnIdAndAnUnreadableListTheTwoDefaults() throws Exception {
        main = signIn("first@example.com");
        // ids outside one to six are left out; an id that is no number makes the whole list fall back
        String[] stored = {"[{id:'7',name:'VIDEOS'},{id:'0',name:'TOP'},{id:'1',name:'OFFERS'},{id:'5',name:'GIFT CARDS'}]",
                "[{id:'1',name:'OFFERS'},{id:'x',name:'VIDEOS'}]"};
        // Worked case: the first list keeps only ids 1 and 5 (7 and 0 are out of range), giving
        // OFFERS then GIFT CARDS; the second hits the non-numeric id and yields the defaults NEW
        // and IN PROGRESS.
        String[][] titles = {{"OFFERS", "GIFT CARDS"}, {"NEW", "IN PROGRESS"}};
        Class<?>[][] pages = {{TaskFragment.class, DealsFragment.class}, {TaskFragment.class, InProgressFragment.class}};
        for (int i = 0; i < stored.length; i++) {
            new UserPrefs(main).setTabs(stored[i]);
            // The activity is rebuilt so that the tabs are read from the list just stored.
            main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
            ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
            assertEquals(2, tabs.getChildCount());
            for (int j = 0; j < 2; j++) {
                assertEquals(titles[i][j], ((TextView) tabs.getChildAt(j)).getText().toString());
                tabs.getChildAt(j).performClick();
                Fragment tab = null;
                // The selected page is the child fragment whose menu is visible, since the pager
                // adapter marks only its current page that way.
                for (Fragment f : ((TabsFragment) screen()).getChildFragmentManager().getFragments())
                    if (f.isMenuVisible()) tab = f;
                assertEquals(pages[i][j], tab.getClass());
            }
        }
    }

    @Test
    public void backInTheHomeWebPageStepsBackThenLeavesIt() throws Exception {
        main = signIn("first@example.com");
        main.findViewById(R.id.subMenuIV).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the Home item, because the shadowed popup
        // has no on-screen item to tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_home));
        assertTrue(screen() instanceof WebViewFragment2);
        WebView web = (WebView) ((WebViewFragment2) screen()).getView();
        assertEquals(UserPrefs.getHomeUrl(), shadowOf(web).getLastLoadedUrl());

        // the page loads, a link on it is tapped and loads (Robolectric's web view keeps the history it is told)
        String link = backend.baseUrl() + "web/default";
        shadowOf(web).pushEntryToHistory(UserPrefs.getHomeUrl());
        // The client is called as if a link on the page were tapped; the fragment must load it in
        // the same view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(link);
        // The first back steps back in the web view's history to the home URL; the second, with no
        // history left, closes the page and returns to the tabs.
        main.onBackPressed();
        assertTrue(screen() instanceof WebViewFragment2);
        assertEquals(UserPrefs.getHomeUrl(), web.getUrl());
        main.onBackPressed();
        assertTrue(screen() instanceof TabsFragment);
    }

    private void redeem(String code) {
        ((EditText) main.findViewById(R.id.couponET)).setText(code);
        main.findViewById(R.id.couponEnter).performClick();
    }

    @Test
    public void aCouponIsCreditedOnceAndAnEmptyOneAsksForACode() throws Exception {
        main = signIn("first@example.com");
        String userId = new UserPrefs(main).getUserId();
        double before = backend.user(userId).getDouble("balance");
        // The empty code is checked right away without waiting, so its toast is expected as soon
        // as the click returns.
        redeem("");
        assertEquals(main.getString(R.string.no_coupon_msg), ShadowToast.getTextOfLatestToast());
        redeem("WELCOME10");
        // The credit is confirmed both by the toast and by the backend's stored balance, which
        // must rise by exactly 10.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Coupon applied: 10"));
        assertEquals(before + 10, backend.user(userId).getDouble("balance"), 0.001);
        // The same code in lower case is reported as already used, so the check treats codes
        // regardless of case.
        redeem("welcome10");
        waitUntil(() -> "You have already used this coupon.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anExpiredSessionOrALogoutReturnsToSignIn() throws Exception {
        main = signIn("first@example.com");
        // Expiring the user's tokens on the backend makes the next authenticated request, the
        // coupon, come back as an expired session.
        backend.expireTokens(new UserPrefs(main).getUserId());
        redeem("FESTIVE25");
        // The dialog is polled with null checks because no dialog, or a different one, may be the
        // latest until the reply arrives.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass) != null
                && main.getString(R.string.session_expired_msg).equals(dialogText(R.id.tvoldpass)));
        // Confirming must start the sign-in activity and finish the main one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A fresh sign-in gives a new activity for the logout path, which uses the same confirm
        // dialog layout.
        main = signIn("first@example.com");
        main.findViewById(R.id.logoutIV).performClick();
        assertEquals(main.getString(R.string.want_logout_msg), dialogText(R.id.tvoldpass));
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageTypeInTheLaunchIntentOpensItsPage() throws Exception {
        // Only the signed-in state is needed here; the returned activity is dropped and a new one
        // is built from the intent.
        signIn("first@example.com");
        Intent intent = new Intent(context, MainFragmentActivity.class).putExtra("pageType", 5);
        main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        assertTrue(screen() instanceof HistoryFragment);

        // Deals (3) and Shops (14) open the tabs on that tab, which loads its items
        for (int type : new int[]{3, 14}) {
            // putExtra overwrites the earlier pageType on the same intent, so each pass builds an
            // activity from the new value.
            main = Robolectric.buildActivity(MainFragmentActivity.class, intent.putExtra("pageType", type)).setup().get();
            Fragment tab = null;
            for (Fragment f : ((TabsFragment) screen()).getChildFragmentManager().getFragments())
                if (f.isMenuVisible()) tab = f;
            assertEquals(type == 3 ? DealsFragment2.class : DealsFragment4.class, tab.getClass());
            RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.dealsRV);
            // The test expects 2 items for type 3 and 3 items for type 14 once the tab's load
            // completes.
            waitUntil(() -> list.getAdapter().getItemCount() == (type == 3 ? 2 : 3));
        }
    }
}
