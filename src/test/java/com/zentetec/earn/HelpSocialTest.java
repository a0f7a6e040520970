/*
 * Checks the help entries and social tasks by signing in, tapping views and reading the screens
 * they start. Started activities are built from the intents the main screen recorded, and texts
 * flattens a view tree into newline-ended lines so assertions can match whole labels. Social tests
 * go through the offers list: tapNetwork waits for rows, scrolls each into view and taps the one
 * whose text matches, then openSocialTask waits until SocialLoginFragment shows a first task row.
 * shownFragment idles 50 ms before every read, so polling it also advances the looper.
 */
package com.zentetec.earn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 help (knowledge base, requests, live chat) and J21 social tasks, against the stand-ins. */
public class HelpSocialTest extends BackendTest {

    private MainFragmentActivity main;
    /**
     * The id UserPrefs stored at sign-in; the help screens and the backend's user record are
     * looked up with it.
     */
    private String userId;

    private void frame(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screen the main screen started (the last one when null), shown. */
    private Activity opened(Intent started) throws Exception {
        // A null argument takes main's next started activity; if nothing was started that is null
        // and getComponent throws NullPointerException.
        started = started != null ? started : shadowOf(main).getNextStartedActivity();
        // asSubclass throws ClassCastException if the intent's component is not an Activity.
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** All texts shown under the view (or the screen's content, or the dialog), one per line. */
    private static String texts(Object view) {
        // Activities are read from their content view and dialogs from their window's decor view;
        // any other argument must already be a View.
        View v = view instanceof Activity ? ((Activity) view).findViewById(android.R.id.content)
                : view instanceof Dialog ? ((Dialog) view).getWindow().getDecorView() : (View) view;
        // Each TextView adds its text plus a newline, children follow depth first, so a button
        // "Send" yields the line "Send\n".
        StringBuilder all = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            all.append(texts(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    /** Types into the fields of the screen, then taps the button showing this text. */
    private static void fillAndTap(View view, String typed, String button) {
        // Every EditText in the tree gets the same text, and each button with the exact label is
        // clicked in tree order, so fields after that button are filled only after its click.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setText(typed);
            else if (child instanceof Button && ((Button) child).getText().toString().equals(button)) child.performClick();
            else fillAndTap(child, typed, button);
        }
    }

    @Test
    public void eachHelpEntryOpensItsScreenWithTheIdentity() throws Exception {
        main = signIn("first@example.com");
        userId = new UserPrefs(main).getUserId();
        main.findViewById(R.id.row_support).performClick();
        frame(100);
        main.findViewById(R.id.kbRL).performClick();
        // The knowledge base must show the email, user id and "-1" joined by dashes.
        assertTrue(texts(opened(null)).contains("email identifier: first@example.com-" + userId + "-1"));
        main.findViewById(R.id.rtRL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btChange).performClick(); // "Create New"
        // Fills the new request's fields with one subject and taps Send.
        fillAndTap(opened(null).findViewById(android.R.id.content), "My recharge is missing", "Send");
        main.findViewById(R.id.rtRL).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancel).performClick(); // "History"
        assertTrue(texts(opened(null)).contains("external identifier: " + userId + "-1\n\nRequest processed on "
                + main.getString(R.string.app_name) + "\nMy recharge is missing")); // the subject the code set
        main.findViewById(R.id.lcRL).performClick();
        // Live chat must prefill department, name, email and the user id with "-1" as phone
        // number.
        assertTrue(texts(opened(null)).contains("Department: " + main.getString(R.string.app_name)
                + "\nVisitor:\nname: First\nemail: first@example.com\nphone number: " + userId + "-1"));
    }

    /** Opens the offers' social page, taps the network's row and returns the first task's row once loaded. */
    private View openSocialTask(String network) throws Exception {
        main = signIn("first@example.com");
        userId = new UserPrefs(main).getUserId();
        tapNetwork(network);
        // One-slot array so the lambda can hand back the first row, the first child of the
        // fragment view's first child.
        View[] row = new View[1];
        waitUntil(() -> shownFragment() instanceof SocialLoginFragment && (row[0] = ((ViewGroup) ((ViewGroup)
                shownFragment().getView()).getChildAt(0)).getChildAt(0)) != null);
        return row[0];
    }

    private void tapNetwork(String network) throws Exception {
        // The offers list lives in topFragment of the TabsFragment shown in mainContainer.
        RecyclerView list = ((TabsFragment) shownFragment()).topFragment.offersList;
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        frame(1600); // the first page opens by itself
        // Opens the social category first, then the network's row in the list it shows.
        tapRow(list, "Like, follow and share");
        tapRow(list, network);
    }

    private Fragment shownFragment() {
        frame(50);
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            frame(20);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Matching text plus newline requires a whole line, so "Share" matches a "Share" label
            // but not "Shared".
            if (row != null && texts(row.itemView).contains(text + "\n")) {
                View target = row.itemView.findViewById(R.id.parentLL);
                (target != null ? target : row.itemView).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void aShareTaskClaimsItsRewardOnce() throws Exception {
        View row = openSocialTask("Share");
        // The backend's user JSON is read live, so balance changes appear without fetching again.
        JSONObject user = backend.user(userId);
        double before = user.getDouble("balance");
        row.findViewById(R.id.btSelect).performClick();
        // The share link is built from the user's referral_code.
        String link = "https://mojo.example.com/join/" + user.getString("referral_code");
        waitUntil(() -> texts(ShadowDialog.getLatestDialog()).contains("3 Rs added to your balance. " + link));
        assertEquals(before + 3, user.getDouble("balance"), 0.001);
        // Five seconds let the first tap's work finish before the second tap.
        frame(5000);
        row.findViewById(R.id.btSelect).performClick();
        waitUntil(() -> texts(ShadowDialog.getLatestDialog()).contains("You have already claimed this reward."));
        // The repeated claim leaves the balance at exactly three above the start.
        assertEquals(before + 3, user.getDouble("balance"), 0.001);
    }

    @Test
    public void leavingTheSocialPageBeforeItsAnswersArriveKeepsTheAppRunning() throws Exception {
        openSocialTask("Share").findViewById(R.id.btSelect).performClick(); // the reward's answer is on its way
        main.onBackPressed();
        tapNetwork("Share"); // and the task list's
        main.getSupportFragmentManager().executePendingTransactions();
        main.onBackPressed();
        boolean[] answered = new boolean[1];
        AsyncTask.SERIAL_EXECUTOR.execute(() -> answered[0] = true); // the requests are sent in turn
        waitUntil(() -> answered[0]);
        frame(5000); // their answers and the share button's own end
        // The app must still show the tabs after both late answers.
        assertTrue(shownFragment() instanceof TabsFragment);
    }

    @Test
    public void aCancelledTweetShowsItsMessageAfterTheProfileIsSubmitted() throws Exception {
        openSocialTask("Twitter").findViewById(R.id.btSelect).performClick();
        // The Twitter task starts a login screen for a result; it is built from that intent,
        // filled with "Tweety" and its result handed back to main.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        Activity screen = opened(login.intent);
        fillAndTap(screen.findViewById(android.R.id.content), "Tweety", "Log in");
        shadowOf(main).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JSONObject user = backend.user(userId);
        waitUntil(() -> user.has("social_profiles")); // the name the network returned
        assertEquals("Tweety", user.getJSONObject("social_profiles").getJSONObject("twitter").getString("fullName"));
        // The next activity started for a result is the tweet; answering it as cancelled must show
        // sharing_failed.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.sharing_failed), ShadowToast.getTextOfLatestToast());
        // No reward is claimed for the cancelled tweet.
        assertEquals(0, user.getJSONArray("social_claimed").length());
    }
}
