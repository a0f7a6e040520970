/*
 * Gathers device identity and the user's country when constructed. It reads the device id, line
 * number and SIM country from telephony, falling back to the Android ID and the locale country,
 * then tries the last known GPS or network location. A found location is reverse-geocoded into
 * city, region, country and address; each branch of the lookup saves the country to UserPrefs and
 * sends message 0 to MainFragmentActivity's update handler. The values live in static fields, so
 * every instance's getters return what the latest construction or geocode wrote.
 */
package com.zentetec.earn.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zentetec.earn.MainFragmentActivity;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private Context context;
    private LocationManager locationManager;
    /**
     * These static fields are shared by all instances and overwritten by each constructor and each
     * geocode.
     */
    private static String country;
    private static String region;
    private static String city;
    private static String address;
    private static String deviceId;
    /**
     * Set once a country has been published; handleLocation ignores any fix that arrives
     * afterwards.
     */
    public boolean resolved;
    private static String phoneNumber;
    private UserPrefs userPrefs;

    /**
     * Passes each new fix to handleLocation; the status and provider callbacks do nothing.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    public LocationHelper(Context context) {
        this.context = context;

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        deviceId = telephonyManager.getDeviceId();
        phoneNumber = telephonyManager.getLine1Number();
        userPrefs = new UserPrefs(context);

        // getDeviceId can return null, for example on devices without telephony, so the Android ID
        // is used instead.
        if (deviceId == null) {
            deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        country = telephonyManager.getSimCountryIso();
        // An empty SIM country falls back to the country code of the app's configured locale.
        if(country == "" || country.length() == 0){
            country = context.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }

        // Cleared here so that only a successful geocode fills them.
        region = "";
        city = "";
        address = "";
        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off there is no location to read, so the telephony or locale
            // country is published at once.
            if (!gpsEnabled && !networkEnabled) {
                resolved = true;
                userPrefs.setCountry(country);
                Message.obtain(MainFragmentActivity.getUpdateHandler(), 0).sendToTarget();
            } else {
                // Prefer the last GPS fix and use the network fix only when there is no GPS fix.
                // With neither fix, the telephony or locale country is published.
                Location location  = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = networkEnabled ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
                    if (location == null) {
                        if (!resolved) {
                            resolved = true;
                            userPrefs.setCountry(country);
                            Message.obtain(MainFragmentActivity.getUpdateHandler(), 0).sendToTarget();
                        }
                    } else {
                        if (!resolved) {
                            handleLocation(location);
                        }
                    }
                } else {
                    handleLocation(location);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resolved = true;
            userPrefs.setCountry(country);
            Message.obtain(MainFragmentActivity.getUpdateHandler(), 0).sendToTarget();
        }
    }

    private void handleLocation(final Location location) {
        if(context != null && location != null && !resolved) {
            resolved = true;
            try {
                // Only a GPS fix stops listener updates, and any error from removing them is
                // ignored.
                if(location.getProvider().equals(LocationManager.GPS_PROVIDER))
                    locationManager.removeUpdates(locationListener);
            } catch (Exception ignored) {
            }
            final Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            try {
                // The reverse geocode is tried a second time if the first attempt throws; if the
                // retry fails with an IOException, the earlier country is kept and still published
                // below.
                try {
                    addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(),
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                    addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(),
                            1);
                }
                // The first result fills the fields, and a non-blank country name replaces the
                // country code, so "DE" becomes "Germany".
                if (addresses.size() > 0) {
                    city = addresses.get(0).getLocality();
                    region = addresses.get(0).getAdminArea();
                    country = addresses.get(0).getCountryCode();
                    address = addresses.get(0).getAddressLine(0);

                    String countryName = addresses.get(0).getCountryName();
                    if (countryName != null && countryName.trim().length() > 0)
                        country = countryName;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Published whether or not the geocode found an address.
            userPrefs.setCountry(country);
            Message.obtain(MainFragmentActivity.getUpdateHandler(), 0).sendToTarget();
        }
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

    public String getCity() {
        return city;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Any exception, including one from a null locationManager, is swallowed.
     */
    public void stopLocationUpdates(){
        try{
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored){}
    }
}
