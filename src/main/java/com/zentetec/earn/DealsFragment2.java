/*
 * Shows a vertical list of deal cards fetched from a feed URL built from the user's stored
 * preferences. The fetch runs when the view is created while this fragment is the visible page,
 * and again whenever it becomes visible with an empty list. The response's "offers" array refills
 * the one list that the outer class and the inner adapter share, so calling notifyDataSetChanged
 * after each change redraws the rows. A message card replaces the list when the feed reports no
 * success or no offers. Tapping a card opens a details fragment holding that deal's JSON.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealsFragment2 extends CleanupFragment {

    private RecyclerView recyclerView;
    private DealsAdapter adapter;
    /**
     * The same list instance is handed to the adapter, which keeps the reference, so loadDeals
     * must change it in place rather than assign a new list.
     */
    private ArrayList<JSONObject> deals;
    /**
     * Built once and used for every row: a placeholder while loading and on failure, memory and
     * disk caching, and a 300 ms fade-in.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Fragment-level card shown instead of the list for empty or unsuccessful feeds; each row has
     * its own separate messageCard.
     */
    private CardView messageCard;
    private TextView messageText;
    private UserPrefs appSession;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.frag_deals, null);

        appSession = new UserPrefs(getActivity());

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mojologo_header).showImageOnFail(R.drawable.mojologo_header)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

        messageCard = (CardView) view.findViewById(R.id.msgCV);
        messageText = (TextView) view.findViewById(R.id.msgTV);

        // Deals recyclerview
		recyclerView = (RecyclerView) view.findViewById(R.id.dealsRV);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
        // The list and adapter exist only from here on, which is why setMenuVisibility checks
        // deals for null when it is called before the view is created.
        deals = new ArrayList<>();
        adapter = new DealsAdapter(deals);
        recyclerView.setAdapter(adapter);
        // Only the page currently shown fetches now; the others wait for setMenuVisibility(true).
        if (isMenuVisible())
            loadDeals();

		return view;
	}

    /**
     * Shows the activity's progress dialog and requests the feed; the callback hides the dialog at
     * its end on every path except the early return for a detached fragment.
     */
    private void loadDeals() {
        MainFragmentActivity activity = ((MainFragmentActivity) getActivity());
        activity.showProgressDialog();

        RequestSender sender = new RequestSender();

        // The user id and clone number are joined by an underscore and followed by "&im=25"; with
        // user id 42 and clone number 7 the appended part is "42_7&im=25".
        String nextputUrl = appSession.getDealsFeedUrl() +
            appSession.getUserId() + "_" + getString(R.string.mojo_clone_number) + "&im=25";

        sender.requestUrl(getActivity(), nextputUrl, new ResponseHandler() {
            @Override
            public void onResult(String result) {
                // The reply can arrive after the fragment is detached; returning here avoids
                // touching views or casting a null activity.
                if(getActivity() == null) return;

                // A null result is treated as no connection and leaves the current list as it is.
                if(result != null) {
                    try {
                        JSONObject object = new JSONObject(result);
                        // A missing "success" or "offers" key throws and goes to the catch below.
                        if(object.getBoolean("success")) {
                            JSONArray offerArray = object.getJSONArray("offers");
                            // Empties the list while keeping the instance the adapter reads.
                            deals.removeAll(deals);
                            for(int i = 0; i < offerArray.length(); i++) {
                                JSONObject offer = offerArray.getJSONObject(i);
                                deals.add(offer);
                            }

                            if (deals.size() == 0) {
                                messageCard.setVisibility(View.VISIBLE);
                                messageText.setText("No deals are available in your region currently.");
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                messageCard.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            adapter.notifyDataSetChanged();
                        } else {
                            messageCard.setVisibility(View.VISIBLE);
                            messageText.setText("We are working to bring amazing deals for you.");
                            recyclerView.setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        Logger.logError(ex.getMessage());
                        // The list may already be cleared or partly filled.
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    DialogHelper.showNoInternet(getActivity());
                }
                ((MainFragmentActivity) getActivity()).hideProgressDialog();
            }
        });
    }

    /**
     * The hosting pager calls this when the page is selected or left, possibly before
     * onCreateView; the deals null check covers that case. Because an empty list triggers a fetch,
     * a page whose last fetch was empty or failed fetches again each time it is shown.
     */
    @Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if(visible && deals != null) {
			if (deals.size() == 0)
                loadDeals();
			// While this page is visible, the parent tabs fragment's top fragment has its
			// otherOffersView hidden.
			TabsFragment parent = (TabsFragment) getParentFragment();
			if (parent != null && parent.topFragment != null)
				parent.topFragment.otherOffersView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
		}
	}

    /**
     * Binds one deal per row straight from the outer fragment's list; only the first row shows its
     * own message card.
     */
    class DealsAdapter extends RecyclerView.Adapter {

        /**
         * The initial empty list is replaced by the constructor argument.
         */
        ArrayList<JSONObject> deals = new ArrayList<>();

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from createDealHolder, so the cast always matches.
            bindDeal((DealViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createDealHolder(parent, viewType);
        }

        public DealsAdapter(ArrayList<JSONObject> deals) {
            this.deals = deals;
        }

        public void bindDeal(DealViewHolder dealHolder, int position) {

            // Set on every bind because holders are recycled, and a holder first used at position
            // 0 may later show another row.
            if(position == 0) dealHolder.messageCard.setVisibility(View.VISIBLE);
            else dealHolder.messageCard.setVisibility(View.GONE);

            final JSONObject deal = deals.get(position);
            // Made visible again because an earlier failed bind may have hidden this recycled
            // card.
            dealHolder.dealCard.setVisibility(View.VISIBLE);
            try {
                // "desc2" is itself a JSON string holding merchant and price fields. If it or a
                // required key is missing, binding stops at the catch and the card is hidden, so
                // it shows no other deal that a recycled holder last showed.
                JSONObject desc2 = new JSONObject(deal.getString("desc2"));
                // Load the full-size image instead of the thumbnail
                ImageLoader.getInstance().displayImage(deal.getString("image_url").replace("/thumb/", "/original/"),
                    dealHolder.dealImage, imageOptions);
                dealHolder.desc1Text.setText(deal.optString("desc1"));
                dealHolder.nameText.setText(desc2.optString("merchant_name"));
                dealHolder.timeText.setText(deal.optString("updated_at"));
                // An off_percent of "30" shows as "30% off".
                dealHolder.desc2Text.setText(desc2.getString("off_percent") + "% off");
                String originalPrice = desc2.getString("original_price");
                // With original "100" and current "80" the markup renders as "100/80", the first
                // part small and the second bold.
                String text = "<small>" + originalPrice + "</small>/<b>" + desc2.getString("current_price") + "</b>";
                // SPANNABLE makes getText return a Spannable, which the cast on the next line
                // relies on.
                dealHolder.priceText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) dealHolder.priceText.getText();
                // The strike covers the first originalPrice.length() characters of the rendered
                // text, which for "100/80" is "100".
                spannable.setSpan(new StrikethroughSpan(), 0, originalPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // A new listener is set on each bind so it holds the deal for this position, not
                // one from the holder's earlier use.
                dealHolder.dealCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Block repeated taps for two seconds
                        v.setEnabled(false);
                        // Re-enables the card 2000 ms after the tap.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(v != null)
                                    v.setEnabled(true);
                            }
                        }, 2000);
                        // The deal JSON is passed through a public field before the fragment is
                        // shown.
                        DealDetailsFragment detailsFragment = new DealDetailsFragment();
                        detailsFragment.deal = deal;
                        ((MainFragmentActivity) getActivity()).showFragment(detailsFragment, false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logInfo(e.getMessage());
                // Rows whose data cannot be parsed are hidden but still count toward getItemCount.
                dealHolder.dealCard.setVisibility(View.GONE);
            }
        }

        public DealViewHolder createDealHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, like the fragment's own view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_frag_deals, null);
            return new DealViewHolder(view);
        }

        @Override
        public long getItemId(int index) {
            return super.getItemId(index);
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so its size follows every refill in loadDeals.
            return deals.size();
        }

        /**
         * Looks up each row view once, so binding does no searching.
         */
        class DealViewHolder extends RecyclerView.ViewHolder {
            CardView dealCard, messageCard;
            ImageView dealImage, favIcon;
            TextView desc1Text, desc2Text, timeText, nameText;
            TextView priceText;

            public DealViewHolder(View v) {
                super(v);
                messageCard = (CardView) v.findViewById(R.id.messageCV);
                dealCard = (CardView) v.findViewById(R.id.dealsCV);
                dealImage = (ImageView) v.findViewById(R.id.dealIV);
                desc1Text = (TextView) v.findViewById(R.id.dealDesc1);
                desc2Text = (TextView) v.findViewById(R.id.dealDesc2);
                timeText = (TextView) v.findViewById(R.id.dealTime);
                favIcon = (ImageView) v.findViewById(R.id.dealFav);
                nameText = (TextView) v.findViewById(R.id.dealName);
                priceText = (TextView) v.findViewById(R.id.dealsPrice);
            }
        }
    }

    /**
     * Does nothing; the pending request's callback checks for a detached activity on its own.
     */
    @Override
    public void release() {

    }
}
