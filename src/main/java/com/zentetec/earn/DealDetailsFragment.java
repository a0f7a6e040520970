/*
 * Renders one deal held as a JSONObject in the public deal field, which must be set before the
 * view is created. Its "desc2" entry is itself JSON text, parsed again for the merchant, the
 * discount and the prices. Tapping the link opens it in a WebViewFragment that replaces the
 * current screen without a back stack entry.
 */
package com.zentetec.earn;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentetec.earn.utils.CleanupFragment;
import com.zentetec.earn.utils.Logger;

import org.json.JSONObject;

/**
 * Shows one deal of the deals feed, as DealsFragment2 hands it over: merchant, descriptions, prices,
 * image and its link, which opens in a WebViewFragment.
 */
public class DealDetailsFragment extends CleanupFragment {

    public JSONObject deal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_details, null);
        ImageView dealImage = (ImageView) view.findViewById(R.id.dealIV);
        TextView nameText = (TextView) view.findViewById(R.id.dealName);
        TextView desc1Text = (TextView) view.findViewById(R.id.dealDesc1);
        TextView desc2Text = (TextView) view.findViewById(R.id.dealDesc2);
        TextView priceText = (TextView) view.findViewById(R.id.dealsPrice);
        TextView linkText = (TextView) view.findViewById(R.id.dealLink);
        // Fields are filled in order, so a missing required key (getString throws) leaves the
        // later views empty and only logs. The optString entries fall back to empty text instead.
        try {
            JSONObject desc2 = new JSONObject(deal.getString("desc2"));
            // Swaps the thumbnail path segment for the original one so the full-size image loads:
            // .../thumb/a.jpg becomes .../original/a.jpg.
            ImageLoader.getInstance().displayImage(deal.getString("image_url").replace("/thumb/", "/original/"), dealImage);
            nameText.setText(desc2.optString("merchant_name"));
            desc1Text.setText(deal.optString("desc1"));
            desc2Text.setText(desc2.getString("off_percent") + "% off");
            // Old price struck through, current price in bold.
            priceText.setText(Html.fromHtml("<strike>" + desc2.getString("original_price") + "</strike> <b>"
                    + desc2.getString("current_price") + "</b>"));
            final String link = deal.getString("link");
            linkText.setText(link);
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewFragment webFragment = new WebViewFragment();
                    webFragment.hideProgressEarly = true;
                    webFragment.url = link;
                    ((MainFragmentActivity) getActivity()).showFragment(webFragment, false);
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return view;
    }

    @Override
    public void release() {

    }
}
