/*
 * Binds the main activity's title-bar views and routes their clicks. The menu icon toggles the
 * drawer, and the wallet and data rows open payout dialogs chosen by the balance state. The
 * referral row opens the referral screen, the sub-menu icon shows a popup menu, and the back icon
 * calls the activity's back handling. Instances come only from create, which stores the activity
 * and then runs initViews. The other methods switch between the main, edit, hidden, back-button
 * and menu-button layouts by toggling visibility. titleLayout is static, so it holds the layout
 * found by the most recently created bar.
 */
package com.zentetec.earn.utils;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.zentetec.earn.MainFragmentActivity;
import com.zentetec.earn.R;
import com.zentetec.earn.ReferralFragment;
import com.zentetec.earn.WalletPayoutManager;

public class TitleBar {
    private MainFragmentActivity activity;
    //controls
    private ImageView menuIcon,subMenuIcon,editIcon,backIcon;
    private TableRow walletRow,dataRow,referralRow;
    public static RelativeLayout titleLayout;

    public static TitleBar create(MainFragmentActivity activity){
        TitleBar bar = new TitleBar();
        bar.activity = activity;
        // initViews dereferences the activity, so the activity must be set before this call.
        bar.initViews();
        return bar;
    }

    private void initViews(){
        titleLayout = (RelativeLayout)activity.findViewById(R.id.llTitle);
        menuIcon = (ImageView) activity.findViewById(R.id.menuIV);
        walletRow = (TableRow) activity.findViewById(R.id.walletTR);
        dataRow = (TableRow) activity.findViewById(R.id.dataTR);
        referralRow = (TableRow)activity.findViewById(R.id.referralTR);
        subMenuIcon = (ImageView)activity.findViewById(R.id.subMenuIV);
        editIcon = (ImageView) activity.findViewById(R.id.editIV);
        backIcon = (ImageView) activity.findViewById(R.id.backIV);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch is by view identity, so only the exact fields bound in initViews
                // trigger an action. The edit icon is not handled here; its listener comes from
                // setEditClickListener.
                if(v == menuIcon){
                    activity.navigationMenu.toggleDrawer();
                }
                else if(v == walletRow){
                    // The payout manager is created lazily on first use and kept on the activity,
                    // so later taps reuse it.
                    if(activity.payoutManager == null){
                        activity.payoutManager = new WalletPayoutManager();
                    }
                    // With enough balance, the recharge dialog opens. Otherwise the wallet dialog
                    // opens, with false marking the wallet case.
                    if(activity.hasEnoughBalance()) {
                        activity.payoutManager.showRechargeDialog(activity,null);
                    }
                    else activity.payoutManager.showWalletDialog(activity,false);
                }
                else if(v == dataRow){
                    if(activity.payoutManager == null){
                        activity.payoutManager = new WalletPayoutManager();
                    }
                    // The same pattern applies for data: a full data balance opens the plan list,
                    // and otherwise the wallet dialog opens with true.
                    if(activity.isDataBalanceFull()) {
                        activity.payoutManager.showDataPlans(activity);
                    }
                    else activity.payoutManager.showWalletDialog(activity,true);
                }
                else if(v == referralRow){
					activity.showFragment(new ReferralFragment(),true);
                }
                else if(v == subMenuIcon){
                    showPopupMenu(v);
                }
                else if(v == backIcon){
                    activity.onBackPressed();
                }
            }
        };
        menuIcon.setOnClickListener(clickListener);
        walletRow.setOnClickListener(clickListener);
        dataRow.setOnClickListener(clickListener);
        referralRow.setOnClickListener(clickListener);
        subMenuIcon.setOnClickListener(clickListener);
        backIcon.setOnClickListener(clickListener);

        // The bar starts with the menu icon showing and the back icon hidden, until showBackButton
        // is called.
        backIcon.setVisibility(View.GONE);
    }

    public void showEditMode(){
        // Edit mode hides the three rows and shows the edit and sub-menu icons.
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        editIcon.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
    }

    public void hideAllControls(){
        // Only the menu and back icons are left untouched, so whichever of them is visible stays
        // visible.
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        subMenuIcon.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
    }

    public void showMainControls(){
        walletRow.setVisibility(View.VISIBLE);
        dataRow.setVisibility(View.VISIBLE);
        referralRow.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
        // The main layout hides the edit icon that showEditMode turns on.
        editIcon.setVisibility(View.GONE);
    }

    public void setEditClickListener(View.OnClickListener listener){
        // Replaces any earlier edit listener. Until this is called, tapping the edit icon does
        // nothing.
        editIcon.setOnClickListener(listener);
    }

    public void showBackButton(){
        // The back and menu icons are shown one at a time; showMenuButton reverses this.
        backIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.GONE);
    }

    public void showMenuButton(){
        backIcon.setVisibility(View.GONE);
        menuIcon.setVisibility(View.VISIBLE);
    }

    /*
 * Showing the popup menu anchored to the tapped view
 */
    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        // The popup is rebuilt from the menu resource on every tap, so no menu state is kept
        // between openings.
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The activity's return value tells the popup whether the item was handled.
                return activity.handleMenuItem(item);
            }
        });
        popup.show();
    }


}
