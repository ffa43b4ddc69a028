/*
 * Reverse-geocodes a list of coordinate points with Android's Geocoder inside a TuyaExecutor task,
 * then passes the collected addresses to the listener through the activity's runOnUiThread.
 */
package com.tuya.sdk.panel.common.geocode;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.tuya.sdk.panel.common.bean.TuyaLatLonAddress;
import com.tuya.sdk.panel.common.bean.TuyaLatLonPoint;
import com.tuya.smart.android.common.task.TuyaExecutor;

import java.util.ArrayList;
import java.util.List;

public class AndroidGeoCodeSearch implements IGeoCodeSearch {
    @Override
    public void getLocationAddress(final Activity activity, final List<TuyaLatLonPoint> points, final OnTuyaGeocodeSearchListener listener) {
        int size = points.size();
        final List<TuyaLatLonAddress> list = new ArrayList<>(size);
        TuyaExecutor.getInstance().excutorCallerRunsPolicy(new Runnable() {
            @Override
            public void run() {
                for (TuyaLatLonPoint point : points) {
                    // A new Geocoder is built for each point, and each lookup asks for at most one
                    // result.
                    Geocoder geocoder = new Geocoder(activity);
                    TuyaLatLonAddress latLonAddress = new TuyaLatLonAddress();
                    latLonAddress.setLatitude(point.latitude);
                    latLonAddress.setLongitude(point.longitude);
                    try {
                        List<Address> addresses = geocoder.getFromLocation(latLonAddress.latitude, latLonAddress.longitude, 1);
                        // A point with no result is still added with only its coordinates set, so
                        // on success the list has one entry per input point, in input order.
                        if (addresses != null && addresses.size() > 0) {
                            Address temp = addresses.get(0);
                            int size = temp.getMaxAddressLineIndex() + 1;
                            StringBuilder detail = new StringBuilder();
                            for (int i = 0; i < size; i++) {
                                detail.append(temp.getAddressLine(i));
                                if (i < size - 1) {
                                    detail.append(" ");
                                }
                            }
                            latLonAddress.setAddress(detail.toString());
                            // The three parts are joined by string concatenation, so a missing
                            // part appears as "null".
                            latLonAddress.setSubAddress(temp.getSubLocality() + " " + temp.getThoroughfare() + " " + temp.getSubThoroughfare());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The first exception stops the loop: later points are not looked up, no
                        // success callback follows, and this error callback runs on the task's
                        // thread rather than through runOnUiThread.
                        listener.onTuyaRegeocodeError(e);
                        return;
                    }
                    list.add(latLonAddress);
                }

                // If the activity is finishing, neither callback is sent.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTuyaRegeocodeSearched(list);
                        }
                    });
                }
            }
        });

    }
}
