/*
 * Shows one History list, picked by the "position" argument: 0 is earnings and 1 is recharges,
 * both backed by shared static lists in UserPrefs, and 2 is data earnings, backed by a list of
 * JSON rows owned by this instance. The view is built in code as a RecyclerView with a hidden card
 * over it that carries an empty-list message. onViewCreated attaches the matching adapter. The
 * load methods, reached from there or from setMenuVisibility, post the session's user id and
 * tokens to a server path only when their list needs rows. Each response fills the list and
 * notifies the adapter, shows the empty card, or opens a no-internet or session-expired dialog.
 */
package com.zentetec.earn;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.DialogHelper;
import com.zentetec.earn.utils.Logger;
import com.zentetec.earn.utils.PaymentRecord;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryListFragment extends CleanupFragment {
    private EarningsAdapter earningsAdapter;
    private UserPrefs session;
    private RecyclerView recyclerView;
    private RechargeAdapter rechargeAdapter;
    private TextView emptyText;
    private DataHistoryAdapter dataAdapter;
    /**
     * Owned by this fragment, unlike the two static lists, so data rows go away with the fragment.
     */
    private ArrayList<JSONObject> dataList;
    /**
     * Which list this page shows, read from the "position" argument: 0, 1 or 2.
     */
    private int position;
    /**
     * Static, so other code can force the earnings page to refetch; loadEarnings clears it before
     * fetching.
     */
    public static boolean needsRefresh;
    private CardView emptyCard;
    private DisplayImageOptions displayOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Without arguments the activity is sent back, but building the view goes on with position
        // left at 0.
        if(arguments !=null){
            position = arguments.getInt("position");
        }else{
            getActivity().onBackPressed();
        }

        // Read from a text-size dimension, then used in pixels as padding and margin for both the
        // list and the card.
        int padding = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);


        RelativeLayout rootLayout = new RelativeLayout(getActivity());
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setPadding(padding, padding, padding, 0);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(recyclerView, lp);



        // The card sits on top of the list in the same RelativeLayout and starts hidden; only a
        // fetch that finds no rows makes it visible and hides the list.
        emptyCard = new CardView(getActivity());
        emptyCard.setCardElevation(4f);
        int textHeight = (int) getResources().getDimension(R.dimen.abc_text_size_caption_material);


        emptyText = new TextView(getActivity());
        emptyText.setGravity(Gravity.CENTER);
        // The sides use a raw 8 pixels; the top and bottom use the caption-size dimension.
        emptyText.setPadding(8, textHeight, 8, textHeight);
        emptyText.setTextColor(getResources().getColor(R.color.gray_9));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        emptyCard.addView(emptyText, lp3);


        emptyCard.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.setMargins(padding, padding, padding, 0);
        rootLayout.addView(emptyCard, lp2);
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here and used by every fetch for the user id, tokens and paths, and by the
        // earnings binder for the currency name.
        session = new UserPrefs(getActivity());

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.mojologo_header)
                .showImageOnFail(R.drawable.mojologo_header)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Only earnings loads right away. Recharges and data load later through setMenuVisibility,
        // once their tab becomes visible (or here, when it already is).
        switch (position) {
            case 0:
                showEarningsList();
                loadEarnings();
                break;
            case 1:
                showRechargeList();
                // A tab reached by a tap on the strip is made visible before its view exists
                if (isMenuVisible()) loadRecharges();
                break;
            case 2:
                showDataList();
                if (isMenuVisible()) loadData();
                break;
        }

    }

    private void showRechargeList() {
        // Wraps the shared recharge list itself, so fetchRecharges can fill it and notify this
        // adapter without handing over a new list.
        rechargeAdapter = new RechargeAdapter(UserPrefs.rechargeList);
        recyclerView.setAdapter(rechargeAdapter);
    }

    private void showEarningsList() {

        // The adapter holds the shared static list itself, so fetches that fill
        // UserPrefs.earningsList show up after notifyDataSetChanged.
        earningsAdapter = new EarningsAdapter(UserPrefs.earningsList);
        recyclerView.setAdapter(earningsAdapter);
    }

    private void showDataList() {
        // A fresh, empty list each time the view is built, so loadData fetches again for every new
        // view of the data tab.
        dataList = new ArrayList<>();
        dataAdapter = new DataHistoryAdapter(dataList);
        recyclerView.setAdapter(dataAdapter);
    }

    public void loadRecharges(){
        // Recharges are fetched only while the shared cache is empty; HistoryFragment empties it
        // each time History opens.
        if (UserPrefs.rechargeList.size() < 1) {
            fetchRecharges();
        }
    }

    public void loadEarnings(){
        // reload when flagged from elsewhere or when nothing is cached yet
        if(needsRefresh || UserPrefs.earningsList.size() <1){
            // The flag drops before the request goes out; after that, a call fetches again only
            // while the list is still empty. Example: History opens with the flag set, this page
            // clears it and fetches, and a later visibility change with rows loaded does nothing.
            needsRefresh = false;
            fetchEarnings();
        }
    }

    public void loadData(){
        // dataList is created only in showDataList, so this is called only for position 2.
        if(dataList.size() < 1){
            fetchDataHistory();
        }
    }

    private void fetchEarnings() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        // The earnings endpoint takes the user id as "userId"; the recharge request uses "user_id"
        // instead.
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("userId", session.getUserId()));
        nvp.add(new BasicNameValuePair("token", session.getToken()));
        nvp.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        new RequestSender().postForm(getActivity(), session.getBaseUrl()
                + session.getEarningsPath(), nvp, new ResponseHandler() {

            @Override
            public void onResult(String response) {

                // A response arriving after the fragment has detached is dropped without touching
                // views or the progress dialog.
                if (getActivity() == null) {
                    return;
                }

                // A null response is taken as no connection and opens the no-internet dialog.
                if (response == null) {
                    try {
                        DialogHelper.showNoInternet(getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The branch is chosen from parser.status and then from how many rows
                    // UserPrefs.earningsList holds after parsing. Status "2" opens the
                    // session-expired dialog, rows show the list, and no rows show the card with
                    // its message.
                    ResponseParser parser = new ResponseParser();
                    if (getActivity() != null) {
                        parser.parseEarnings(response, getActivity());
                        if (parser.status.equals("2")) {
                            DialogHelper.showSessionExpired(getActivity());
                        } else if (UserPrefs.earningsList.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyCard.setVisibility(View.GONE);
                            earningsAdapter.notifyDataSetChanged();
                        } else {
                            UserPrefs.earningsList.clear();
                            earningsAdapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.GONE);
                            emptyCard.setVisibility(View.VISIBLE);
                            emptyText.setText("You have not earned till now.");
                        }
                    }

                }
                ((MainFragmentActivity) getActivity()).hideProgressDialog();
            }
        });
    }

    private void fetchRecharges() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("user_id", session.getUserId()));
        nvp.add(new BasicNameValuePair("token", session.getToken()));
        nvp.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        new RequestSender().postForm(getActivity(), session.getBaseUrl()
                + session.getRechargePath(), nvp, new ResponseHandler() {

            @Override
            public void onResult(String response) {
                ResponseParser parser = new ResponseParser();
                // Here a detached fragment also lands in the first branch; getActivity() is then
                // null, the hide call throws, and the catch absorbs it.
                if (response == null || getActivity() == null) {
                    try {
                        DialogHelper.showNoInternet(getActivity());
                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    if (getActivity() != null) {
                        // Status "2" opens the session-expired dialog; otherwise the size of
                        // UserPrefs.rechargeList after parsing decides between the list and the
                        // empty card.
                        parser.parseRecharges(response, getActivity());
                        if (parser.status.equals("2")) {
                            DialogHelper.showSessionExpired(getActivity());
                        } else if (UserPrefs.rechargeList.size() > 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyCard.setVisibility(View.GONE);
                            rechargeAdapter.notifyDataSetChanged();
                        } else {
                            // Removing a list's own elements from it leaves it empty, the same as
                            // clear().
                            UserPrefs.rechargeList.removeAll(UserPrefs.rechargeList);
                            rechargeAdapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.GONE);
                            emptyCard.setVisibility(View.VISIBLE);
                            emptyText.setText("You have not recharged till now.");
                        }
                    }
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }


    private void fetchDataHistory() {

        ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("userId", session.getUserId()));
        nvp.add(new BasicNameValuePair("token", session.getToken()));
        nvp.add(new BasicNameValuePair("auth_token", session.getAuthToken()));

        new RequestSender().postForm(getActivity(), session.getBaseUrl()
                + session.getDataPath(), nvp, new ResponseHandler() {

            @Override
            public void onResult(String response) {

                if (getActivity() == null) {
                    return;
                }

                if (response != null) {

                    try {
                        // Any JSON error, including a missing "status", is caught below and only
                        // logged, leaving the list and views as they were.
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");
                        if (status.equals("1")) {
                            // A missing or non-array "response" leaves dataList unchanged, so the
                            // size check below decides on what it already held.
                            if (jsonResponse.optJSONArray("response") != null) {
                                JSONArray array = jsonResponse.getJSONArray("response");
                                // Emptied and refilled in place, because dataAdapter holds this
                                // same list object.
                                dataList.removeAll(dataList);
                                for (int i = 0; i < array.length(); i++) {

                                    JSONObject listItem = array.getJSONObject(i);
                                    dataList.add(listItem);

                                }
                            }

                            // Example: a response array of 3 rows shows the list with 3 rows; an
                            // empty array shows the card.
                            if (dataList.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyCard.setVisibility(View.VISIBLE);
                                emptyText.setText("You have not started any data earning till now.");
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyCard.setVisibility(View.GONE);
                            }
                            dataAdapter.notifyDataSetChanged();

                        } else if (status.equals("2")) {
                            DialogHelper.showSessionExpired(getActivity());
                        } else {
                            // Any other status shows the server's "message", or no text when the
                            // key is absent.
                            String message = jsonResponse.optString("message");
                            DialogHelper.showMessage(getActivity(), message, true);
                        }
                    } catch (Exception e) {
                        Logger.logError(e.getMessage());
                    }
                } else {
                    DialogHelper.showNoInternet(getActivity());

                }
                ((MainFragmentActivity) getActivity()).hideProgressDialog();
            }
        });
    }
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // FragmentPagerAdapter calls this on pages whose view may not exist yet. recyclerView is
        // null then, and onViewCreated covers the first load with isMenuVisible. Once the view
        // exists, the tab's load runs on every visibility change, shown or hidden, and the load
        // methods decide from their lists whether to fetch.
        if(recyclerView !=null){
            switch (position) {
                case 0:
                    loadEarnings();
                    break;
                case 1:
                    loadRecharges();
                    break;
                case 2:
                    loadData();
                    break;
            }
        }
    }

    @Override
    public void release() {

    }

    /**
     * All three adapters inflate the same pay_hist_row layout; onBindViewHolder casts to the
     * holder type because onCreateViewHolder creates no other.
     */
    public class EarningsAdapter extends RecyclerView.Adapter {

        ArrayList<PaymentRecord> items;

        public EarningsAdapter(ArrayList<PaymentRecord> list){
            items = list;
        }

        public EarningsViewHolder createEarningsHolder(ViewGroup container, int viewType){
            View view = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, container, false);
            return new EarningsViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindEarningsHolder((EarningsViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createEarningsHolder(viewGroup, i);
        }


        class EarningsViewHolder extends RecyclerView.ViewHolder{

            TextView dateText;
            TextView modeText;
            TextView amountText;

            public EarningsViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
            }
        }

        /**
         * Rows are formatted at bind time; the list keeps the server's raw strings.
         */
        public void bindEarningsHolder(EarningsViewHolder holder, int position){
            String dateText = items.get(position).getDate();
            try {
                // Times in 24-hour form become 12-hour with a marker in the default locale. For
                // example, 14:30:00 becomes 02:30 PM in an English locale, with the day part kept.
                // A string that does not parse is shown as it came.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date date = format.parse(dateText);
                format.applyPattern("dd-MM-yyyy hh:mm aaa");
                dateText = format.format(date);
            }catch (Exception e){

            }


            holder.dateText.setText(dateText);
            holder.modeText.setText(items.get(position).getMode());
            String amount = items.get(position).getAmount();
            // A currency named "mojo" in any letter case, or no currency name, shows the coin icon
            // beside the bare amount. Any other name is written before the amount through
            // Html.fromHtml, so entities in it render.
            if(session.getCurrencyName().equalsIgnoreCase("mojo") || session.getCurrencyName().equals("")){
                holder.amountText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.menu_coin), null, null, null);
                holder.amountText.setText(amount);
            }else{
                holder.amountText.setText(Html.fromHtml(session.getCurrencyName() +" "+ amount));
            }
        }
    }

    public class RechargeAdapter extends RecyclerView.Adapter{

        ArrayList<PaymentRecord> items;

        public RechargeAdapter(ArrayList<PaymentRecord> list){
            items = list;
        }

        public RechargeViewHolder createRechargeHolder(ViewGroup container, int viewType){
            View view = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, container, false);
            return new RechargeViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindRechargeHolder((RechargeViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createRechargeHolder(viewGroup, i);
        }


        class RechargeViewHolder extends RecyclerView.ViewHolder{

            TextView dateText;
            TextView modeText;
            TextView amountText;
            TextView reportText;

            public RechargeViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                reportText = (TextView) itemView.findViewById(R.id.reportTV);
            }
        }

        public void bindRechargeHolder(final RechargeViewHolder holder, final int position){
            String dateText = items.get(position).getDate();
            try {
                // Recharge dates arrive year-first, unlike earnings and data.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = format.parse(dateText);
                format.applyPattern("dd-MM-yyyy hh:mm aaa");
                dateText = format.format(date);
            }catch (Exception e){

            }


            holder.dateText.setText(dateText);
            // Recharge rows show getMojoAmount, not getAmount as earnings rows do.
            String amount = items.get(position).getMojoAmount();
            // "&#8377;" is the HTML entity for the Indian rupee sign. Html.fromHtml renders it as
            // the symbol.
            holder.amountText.setText(Html.fromHtml("&#8377;"+amount));
            // Both branches set the report link's visibility, so a recycled row never keeps the
            // link from an earlier row.
            if(!items.get(position).getMode().equals("recharge")){
                holder.modeText.setText(items.get(position).getMode());
                holder.reportText.setVisibility(View.GONE);
            }else{
                // The app name goes on its own line under the mode, in small text.
                holder.modeText.setText(Html.fromHtml(items.get(position).getMode()+"<br><small>"+items.get(position).getAppName() + "</small>"));
                holder.reportText.setVisibility(View.VISIBLE);
                // The listener reports the date as shown on the row, whether reformatted or raw.
                final String displayDate = dateText;
                holder.reportText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // block repeated taps for a few seconds
                        holder.reportText.setEnabled(false);
                        // Re-enabled 3000 ms later through the view's own message queue.
                        holder.reportText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.reportText.setEnabled(true);
                            }
                        }, 3000);
                        // LinkedHashMap keeps insertion order, so the dialog gets app_name, mojo,
                        // date and id in that order; the row is read at the bound index when the
                        // link is tapped.
                        LinkedHashMap<String,String> reportData = new LinkedHashMap<String,String>();
                        reportData.put("app_name", items.get(position).getAppName());
                        reportData.put("mojo",items.get(position).getMojoAmount());
                        reportData.put("date",displayDate);
                        reportData.put("id", items.get(position).getId());
                        DialogHelper.showReportDialog(getActivity(), reportData, true);

                    }
                });
            }

        }
    }

    public class DataHistoryAdapter extends RecyclerView.Adapter{


        ArrayList<JSONObject> items;

        public DataHistoryAdapter(ArrayList<JSONObject> list){
            items = list;
        }

        public DataViewHolder createDataHolder(ViewGroup container, int viewType){
            View view = getActivity().getLayoutInflater().inflate(R.layout.pay_hist_row, container, false);
            return new DataViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindDataHolder((DataViewHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createDataHolder(viewGroup, i);
        }


        class DataViewHolder extends RecyclerView.ViewHolder{

            TextView dateText;
            TextView modeText;
            TextView amountText;

            public DataViewHolder(View itemView) {
                super(itemView);
                modeText = (TextView) itemView.findViewById(R.id.tvMode);
                amountText = (TextView) itemView.findViewById(R.id.tvAmount);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
            }
        }

        /**
         * Each row is a raw JSON object from the data-history response, read by key at bind time.
         */
        public void bindDataHolder(DataViewHolder holder, int position){
            JSONObject jsonObj = items.get(position);
            // optString returns an empty string for a missing key, so a row without the key binds
            // blank text instead of throwing.
            String dateText = jsonObj.optString("create_date");
            try {
                // Same day-first input format as earnings rows.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date date = format.parse(dateText);
                format.applyPattern("dd-MM-yyyy hh:mm aaa");
                dateText = format.format(date);
            }catch (Exception e){

            }


            holder.dateText.setText(dateText);
            holder.modeText.setText(jsonObj.optString("app_name"));
            String amount = items.get(position).optString("data");
            // Example: a "data" value of 250 shows as 250 MB.
            holder.amountText.setText(amount+ " MB");
        }
    }

}
