/*
 * Shows one gift-card page: the card image and the first offer's HTML description. Tapping the
 * image opens a dialog with up to two redemption options. data and manager are assigned directly
 * by newInstance, so the fragment must be created through it before onCreateView runs. In the map,
 * "value" is a list of Offer objects, where index 0 backs the first option and index 1 the second.
 * Claims go through the WalletPayoutManager: the dialog stores the pending action and selected
 * offer on it, asks OfferClaimer to check verification, and redeems directly only when that check
 * returns 0.
 */
package com.zentetec.earn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zentetec.earn.utils.Offer;
import com.zentetec.earn.utils.OfferClaimer;
import com.zentetec.earn.utils.UserPrefs;
import com.zentetec.earn.view.AlertDialogView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GiftPagerFragment extends Fragment {

    private String pageTitle;
    /**
     * Keys read here are "value", an ArrayList of Offer that must hold at least one entry, and
     * "imgUrl", a String that may be null or blank.
     */
    private LinkedHashMap<String, Object> data;
    /**
     * Supplies imageOptions for both image loads and receives the claim state set by the dialog
     * buttons.
     */
    private WalletPayoutManager manager;
    private ImageView offerImage;
    private TextView descText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gift_pager_row, null);
        offerImage = (ImageView) view.findViewById(R.id.offerIV);
        descText = (TextView) view.findViewById(R.id.descTV);
        offerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPayoutDialog((ArrayList<Offer>) data.get("value"));
            }
        });
        // Requires a non-empty "value" list. The first offer's description is rendered as HTML.
        descText.setText(Html.fromHtml(((ArrayList<Offer>) data.get("value")).get(0).description));
        String imgUrl = (String) data.get("imgUrl");
        // A null or blank URL starts no load, so the ImageView keeps whatever the layout gives it.
        if(imgUrl != null && imgUrl.trim().length() > 0) {
            ImageLoader.getInstance().displayImage(imgUrl, offerImage, manager.imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Turning on adjustViewBounds after the bitmap arrives lets the view size
                    // itself to the image's aspect ratio.
                    offerImage.setAdjustViewBounds(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }
            });
        }
        return view;
    }

    private void showPayoutDialog(final ArrayList<Offer> offers) {
        // Reuses the settings dialog layout. It is inflated into the dialog's content frame, its
        // three settings rows are hidden, and the TableRow holding two option views is shown.
        // tvUpdateAge then serves as the first option and tvUpdateReferer as the second.
        final AlertDialogView dialog = new AlertDialogView(getActivity(), -2.0F, R.color.white, false);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.settings_dialog, null);
        LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
        contentFrame.addView(dialogView);
        dialog.setTitle(getString(R.string.setting));

        TextView changePass = (TextView)dialog.findViewById(R.id.tvChangePassword);
        TextView updateName = (TextView)dialog.findViewById(R.id.tvChangeName);
        TextView secureAccount = (TextView)dialog.findViewById(R.id.tvSecurePayout);
        changePass.setVisibility(View.GONE);
        updateName.setVisibility(View.GONE);
        secureAccount.setVisibility(View.GONE);

        ((TextView)dialog.findViewById(R.id.dialogTitle)).setText(getString(R.string.payout_options));
        TextView textTitle = (TextView)dialog.findViewById(R.id.textTitle);

        final ImageView dialogIcon = (ImageView)dialog.findViewById(R.id.dialogIV);
        final TextView updateAge= (TextView)dialog.findViewById(R.id.tvUpdateAge);
        final TextView updateReferer= (TextView)dialog.findViewById(R.id.tvUpdateReferer);

        TableRow tr = (TableRow)dialog.findViewById(R.id.tr);
        tr.setVisibility(View.VISIBLE);

        final UserPrefs prefs = new UserPrefs(getActivity());

        updateAge.setText(getString(R.string.get_this_free));
        updateReferer.setText(getString(R.string.fifty_off));
        // Tapping the dialog image opens the first offer's link in any app that handles the URL.
        // If that throws, for example when no app can handle it, the trace is printed and the
        // dialog stays open.
        dialogIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = offers.get(0).link;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        String imgUrl = (String) data.get("imgUrl");
        if(imgUrl != null && imgUrl.trim().length() > 0) {
            ImageLoader.getInstance().displayImage(imgUrl, dialogIcon, manager.imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    dialogIcon.setAdjustViewBounds(true);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }
            });
        }

        // The first offer's title, rendered as HTML, heads the dialog.
        textTitle.setText(Html.fromHtml(offers.get(0).title));

        updateAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no offer, nothing is claimed, but the dialog still closes below.
                if(offers.size() > 0) {
                    final Offer offer = offers.get(0);

                    // Disabling the option for 5000 ms stops repeated taps from sending several
                    // claims.
                    updateAge.setEnabled(false);
                    updateAge.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAge.setEnabled(true);
                        }
                    }, 5000);

                    // The pending action and the selected offer are stored on the manager before
                    // the verification check, so they are already set when OfferClaimer reads the
                    // manager. Only a status of 0 redeems the gift card here.
                    manager.pendingAction = 3;
                    manager.selectedOffer = offer;
                    int status = OfferClaimer.checkVerification(getActivity(), prefs, manager);
                    if (status == 0) {
                        manager.redeemGiftCard(offer);
                    }
                }
                dialog.dismiss();
            }
        });

        updateReferer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second option is claimed through the same steps, and only when at least two
                // offers exist.
                if(offers.size() > 1) {
                    final Offer offer = offers.get(1);

                    updateAge.setEnabled(false);
                    updateAge.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateAge.setEnabled(true);
                        }
                    }, 5000);

                    manager.pendingAction = 3;
                    manager.selectedOffer = offer;
                    int status = OfferClaimer.checkVerification(getActivity(), prefs, manager);
                    if (status == 0) {
                        manager.redeemGiftCard(offer);
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public String getPageTitle() {
        return pageTitle;
    }

    /** A page for one gift card (its "value" offers and "imgUrl"), claimed through the given manager. */
    public static GiftPagerFragment newInstance(LinkedHashMap<String, Object> data, WalletPayoutManager manager,
                                                String pageTitle) {
        GiftPagerFragment fragment = new GiftPagerFragment();
        fragment.data = data;
        fragment.manager = manager;
        fragment.pageTitle = pageTitle;
        return fragment;
    }
}
