/*
 * Runs a three-page welcome walkthrough in which each call to next advances one step (first page,
 * then gps, then money) and turns the matching dot green. The last call opens MainActivity and
 * closes this screen. The RobinLocationManager built in configureView is asked for the current
 * place once the money page appears; its location callbacks here do nothing.
 */
package br.dorsavan.dorsavan.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.RobinLocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.jaeger.library.StatusBarUtil;

public class WelcomeActivity extends DorsaVanActivity implements RobinLocationManager.RobinLocationManagerListener {
    private RobinLocationManager locationManager;

    private View first;
    private View gps;
    private View money;

    private View dot2;
    private View dot3;

    @Override
    public int getContentView() {
        return R.layout.activity_welcome;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.appRed), 0); //SET STATUS BAR COLOR
        first = findViewById(R.id.first);
        gps = findViewById(R.id.gps);
        money = findViewById(R.id.money);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);
        // Passes this activity as both context and listener, so needPermission and the two
        // location callbacks below receive the manager's results.
        locationManager = RobinLocationManager.newManager(this, this);
    }

    /**
     * The visibility checks run in order, so each call does exactly one step. Hiding first makes
     * no other view visible, so it only reveals what lies beneath. Any call after the money page
     * leaves the walkthrough.
     */
    public void next(View view) {
        if (first.getVisibility() == View.VISIBLE) {
            StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.background), 0); //SET STATUS BAR COLOR
            first.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
            first.setVisibility(View.GONE);
            dot2.setBackgroundResource(R.drawable.circle_green);

        } else if (gps.getVisibility() == View.VISIBLE) {
            gps.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
            gps.setVisibility(View.GONE);
            money.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_right));
            money.setVisibility(View.VISIBLE);
            dot3.setBackgroundResource(R.drawable.circle_green);
            locationManager.findCurrentPlace();

        } else {
            PreferenceData.setFirstEnter();
            Intent i = new Intent(this, MainActivity.class);
            // Copies the launching intent's extras onto the MainActivity intent.
            i.putExtras(getIntent());
            startActivity(i);
            finish();
        }
    }

    @Override
    public void needPermission(String[] permissions) {
        // Ignores the requested list and asks only for fine location, with request code 1.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @Override
    public void didFoundLocation(LatLng currentLocation) {

    }

    @Override
    public void didFailFoundingLocation(String reason) {

    }

    @Override
    public void onBackPressed() {
        // Returning without calling super makes the back button do nothing, so next is the only
        // way out.
        return;
    }
}
