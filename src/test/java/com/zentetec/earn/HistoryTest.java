/*
 * Checks the history screen by writing earnings, recharge and data rows into the backend's user
 * record, then opening History from the drawer. Recharges are made with a real form post through
 * RequestSender, so they land in the backend's list as the app's would. Each tab's page is found
 * among HistoryFragment's child fragments by its "position" argument, and tab polls until that
 * page's list holds the expected row count. main and pager stay in fields; openHistory reuses main
 * when already signed in.
 */
package com.zentetec.earn;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.UserPrefs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history screen (J17): its three tabs from the stand-in, the empty text, a missing recharge reported. */
public class HistoryTest extends BackendTest {

    private MainFragmentActivity main;
    private ViewPager pager;

    /** Makes a recharge through the stand-in's recharge path, as the wallet's recharge dialog sends it. */
    private void recharge(String mobile, String amount) throws Exception {
        UserPrefs prefs = new UserPrefs(main);
        ArrayList<NameValuePair> form = new ArrayList<>();
        // The fields match the wallet dialog's recharge form, with operator AT and both tokens
        // stored at sign-in.
        for (String[] field : new String[][]{{"pay_mode", "recharge"}, {"user_id", prefs.getUserId()}, {"mobile", mobile},
                {"amount", amount}, {"operator", "AT"}, {"token", prefs.getToken()}, {"auth_token", prefs.getAuthToken()}})
            form.add(new BasicNameValuePair(field[0], field[1]));
        String[] answer = new String[1];
        // The post goes to the base URL plus the recharge path; the handler keeps the raw answer
        // unparsed.
        new RequestSender().postForm(main, prefs.getBaseUrl() + prefs.getRechargePath(), form, new ResponseHandler() {
            public void onResult(String result) { answer[0] = result; }
        });
        // Waits only until some answer arrives; its content is not checked.
        waitUntil(() -> answer[0] != null);
    }

    /** Signs in (unless done), gives the user the rows (if any) and opens History from the drawer. */
    private void openHistory(String earnings, String recharges, String data) throws Exception {
        // Later calls reuse main, which is the second account once a test has signed in again.
        if (main == null) main = signIn("first@example.com");
        JSONObject user = backend.user(new UserPrefs(main).getUserId());
        // Each non-null argument replaces the whole array; null leaves existing rows, such as
        // recharges made earlier, in place.
        if (earnings != null) user.put("earnings", new JSONArray(earnings));
        if (recharges != null) user.put("recharges", new JSONArray(recharges));
        if (data != null) user.put("data_history", new JSONArray(data));
        main.findViewById(R.id.row_history).performClick();
        frame();
        pager = (ViewPager) main.findViewById(R.id.pager);
    }

    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list of the tab at this position, once it holds this many rows. */
    private RecyclerView tab(int position, int rows) throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        waitUntil(() -> {
            View page = pageAt(position);
            // The page's first child is the list; while the page is absent list stays null and the
            // poll continues.
            list[0] = page == null ? null : (RecyclerView) ((ViewGroup) page).getChildAt(0);
            return list[0] != null && list[0].getAdapter().getItemCount() == rows;
        });
        frame();
        return list[0];
    }

    private View pageAt(int position) {
        // Null entries in the child fragment list are skipped; the first child with a matching
        // position argument wins.
        for (Fragment history : main.getSupportFragmentManager().getFragments())
            if (history instanceof HistoryFragment)
                for (Fragment f : history.getChildFragmentManager().getFragments())
                    if (f != null && f.getArguments().getInt("position") == position) return f.getView();
        return null;
    }

    private static String text(RecyclerView list, int row, int id) {
        // Throws NullPointerException when the row has no laid-out holder.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTabShowsTheUsersRecordsWhenReached() throws Exception {
        main = signIn("first@example.com");
        recharge("9876543210", "10");
        openHistory("[{\"id\":\"1\",\"date\":\"05-03-2020 14:30:00\",\"mode\":\"Coupon\",\"amount\":\"20\"}]", null,
                "[{\"create_date\":\"07-03-2020 18:00:00\",\"app_name\":\"Quick Chat\",\"data\":\"50\"}]");
        RecyclerView earnings = tab(0, 1);
        assertEquals("Coupon", text(earnings, 0, R.id.tvMode));
        // "05-03-2020 14:30:00" must be shown on a 12-hour clock as "05-03-2020 02:30 PM".
        assertEquals("05-03-2020 02:30 PM", text(earnings, 0, R.id.tvDate));

        // a tap on the strip's third tab, then a swipe back to the second
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.historyTabs)).getChildAt(0);
        // Index 2 of the strip's children is the third tab.
        strip.getChildAt(2).performClick();
        RecyclerView data = tab(2, 1);
        // The data value "50" is shown with " MB" added.
        assertEquals("50 MB", text(data, 0, R.id.tvAmount));
        pager.setCurrentItem(1);
        RecyclerView recharges = tab(1, 1);
        assertEquals("recharge\n9876543210", text(recharges, 0, R.id.tvMode));
        // The recharge date comes from the backend at posting time, so only its shape is checked.
        assertTrue(text(recharges, 0, R.id.tvDate).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d (AM|PM)"));
        assertEquals(View.VISIBLE, recharges.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reportTV).getVisibility());
    }

    @Test
    public void historyShowsTheSignedInAccountsCurrentRows() throws Exception {
        main = signIn("first@example.com");
        recharge("9876543210", "10");
        openHistory("[{\"id\":\"1\",\"date\":\"05-03-2020 14:30:00\",\"mode\":\"Coupon\",\"amount\":\"20\"}]", null, null);
        tab(0, 1);
        pager.setCurrentItem(1);
        tab(1, 1);
        // A second recharge after History has loaded; reopening it must fetch again and show two
        // rows.
        recharge("9876543211", "10");
        main.onBackPressed();
        openHistory(null, null, null);
        pager.setCurrentItem(1);
        tab(1, 2);
        main = signIn("second@example.com");
        openHistory(null, null, null);
        // After signing in as the second account, the earnings tab shows the empty text rather
        // than the first account's rows.
        waitUntil(() -> "You have not earned till now.".equals(emptyText(0)));
    }

    @Test
    public void anEmptyHistoryShowsItsText() throws Exception {
        openHistory(null, null, null);
        tab(0, 0);
        waitUntil(() -> "You have not earned till now.".equals(emptyText(0)));
        // earnings made since show when the tab fetches again
        backend.user(new UserPrefs(main).getUserId()).put("earnings",
                new JSONArray("[{\"id\":\"1\",\"date\":\"05-03-2020 14:30:00\",\"mode\":\"Coupon\",\"amount\":\"20\"}]"));
        // Moving to the second tab is enough for tab 0 to end with the new row, per the wait
        // below.
        pager.setCurrentItem(1);
        tab(0, 1);
    }

    private String emptyText(int position) {
        View page = pageAt(position);
        // The empty text is the first child of the page's second child; null while the page is
        // absent.
        return page == null ? null : ((TextView) ((ViewGroup) ((ViewGroup) page).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aMissingRechargeIsReportedAndTheAnswerShown() throws Exception {
        // This recharge's date is written year first, unlike the other rows.
        openHistory(null, "[{\"id\":\"7\",\"date\":\"2020-03-06 09:05:00\",\"mode\":\"recharge\","
                + "\"app_name\":\"9876543210\",\"amount\":\"10\",\"mojo_amount\":\"10\"}]", null);
        pager.setCurrentItem(1);
        tab(1, 1).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reportTV).performClick();
        // The report dialog's own reportTV confirms the report.
        ShadowDialog.getLatestDialog().findViewById(R.id.reportTV).performClick();
        JSONObject recharge = backend.user(new UserPrefs(main).getUserId()).getJSONArray("recharges").getJSONObject(0);
        // The backend flags the stored recharge as reported once the report arrives.
        waitUntil(() -> recharge.optBoolean("reported"));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvoldpass)).getText().toString()
                .startsWith("Thank you. We have received your report"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
