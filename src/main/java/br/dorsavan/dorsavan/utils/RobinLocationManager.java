/*
 * Gets the device's coordinates once and reports them through a listener. It uses a recent cached
 * location when one exists; otherwise it asks for a single provider update guarded by a timeout.
 * findCurrentPlace checks permissions, tries the passive provider's last fix, requires both GPS
 * and network providers to be enabled, then requests one update and posts the timeout runnable.
 * onLocationChanged cancels the timeout and reports the new fix, while the timeout removes the
 * update request and reports the older cached fix or a failure. The timeout length is static, so
 * its changes carry across every instance.
 */
package br.dorsavan.dorsavan.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;

public class RobinLocationManager implements LocationListener {

    private Context mContext;
    private LocationManager locationManager;
    /**
     * True while a request is pending. onLocationChanged clears it, so a timeout run that still
     * executes after a fix returns without reporting.
     */
    private boolean locationTimeOut;
    /**
     * Starts at 3000 ms. Each timeout adds 500 while the value is below 4000, giving 3500 and then
     * 4000, and a successful fix resets it to 2000.
     */
    private static long LOCATION_TIME_OUT = 3000;
    private RobinLocationManagerListener listener;
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    /**
     * Set by findCurrentPlace from the passive provider. When the timeout fires it is either null
     * or older than ten minutes, because a fresher fix returns early without starting a request.
     */
    private Location lastKnow;

    @Override
    protected void finalize() throws Throwable {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(listener != null){
                listener.needPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
            return;
        }
        // Reached only when at least one location permission is granted. Otherwise the listener is
        // asked for permissions and the method returns before this line.
        locationManager.removeUpdates(this);
        super.finalize();
    }

    public interface RobinLocationManagerListener {
        void needPermission(String[] permission);
        void didFoundLocation(LatLng coordinate);
        /**
         * Messages passed here are user-facing Portuguese text.
         */
        void didFailFoundingLocation(String error);
    }

    /**
     * Criar um gerenciador para localizar o usuario
     */
    public static RobinLocationManager newManager(Context context, RobinLocationManagerListener listener){
        return new RobinLocationManager(context, listener);
    }

    private RobinLocationManager(Context mainContext, RobinLocationManagerListener listener){
        this.mContext = mainContext;
        this.listener = listener;

        locationManager = (LocationManager)mainContext.getSystemService(Context.LOCATION_SERVICE);
        // The no-argument Handler binds to the looper of the thread that constructs the manager,
        // so the timeout runs on that thread.
        timeoutHandler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if(listener != null){
                        listener.needPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                    }
                    return;
                }
                LogUtil.log("LOCATION", "TIME OUT");
                // A false flag means onLocationChanged already reported a fix, so no second result
                // is sent.
                if(!locationTimeOut){
                    return;
                }
                // A longer wait after a miss gives the next request more time. The new value
                // applies only to later calls, because this delay was already posted.
                if(LOCATION_TIME_OUT < 4000){
                    LOCATION_TIME_OUT += 500;
                }

                locationManager.removeUpdates(RobinLocationManager.this);
                // When a cached fix exists, it is reported instead of a failure, even though it is
                // older than ten minutes.
                if(lastKnow != null){
                    if(listener != null){
                        listener.didFoundLocation(new LatLng(lastKnow.getLatitude(), lastKnow.getLongitude()));
                    }
                } else {
                    if(listener != null){
                        listener.didFailFoundingLocation("Não foi possível encontrar seu endereço, verifique sua conexão com o GPS");
                    }
                }
            }
        };
    }

    /**
     * Fazer uma requisicao unica ao gerenciador
     */

    public void singleLocation(){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Unlike findCurrentPlace, this returns without notifying the listener when no
            // permission is granted.
            return;
        }
        findCurrentPlace();
    }

    /**
     * Procurar localizacao atual do usuario
     */
    @SuppressLint("MissingPermission")
    public void findCurrentPlace(){
        LogUtil.log("LOCATION","FINDING LOCATION...");
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(listener != null){
                listener.needPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
            return;
        }

        // The passive provider reuses a fix that any provider has already obtained.
        lastKnow = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(lastKnow != null){
            Date provider = new Date(lastKnow.getTime());

            long currentCalendarTime = Calendar.getInstance().getTimeInMillis();

            // 10 * 60000 ms is ten minutes. A fix 9 minutes old is newer than the cutoff and is
            // reported at once; one exactly 10 minutes old is not, because compareTo must be
            // positive, so it falls through to a live request.
            Date maxTimeBeforeProvider = new Date(currentCalendarTime - (10 * 60000));

            if(provider.compareTo(maxTimeBeforeProvider) > 0){ // 0 -> equals || 1 -> Left > Right || -1 -> Left < Right
                LogUtil.log("LOCATION","LAST LOCATION");
                if(listener != null){
                    listener.didFoundLocation(new LatLng(lastKnow.getLatitude(), lastKnow.getLongitude()));
                }
                return;
            }
        }

        // Both GPS and network providers must be enabled. GPS is checked first, so with both off
        // only the GPS message is sent.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            if(listener != null){
                listener.didFailFoundingLocation("Por favor, verifique sua conexão com o GPS");
            }
            return;
        }

        if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            if(listener != null){
                listener.didFailFoundingLocation("Por favor, verifique sua conexão com a internet");
            }
            return;
        }

        // The request is marked pending before the update is requested, so the timeout can tell
        // whether a fix has already come in.
        locationTimeOut = true;

        // Criar requisicao de precissao de localizacao
        Criteria criteria=new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Coarse accuracy with enabledOnly true chooses only among providers that are currently
        // enabled.
        String bestProvider=locationManager.getBestProvider(criteria,true);


        // Iniciar requesicao unica ao provider
        locationManager.requestSingleUpdate(bestProvider,this, Looper.myLooper());


        // The delay uses the static value current at this moment, which earlier timeouts or fixes
        // may have changed.
        timeoutHandler.postDelayed(timeoutRunnable, LOCATION_TIME_OUT);
    }


    /**
     * Quando achar uma localizacao
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(listener != null){
                listener.needPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
            return;
        }

        LogUtil.log("LOCATION","FOUND!");
        // A success shortens the next timeout to 2000 ms and cancels the pending timeout before
        // removing the update request, so only this result is reported.
        LOCATION_TIME_OUT = 2000;
        locationTimeOut = false;
        timeoutHandler.removeCallbacks(timeoutRunnable);
        locationManager.removeUpdates(this);
        if(listener != null){
            listener.didFoundLocation(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status and provider changes are only logged; they do not affect a pending request.
        LogUtil.log("LOCATION","STATUS!");
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogUtil.log("LOCATION","ENABLED!");
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtil.log("LOCATION","DISABLED!");
    }
}
