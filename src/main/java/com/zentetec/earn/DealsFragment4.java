/*
 * Shows a two-column grid of deal images fetched from the server, and opens a deal's web link when
 * its cell is tapped. onCreateView builds the grid and the image options, and it loads deals at
 * once only if this page is already visible. Otherwise setMenuVisibility calls loadDeals when the
 * page becomes visible and the list is still empty. loadDeals posts the user's credentials and
 * refills the deals list in place. It then notifies DealsAdapter, which holds that same list
 * object, so the grid always draws from the one ArrayList.
 */
package com.zentetec.earn;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.UserPrefs;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sits inside a TabsFragment parent, and hides that parent's top fragment's otherOffersView
 * whenever this page is shown.
 */
public class DealsFragment4 extends com.zentetec.earn.utils.CleanupFragment {
    private UserPrefs userPrefs;
    /**
     * Shared by reference with dealsAdapter. It is cleared and refilled, never replaced, so the
     * adapter always sees the current items.
     */
    private ArrayList<JSONObject> deals;
    private RecyclerView dealsRecycler;
    private DealsAdapter dealsAdapter;
    private DisplayImageOptions imageOptions;
    private CardView emptyCard;
    private TextView emptyMessage;

    @Override
    public void release() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_deals, null);
        userPrefs = new UserPrefs(getActivity());

        deals = new ArrayList<JSONObject>();
        dealsAdapter = new DealsAdapter(deals);

        dealsRecycler = (RecyclerView)view.findViewById(R.id.dealsRV);
        emptyCard = (CardView)view.findViewById(R.id.msgCV);
        emptyMessage = (TextView)view.findViewById(R.id.msgTV);

        GridLayoutManager glm = new GridLayoutManager(getActivity(), 2);
        dealsRecycler.setLayoutManager(glm);
        dealsRecycler.setAdapter(dealsAdapter);

        // Built once per view and read by DealsAdapter.bindDeal. The same drawable shows while an
        // image loads and when it fails. Images are cached in memory and on disk, and fade in over
        // 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageOnFail(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Only a page that is already on screen fetches here. A hidden page waits for
        // setMenuVisibility(true) instead.
        if (isMenuVisible())
            loadDeals();

        return view;
    }

    private void loadDeals() {
        ((MainFragmentActivity)getActivity()).showProgressDialog();
        RequestSender requestSender = new RequestSender();
        ArrayList<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("token", userPrefs.getToken()));
        nvps.add(new BasicNameValuePair("auth_token", userPrefs.getAuthToken()));
        nvps.add(new BasicNameValuePair("userId", userPrefs.getUserId()));

        String url = userPrefs.getBaseUrl() + userPrefs.getDealsEndpoint();
        requestSender.postForm(getActivity(), url, nvps, new ResponseHandler() {
            @Override
            public void onResult(String json) {
                // The callback can arrive after the fragment is detached. Without an activity,
                // none of the views or dialogs below can be used.
                if(getActivity() == null) return;
                if(json != null) {
                    try {
                        JSONObject jObj = new JSONObject(json);
                        String status = jObj.getString("status");
                        // Status "1" fills the grid and "2" shows the session-expired dialog. Any
                        // other value shows the empty card with a fixed text, plus a dialog with
                        // the server's "message".
                        if (status.equals("1")) {
                            JSONArray responseArr = jObj.getJSONArray("response");
                            // Empties the list before appending, so a repeated load replaces the
                            // old deals instead of doubling them.
                            deals.removeAll(deals);
                            for (int i = 0; i < responseArr.length(); i++) {
                                JSONObject obj = responseArr.getJSONObject(i);
                                deals.add(obj);
                            }
                            // A successful but empty response swaps the grid for the message card.
                            // Because deals stays empty, every later setMenuVisibility(true) sends
                            // the request again.
                            if(deals.size() == 0) {
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyMessage.setText("No deals are available in your region currently.");
                                dealsRecycler.setVisibility(View.GONE);
                            } else {
                                emptyCard.setVisibility(View.GONE);
                                dealsRecycler.setVisibility(View.VISIBLE);
                            }
                            dealsAdapter.notifyDataSetChanged();
                        } else if (status.equals("2")) {
                            DialogHelper.showSessionExpired(getActivity());
                        } else {
                            emptyCard.setVisibility(View.VISIBLE);
                            emptyMessage.setText("We are working to bring amazing shops for you.");
                            dealsRecycler.setVisibility(View.GONE);
                            DialogHelper.showMessage(getActivity(), jObj.optString("message"), true);
                        }

                    } catch (Exception e) {
                        // A parse error, or a missing "status" or "response", is only logged. The
                        // grid keeps its previous contents and the progress dialog is still
                        // hidden.
                        Logger.logError(e.getMessage());
                    }
                } else {
                    // A null response is treated as no connectivity.
                    DialogHelper.showNoInternet(getActivity());
                }
                ((MainFragmentActivity)getActivity()).hideProgressDialog();
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // deals is null until onCreateView has run, so visibility changes that arrive before the
        // view exists are ignored.
        if(menuVisible && deals != null) {
            if(deals.size() == 0) loadDeals();
            TabsFragment f = (TabsFragment)getParentFragment();
            if(f != null && f.topFragment != null) {
                f.topFragment.otherOffersView.setVisibility(View.GONE);
            }
            // Rebinds the cells each time the page is shown, even when no new data was loaded.
            dealsAdapter.notifyDataSetChanged();
        }
    }

    class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {
        private ArrayList<JSONObject> items;
        public DealsAdapter(ArrayList<JSONObject> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(DealViewHolder holder, int position) {
            bindDeal(holder, position);
        }

        /**
         * Builds each cell in code: a white LinearLayout, padded on all sides by a dimension
         * resource, centring one wrap-content ImageView. The image gets id typeIV so that
         * DealViewHolder can find it again. The right and bottom margins of 3 and 4 px leave gaps
         * between neighbouring cells.
         */
        public DealViewHolder createHolder(ViewGroup group, int viewType) {
            LinearLayout container = new LinearLayout(getActivity());
            container.setGravity(Gravity.CENTER);
            int p = (int)getResources().getDimension(R.dimen.abc_text_size_title_material);
            container.setPadding(p, p, p, p);

            ImageView imageView = new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setId(R.id.typeIV);
            container.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            container.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(0,0,3,4);

            container.setLayoutParams(lp);
            return new DealViewHolder(container);
        }
        public void bindDeal(DealViewHolder holder, int position) {
            // Each bind sets a fresh click listener that captures this position's deal, so a
            // recycled cell opens the link of the deal it now shows.
            final JSONObject deal = items.get(position);
            ImageLoader.getInstance().displayImage(deal.optString("image_url"), holder.image, imageOptions);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the deal's "web_link" in a new WebViewFragment through the host
                    // activity, with hideProgressEarly set before the fragment is shown.
                    WebViewFragment webFragment = new WebViewFragment();
                    webFragment.hideProgressEarly = true;
                    webFragment.url = deal.optString("web_link");
                    ((MainFragmentActivity) getActivity()).showFragment(webFragment, false);
                }
            });
        }

        class DealViewHolder extends RecyclerView.ViewHolder {
            LinearLayout container;
            ImageView image;

            public DealViewHolder(View v) {
                super(v);
                container = (LinearLayout)v;
                image = (ImageView)v.findViewById(R.id.typeIV);
            }
        }
    }
}
