/*
 * Hosts every screen in one container. showFragment swaps the screen, optionally onto the back
 * stack, and keeps the tab strips, drawer and title bar buttons in step; popBackFragment and
 * onBackPressed undo it. Public static flags let fragments say which web screen is resumed and
 * whether it takes back presses. A static main-thread handler lets background work refresh the
 * balance row. The activity also owns the shared progress dialog, the lazily made
 * WalletPayoutManager, the balance checks behind the wallet item, and the offer wall entry points.
 */
package com.zentetec.earn;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetec.earn.utils.BottomBarHelper;
import com.zentetec.earn.utils.PageFactory;
import com.zentetec.earn.utils.TitleBar;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.PagerSlidingTabStrip;

import offerwall.OfferWallActivity;

/**
 * The main screen every fragment runs in: title bar, drawer, tab strips, bottom bar and the shared
 * progress dialog.
 */
public class MainFragmentActivity extends ActionBarActivity implements View.OnClickListener {

    /** Set by a resumed web view fragment: it takes the back press first (see onBackPressed). */
    public static boolean hasBackStackHandler;
    /**
     * Each flag is set by its own web fragment while resumed, and onBackPressed only asks a
     * fragment of the matching type.
     */
    public static boolean webViewFragmentResumed;
    public static boolean offerWebFragmentResumed;
    public static boolean webViewFragment2Resumed;
    public static boolean loadHomeFirst;
    public static boolean skipLogin;
    /**
     * Follows this activity's onResume and onPause, so static readers can tell whether the main
     * screen is in front.
     */
    public static boolean isPaused;

    /**
     * Static so code without an activity reference can reach it through getUpdateHandler. It is
     * null until the first onCreate and replaced by each later one.
     */
    private static Handler updateHandler;

    /**
     * Null until the gift card tab or the wallet item needs it; both create it on first use.
     */
    public WalletPayoutManager payoutManager;
    public MenuFragment navigationMenu;
    public PagerSlidingTabStrip tabStrip;
    public PagerSlidingTabStrip secondTabStrip;
    public BottomBarHelper bottomBarHelper;
    public boolean offersLoaded;
    private TitleBar titleBar;

    private ProgressDialog progressDialog;
    private UserPrefs userPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        userPrefs = new UserPrefs(this);
        // Bound to the main looper, so a post from a background thread still updates views on the
        // UI thread. handleMessage ignores msg.what, so any message refreshes the balance row. It
        // is made before startBackgroundParts, which reports to it.
        updateHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 0: the country is known; the balance row shows what goes with it.
                updateBalanceText();
            }
        };
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        titleBar = TitleBar.create(this);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        secondTabStrip = (PagerSlidingTabStrip) findViewById(R.id.historyTabs);
        bottomBarHelper = new BottomBarHelper((ViewGroup) findViewById(R.id.bottomBar), this);

        navigationMenu = new MenuFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.navigationDrawer, navigationMenu).commit();
        // Runs the drawer transaction at once, so the menu fragment is attached before setUpDrawer
        // uses it.
        getSupportFragmentManager().executePendingTransactions();
        navigationMenu.setUpDrawer(R.id.navigationDrawer, (DrawerLayout) findViewById(R.id.drawerLayout));

        Fragment first = null;
        Bundle extras = getIntent().getExtras();
        // A launch intent carrying pageType opens the page PageFactory builds, with an optional
        // url. Without it, or when the factory returns null, the tabs screen opens.
        if (extras != null && extras.containsKey("pageType")) {
            PageFactory factory = PageFactory.getInstance();
            factory.setPageType(extras.getInt("pageType"));
            factory.url = extras.getString("url", "");
            first = factory.createPage(this);
        }
        showFragment(first != null ? first : new TabsFragment(), false);
        updateBalanceText();
        MyApplication.startBackgroundParts(this);
    }

    public static Handler getUpdateHandler() {
        return updateHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        updateBalanceText();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        if (navigationMenu.isDrawerOpen())
            navigationMenu.toggleDrawer();
        secondTabStrip.setVisibility(View.GONE);
        // The main tab strip shows only for TabsFragment, and the history strip is hidden on every
        // swap.
        tabStrip.setVisibility(fragment instanceof TabsFragment ? View.VISIBLE : View.GONE);
        // Hidden after the coming layout, in which the offers list's scroll listener shows it again.
        findViewById(R.id.otherOffersTV).post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.otherOffersTV).setVisibility(View.GONE);
            }
        });
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        // Lets a swap requested after the state was saved go through instead of throwing.
        transaction.commitAllowingStateLoss();
        if (addToBackStack)
            titleBar.showBackButton();
    }

    /** Back to the screen below; the tab strips and the title bar's menu button follow it. */
    public void popBackFragment() {
        FragmentManager manager = getSupportFragmentManager();
        secondTabStrip.setVisibility(View.GONE);
        // Popping immediately means findFragmentById below already sees the screen that was
        // underneath.
        manager.popBackStackImmediate();
        tabStrip.setVisibility(manager.findFragmentById(R.id.mainContainer) instanceof TabsFragment ? View.VISIBLE : View.GONE);
        if (manager.getBackStackEntryCount() == 0)
            titleBar.showMenuButton();
    }

    /**
     * Back presses are handled in this order: close an open drawer, let a resumed web screen step
     * back in its own history, pop the back stack, return to the tabs screen from any other root
     * screen, and only then leave. For example, an open WebViewFragment whose goBackIfPossible
     * returns true consumes the press.
     */
    @Override
    public void onBackPressed() {
        if (navigationMenu.isDrawerOpen()) {
            navigationMenu.toggleDrawer();
            return;
        }
        if (hasBackStackHandler) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            if (webViewFragmentResumed && current instanceof WebViewFragment
                    && ((WebViewFragment) current).goBackIfPossible())
                return;
            if (offerWebFragmentResumed && current instanceof OfferWebFragment
                    && ((OfferWebFragment) current).handleBackPress())
                return;
            if (webViewFragment2Resumed && current instanceof WebViewFragment2
                    && ((WebViewFragment2) current).handleBackPress())
                return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            popBackFragment();
        else if (!(getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof TabsFragment))
            showFragment(new TabsFragment(), false);
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A fragment's own requests reach it through FragmentActivity; the wallet's contact pick
        // and the social sign-in and share screens (started by the activity) are the activity's.
        if (payoutManager != null)
            payoutManager.handleActivityResult(requestCode, resultCode, data);
        // A fragment's own request codes carry its index in the upper 16 bits and already reach
        // it. Only codes with those bits clear, started by the activity itself, are passed to
        // SocialLoginFragment.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof SocialLoginFragment && requestCode >> 16 == 0) f.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgressDialog() {
        // Made once and reused. It is not cancelable, so it stays until hideProgressDialog is
        // called.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MainProgressDialog);
            progressDialog.setMessage(getString(R.string.main_loading));
            progressDialog.setCancelable(false);
        }
        // Skips a dialog that is already showing and an activity that is finishing.
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * reset and show are independent, and the title bar's main controls return either way.
     */
    public void showBottomBar(boolean reset, boolean show) {
        if (reset)
            bottomBarHelper.reset();
        if (show)
            bottomBarHelper.show();
        titleBar.showMainControls();
    }

    public void hideBottomBar() {
        bottomBarHelper.collapse();
    }

    public void updateBalanceText() {
        ((TextView) findViewById(R.id.walletBalanceTV)).setText(
                userPrefs.getCurrencySymbol() + " " + userPrefs.getWalletBalance());
        ((TextView) findViewById(R.id.dataBalanceTV)).setText(userPrefs.getDataBalance() + " MB");
    }

    public void updateOnResume() {
        updateBalanceText();
        hideProgressDialog();
    }

    /** True when the balance reaches the least recharge the server allows. */
    public boolean hasEnoughBalance() {
        try {
            // The minimum arrives as text: a balance of 50 with "20" passes. If the text does not
            // parse, for example when it is empty, any positive balance passes instead.
            return userPrefs.getMainBalance() >= Float.parseFloat(userPrefs.getMinRechargeAmount());
        } catch (NumberFormatException e) {
            return userPrefs.getMainBalance() > 0;
        }
    }

    /** True when the earned data reaches the 100 MB the wallet's data dialog asks for. */
    public boolean isDataBalanceFull() {
        try {
            // "100.5" counts as full and "99" does not; text that does not parse counts as not
            // full.
            return Float.parseFloat(userPrefs.getDataBalance()) >= 100;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public int getActionBarHeight() {
        TypedValue value = new TypedValue();
        // Resolves the theme's action bar size to pixels for this display, or 0 when the theme
        // does not define it.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        return 0;
    }

    public boolean handleMenuItem(MenuItem item) {
        // Only the home item is handled, opening WebViewFragment2 on the back stack; false leaves
        // any other item to the caller.
        switch (item.getItemId()) {
            case R.id.menu_home:
                showFragment(new WebViewFragment2(), true);
                return true;
        }
        return false;
    }

    /** The bottom bar's own items, while no screen has taken its taps. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottomOffersTV:
                showFragment(new TabsFragment(), true);
                break;
            case R.id.bottomWalletTV:
                if (payoutManager == null)
                    payoutManager = new WalletPayoutManager();
                // Opens the recharge dialog once the balance reaches the minimum, otherwise the
                // plain wallet dialog.
                if (hasEnoughBalance())
                    payoutManager.showRechargeDialog(this, null);
                else
                    payoutManager.showWalletDialog(this, false);
                break;
            case R.id.bottomHistoryTV:
                showFragment(new HistoryFragment(), true);
                break;
            case R.id.bottomHelpTV:
                showFragment(new HelpFragment(), true);
                break;
        }
    }

    /**
     * Set only by showFyberOffers from the user id and the mojo_clone_number string. The reward
     * video and the offer wall read it, so that call must come first.
     */
    private String fyberUser;

    /** Starts the Fyber session for this user; the wall or video shown next runs in it. */
    public void showFyberOffers() {
        fyberUser = userPrefs.getUserId() + "-" + getString(R.string.mojo_clone_number);
    }

    public void showFyberRewardVideo() {
        OfferWallActivity.open(this, "Fyber reward video", "User: " + fyberUser);
    }

    public void showFyberOfferWall() {
        OfferWallActivity.open(this, "Fyber", "User: " + fyberUser);
    }

    public void showAarkiOffers() {
        OfferWallActivity.open(this, "Aarki", "User: " + userPrefs.getUserId());
    }
}
