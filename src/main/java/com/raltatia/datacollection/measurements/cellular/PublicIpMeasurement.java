/*
 * Looks up the device's public IP address. start creates a new PublicIpData stamped with the
 * request time. A background thread then fetches the configured URL with the app's OkHttp client
 * and stores the body only if it parses as an IPv4 or IPv6 address. getResult returns the object
 * at once, so its address stays null until the thread finishes, and stays null if the request
 * fails or the body is not an address.
 */
package com.raltatia.datacollection.measurements.cellular;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.Config;
import com.raltatia.datacollection.measurements.MeasurementManager.MeasurementType;
import com.raltatia.datacollection.measurements.MeasurementRequest;
import com.raltatia.datacollection.measurements.base.Measurement;
import com.raltatia.datacollection.measurements.base.MeasurementResult;
import com.raltatia.datacollection.utils.Logger;

import java.io.IOException;

import org.apache.http.conn.util.InetAddressUtils;

public class PublicIpMeasurement implements Measurement {

    private static final String TAG = PublicIpMeasurement.class.getSimpleName();
    private PublicIpData publicIpData;

    @Override
    public void start(MeasurementRequest request) {
        Logger.info(TAG, "perform()");
        // The lookup writes into this start's own result, even if start is called again first.
        final PublicIpData publicIpData = new PublicIpData();
        this.publicIpData = publicIpData;
        publicIpData.setTimestamp(request.getTimestamp() + "");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "called IP()");
                okhttp3.Request okRequest = new okhttp3.Request.Builder()
                        .url(Config.getPublicIpUrl())
                        .get()
                        .build();
                try {
                    // execute() blocks, which is why this runs off the calling thread; an
                    // IOException is printed and leaves publicIp unset.
                    String basicIP = App.getHttpClient().newCall(okRequest).execute().body().string();
                    //need to check that the IP is valid
                    if(!isIpAddress(basicIP)) {
                        basicIP = null;
                    }
                    publicIpData.setPublicIp(basicIP);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
    /**
     * Null gives false, and so does any text that is neither IPv4 nor IPv6 form, such as an HTML
     * error page.
     */
    public static boolean isIpAddress (String str){
        if((str!=null) && (InetAddressUtils.isIPv4Address(str)||InetAddressUtils.isIPv6Address(str))) {
            return true;
        }
        return false;
    }

    @Override
    public MeasurementResult getResult() {
        return publicIpData;
    }

    @Override
    public MeasurementType getMeasurementType() {
        return MeasurementType.PUBLIC_IP;
    }

    @Override
    public int getInterval() {
        return 500;
    }
}
