/*
 * Checks the profile and referral screens. Each test signs in, opens a screen from the drawer and
 * drives its rows and dialogs, then confirms the change in UserPrefs and in the backend's user
 * record. main and screen are set by openProfile or directly by a test, and text, inDialog and
 * user read them, so they work only after that setup. Dialog steps act on the latest dialog, so
 * each tap must have opened the next dialog before its fields are filled.
 */
package com.zentetec.earn;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetec.earn.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen (J18) and the referral screen (J19) against the stand-in. */
public class ProfileTest extends BackendTest {

    private MainFragmentActivity main;
    /**
     * Root view of the fragment under test; text() reads from it.
     */
    private View screen;

    /** Signs in and opens the profile from the drawer's header. */
    private void openProfile() throws Exception {
        main = signIn("first@example.com");
        main.findViewById(R.id.userDetailsRL).performClick();
        screen = screen(ProfileSettingsFragment.class);
    }

    private View screen(Class<?> type) {
        // Runs the main looper so the opening click's transaction is applied, then returns the
        // view of the first fragment of that type, or null.
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    /**
     * Fetches the signed-in user's record from the backend by the id saved at sign-in.
     */
    private JSONObject user() { return backend.user(new UserPrefs(main).getUserId()); }

    private static View inDialog(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    @Test
    public void aNameEditIsSavedAndShown() throws Exception {
        openProfile();
        assertEquals("First", text(R.id.nameTV));
        // With age cleared, the first tap on the name row shows the required-fields toast; after a
        // name is typed, the second tap saves it.
        screen.findViewById(R.id.ageTR).performClick();
        ((EditText) screen.findViewById(R.id.ageET)).setText("");
        screen.findViewById(R.id.nameFL).performClick();
        assertEquals(main.getString(R.string.fields_compulsary_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.nameET)).setText("Asha Rao");
        screen.findViewById(R.id.nameFL).performClick();
        waitUntil(() -> "Asha Rao".equals(text(R.id.nameTV)));
        assertEquals("Asha Rao", user().getString("name"));
    }

    @Test
    public void anUploadedPhotoChangesThePictureUrl() throws Exception {
        openProfile();
        // Both the profile picture and the dialog's preview must have a drawable before anything
        // changes.
        assertNotNull(((ImageView) screen.findViewById(R.id.userIV)).getDrawable());
        screen.findViewById(R.id.userIV).performClick();
        assertNotNull(((ImageView) inDialog(R.id.userDPIV)).getDrawable());
        inDialog(R.id.btChange).performClick();
        inDialog(R.id.btCam).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(new UserPrefs(main).getCameraImagePath());
        // A few bytes are written to the file path the app chose, then the camera returns
        // RESULT_OK with no data, so the app reads the photo from its saved path.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> !new UserPrefs(main).getProfileImageUrl().isEmpty());
        // The camera upload's URL is kept so that the gallery upload can be seen as a change.
        String fromCamera = new UserPrefs(main).getProfileImageUrl();

        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return photo.getPath(); }
            public void close() { }
        });
        // picks the provider gives no cursor or no row for are refused (the cursor closed), then the photo
        boolean[] closed = {false};
        Uri noRow = Uri.parse("content://com.example.gallery/images/8");
        shadowOf(main.getContentResolver()).setCursor(noRow, new BaseCursor() {
            public boolean moveToFirst() { return false; }
            public void close() { closed[0] = true; }
        });
        // Three picks in order: a media URI with no cursor set, the one whose cursor has no row,
        // and the one pointing at the camera photo; the first two must show the error toast.
        for (Uri pick : new Uri[]{Uri.parse("content://media/external/images/media/9"), noRow, picked}) {
            screen.findViewById(R.id.userIV).performClick();
            inDialog(R.id.btChange).performClick();
            inDialog(R.id.btGal).performClick();
            Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(pick));
            if (pick != picked) assertEquals(main.getString(R.string.something_wrong_msg), ShadowToast.getTextOfLatestToast());
        }
        // The cursor with no row must have been closed even though the pick was refused.
        assertTrue(closed[0]);
        waitUntil(() -> !new UserPrefs(main).getProfileImageUrl().equals(fromCamera));
        assertEquals(user().getString("profile_image_url"), new UserPrefs(main).getProfileImageUrl());
    }

    @Test
    public void aReferrerIsAddedOnce() throws Exception {
        // A second user with a known referral code and a balance of 0 is added so the referral
        // credit can be measured.
        backend.users.put("900", new JSONObject().put("userId", "900").put("referral_code", "500900").put("balance", 0));
        openProfile();
        screen.findViewById(R.id.referrerTV).performClick();
        inDialog(R.id.referrerTV).performClick();
        ((EditText) inDialog(R.id.etoldPass)).setText("500900");
        inDialog(R.id.btChange).performClick();
        waitUntil(() -> new UserPrefs(main).isReferrerAdded());
        // Adding the referrer must credit that user 10.
        assertEquals(10, backend.users.get("900").getDouble("balance"), 0);
        screen.findViewById(R.id.referrerTV).performClick();
        // Reopening shows the already-added text in place of the entry field.
        assertEquals(main.getString(R.string.referer_added), ((TextView) inDialog(R.id.referrerTV)).getText().toString());
    }

    @Test
    public void aSecondPasswordChangeIsAccepted() throws Exception {
        openProfile();
        // The first change has an empty old password because none is set yet; the second must give
        // the first new password.
        for (String[] change : new String[][]{{"", "one"}, {"one", "two"}}) {
            screen.findViewById(R.id.passwordTR).performClick();
            ((EditText) inDialog(R.id.etoldPass)).setText(change[0]);
            ((EditText) inDialog(R.id.etnewPass)).setText(change[1]);
            inDialog(R.id.btChange).performClick();
            // Waits for both the local flag and the password stored on the backend.
            waitUntil(() -> new UserPrefs(main).isPasswordSet() && change[1].equals(user().optString("password")));
        }
    }

    /** Taps Secure mode, confirms twice and sets this password. */
    private void secureMode(String password) {
        screen.findViewById(R.id.secureModeTR).performClick();
        // Two confirm taps pass the warnings before the password dialog; the same sequence is used
        // both to turn the mode on and to turn it off.
        inDialog(R.id.btChange).performClick();
        inDialog(R.id.btChange).performClick();
        ((EditText) inDialog(R.id.etnewPass)).setText(password);
        inDialog(R.id.btChange).performClick();
    }

    @Test
    public void secureModeIsSetThenCleared() throws Exception {
        openProfile();
        secureMode("s3cret");
        waitUntil(() -> new UserPrefs(main).isSecureMode() && user().getBoolean("secure_mode"));
        // Repeating the steps with the same password must turn secure mode off.
        secureMode("s3cret");
        waitUntil(() -> !new UserPrefs(main).isSecureMode() && !user().getBoolean("secure_mode"));
    }

    @Test
    public void theReferralScreenShowsTheStatsSharesAndCopies() throws Exception {
        main = signIn("first@example.com");
        String link = "https://mojo.example.com/join/" + user().getString("referral_code");
        // A user referred by this code, with no other fields, must count as one referral and one
        // inactive friend.
        backend.users.put("900", new JSONObject().put("userId", "900").put("referred_by", user().getString("referral_code")));
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Share");
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        // One activity accepting plain-text sends is registered, so the share grid must list
        // exactly one target.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chat);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chat, sendText);
        main.findViewById(R.id.referralTR).performClick();
        screen = screen(ReferralFragment.class);
        waitUntil(() -> "1".equals(text(R.id.friendsReferred)) && "1".equals(text(R.id.inactiveFriends)));
        assertEquals(link, text(R.id.referralUrlTV));
        // Long-pressing the link must copy it to the clipboard.
        screen.findViewById(R.id.referralUrlTV).performLongClick();
        assertEquals(link, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString());
        GridView grid = (GridView) screen.findViewById(R.id.shareGrid);
        waitUntil(() -> grid.getCount() == 1);
        // Tapping that item must start a send to the registered activity, with text ending in a
        // space and the link.
        grid.performItemClick(null, 0, 0);
        Intent shared = shadowOf(main).getNextStartedActivity();
        assertEquals(chat, shared.getComponent());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
    }
}
