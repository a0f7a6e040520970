/*
 * Checks the app's request layer against the local backend server that BackendTest supplies. Each
 * test signs in, sends a request through RequestSender (building the payload with AesEncryptor in
 * one case), and polls with waitUntil until the asynchronous reply has reached its
 * ResponseHandler. Results are read from the handler's output or straight from the user's record
 * that backend.user returns.
 */
package com.zentetec.earn;

import android.content.Context;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.zentetec.earn.net.RequestSender;
import com.zentetec.earn.net.ResponseHandler;
import com.zentetec.earn.utils.AesEncryptor;
import com.zentetec.earn.utils.ResponseParser;
import com.zentetec.earn.utils.UserPrefs;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class RequestLayerTest extends BackendTest {

    @Test
    public void signInFetchesATokenAndPostsTheFormWithIt() throws Exception {
        signIn("first@example.com");
        UserPrefs prefs = new UserPrefs(context);
        // The stand-in signs in only with a token it handed out, and keeps it on the user.
        assertFalse(prefs.getToken().isEmpty());
        assertEquals(prefs.getToken(), backend.user(prefs.getUserId()).getString("token"));
    }

    @Test
    public void deviceInfoSendsEachFieldUnderItsName() throws Exception {
        MainFragmentActivity main = signIn("first@example.com");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("40410");
        shadowOf(tm).setSimSerialNumber("8991000900");
        UserPrefs prefs = new UserPrefs(context);
        // A one-element array lets the anonymous handler pass the reply out, since the handler can
        // capture only effectively final locals.
        String[] answer = new String[1];
        // The parameter list is empty, so both shadowed values can arrive only if sendDeviceInfo
        // reads the TelephonyManager itself; device_info stores every form field except the two
        // tokens under the field's own name.
        new RequestSender().sendDeviceInfo(main, prefs.getBaseUrl() + prefs.getDeviceInfoPath(),
                new ArrayList<>(), new ResponseHandler() {
                    public void onResult(String json) {
                        answer[0] = json;
                    }
                });
        waitUntil(() -> answer[0] != null);
        JSONObject device = backend.user(prefs.getUserId()).getJSONObject("device");
        assertEquals("40410", device.getString("network_operator"));
        assertEquals("8991000900", device.getString("sim_serial_number"));
    }

    @Test
    public void aRefusedTokenReachesTheCallerAsStatus2() throws Exception {
        MainFragmentActivity main = signIn("first@example.com");
        UserPrefs prefs = new UserPrefs(context);
        // Both tokens on the record are replaced, so neither value the app holds matches, and the
        // token-checked device_info path answers status 2 without running its handler.
        backend.expireTokens(prefs.getUserId());
        ResponseParser parser = new ResponseParser();
        new RequestSender().sendDeviceInfo(main, prefs.getBaseUrl() + prefs.getDeviceInfoPath(),
                new ArrayList<>(), new ResponseHandler() {
                    public void onResult(String json) {
                        parser.parseStatus(json, main);
                    }
                });
        waitUntil(() -> parser.status != null);
        assertEquals("2", parser.status);
    }

    @Test
    public void gpsOnWithoutAFixStillPublishesTheCountry() throws Exception {
        // GPS is on but the network provider is off and no location is set, so no fix can come;
        // all of this is set before signIn so that the main screen finds it.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainFragmentActivity main = signIn("first@example.com");
        assertEquals("in", new UserPrefs(main).getCountry());
    }

    @Test
    public void usageWithANonAsciiAppNameIsEncryptedReadably() throws Exception {
        MainFragmentActivity main = signIn("first@example.com");
        UserPrefs prefs = new UserPrefs(main);
        // The argument order follows the server's decryption, with auth_token giving the IV and
        // token the key. The é is two bytes in UTF-8, so the text is one byte longer than its
        // character count, and the server's AES/CBC/NoPadding accepts only whole 16-byte blocks.
        String usage = new AesEncryptor(prefs.getAuthToken().substring(0, 16), prefs.getToken().substring(0, 16))
                .encrypt("[{\"campaignKey\":\"fd101\",\"appName\":\"Café Chat\",\"data\":\"5\"}]");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userId", prefs.getUserId()));
        params.add(new BasicNameValuePair("token", prefs.getToken()));
        params.add(new BasicNameValuePair("auth_token", prefs.getAuthToken()));
        params.add(new BasicNameValuePair("rArraydata", usage));
        ResponseParser parser = new ResponseParser();
        new RequestSender().postForm(main, prefs.getBaseUrl() + prefs.getUploadDataPath(), params, new ResponseHandler() {
            public void onResult(String json) {
                parser.parseStatus(json, main);
            }
        });
        waitUntil(() -> parser.status != null);
        // upload_data answers 0 when it cannot decrypt or parse the usage, yet answers 1 even
        // though campaign fd101 was never started, so 1 here shows that the text was read back,
        // not that data was credited.
        assertEquals("1", parser.status);
    }
}
