/*
 * Keeps one shared helper that drives a location SDK client, remembers the last fix it received
 * and turns that fix into province and city strings. start builds the client once, with GPS,
 * high-accuracy mode and address lookup, and starts it if it is not running; requestLocation then
 * asks it for a fix. The inner listener stores each fix, stops the client and sends a "location"
 * broadcast. Callers that read getLocation, getProvince or getCity before the first fix arrives
 * get null. The static checks query the platform LocationManager and never touch this state.
 */
package com.calsavex.bdlocationlib;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public final class MyLocationManager {
    
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static MyLocationManager instance;
    private LocationClient mLocationClient;
    /**
     * Holds the application context, which outlives any single Activity passed in.
     */
    private Context mContext;
    /**
     * The latest fix from the listener, or null before the first one; every getter below reads it.
     */
    private BDLocation location;
    /**
     * One listener instance, registered once when the client is created.
     */
    private final MyBDLocationListener listener = new MyBDLocationListener();
    
    private OnGetProvinceAndCityListener onGetProvinceAndCityListener;
    
    public static MyLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyLocationManager();
            instance.init(context);
        }
        return instance;
    }
    
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }
    
    /**
     * Can be called repeatedly: the client is built and configured only while it is null, and
     * started only when it is not already started.
     */
    public void start() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext);
            
            mLocationClient.registerLocationListener(listener);
            
            LocationClientOption option = new LocationClientOption();
            
            option.setOpenGps(true);
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setIsNeedAddress(true);// accept the address information
            
            option.setCoorType("bd09ll");
            
            mLocationClient.setLocOption(option);
        }
        
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
        
    }
    
    /**
     * Goes through start first so the client exists and is running; the fix comes back later
     * through the listener, not from this call.
     */
    public void requestLocation() {
        start();
        mLocationClient.requestLocation();
    }
    
    /**
     * Does nothing if start was never called.
     */
    public void stop() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }
    
    private final class MyBDLocationListener extends BDAbstractLocationListener {
        
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Receive Location
            StringBuffer sb = new StringBuffer(256);
            sb.append("Location:");
            sb.append(String.valueOf(location.getLongitude()));
            sb.append(":");
            sb.append(String.valueOf(location.getLatitude()));
            sb.append(":");
            sb.append(location.getProvince());
            sb.append(":");
            sb.append(location.getCity()).append(":");
            sb.append(location.getAddrStr());
            Log.i("tyler", sb.toString());
            // Stored before the broadcast so receivers of "location" can read it through
            // getLocation or the other getters.
            MyLocationManager.this.location = location;
            stop();// stop immediately
            
            // The broadcast has action "location" and no extras, so receivers must call back into
            // this object for the data.
            mContext.sendBroadcast(new Intent("location"));
            
            if (onGetProvinceAndCityListener != null) {                
                getCurrentProvinceAndCity(null);
            }
        }
    }
    
    public BDLocation getLocation() {
        return location;
    }
    
    /**
     * Checks only the GPS provider; any exception, such as one from a null service, is printed and
     * turned into false.
     */
    public static boolean isGpsOpen(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * True when either the GPS or the network provider is enabled; an exception from the provider
     * query gives false instead of propagating.
     */
    public static boolean isLocationOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
    }
    
    
    /**
     * Null when no fix has been received yet, as with getProvince.
     */
    public String getCountry() {
        if (location != null) {
            return location.getCountry();
        } else {
            return null;
        }
    }
    
    public String getProvince() {
        if (location != null) {
            return location.getProvince();
        } else {
            return null;
        }
    }
    
    /**
     * Null before any fix, otherwise never null: a missing city or district becomes an empty
     * string.
     */
    public String getCity() {
        if (location != null) {
            String province = location.getProvince();
            if (province == null) {
                province = "";
            }
            String city;
            // Compares the first two characters of the province, or all of a shorter one, against
            // the fixed string and uses the district on a match; a null province becomes "",
            // substring(0, 0) gives "", and every string contains "", so a missing province also
            // takes the district branch.
            if ("北京上海重庆天津香港澳门".contains(province.substring(0, Math.min(2, province.length())))) {
                city = location.getDistrict();
            } else {
                city = location.getCity();
            }
            if (city == null) {
                city = "";
            }
            return city;
        } else {
            return null;
        }
    }
    
    /**
     * A null listener returns at once. With no stored fix it only calls requestLocation and
     * returns, so the listener gets no callback on that call. Otherwise onGetProvince and
     * onGetCity fire only for non-null values, and onGetProvinceAndCity then fires with empty
     * strings in place of nulls.
     */
    public void getCurrentProvinceAndCity(OnGetProvinceAndCityListener listener) {
        if (listener == null) {
            return;
        }
        if (location != null) {
            String province = location.getProvince();
            if (province != null) {
                listener.onGetProvince(province);
            }
            else {
                province = "";
            }
            String city;
            // Same rule as getCity: a matching or empty province prefix makes the district stand
            // in for the city.
            if ("北京上海重庆天津香港澳门".contains(province.substring(0, Math.min(2, province.length())))) {
                city = location.getDistrict();
            } else {
                city = location.getCity();
            }
            if (city != null) {                
                listener.onGetCity(city);
            }
            else {
                city = "";
            }
            
            listener.onGetProvinceAndCity(province, city);
        } else {
            requestLocation();
        }
    }
    
    /**
     * Callbacks used by getCurrentProvinceAndCity, called in the order they are declared.
     */
    public interface OnGetProvinceAndCityListener {
        void onGetProvince(String province);
        void onGetCity(String city);
        void onGetProvinceAndCity(String province, String city);
        void onFailed();
    }
}
