/*
 * Base activity that inflates a layout supplied by the subclass, starts other activities with
 * optional extras and transition animations, and passes activity results to a listener the caller
 * supplies. onCreate registers the result launcher, sets the content view from getContentView and
 * then calls configureView, so subclasses build their views only after the layout exists. The
 * callNewActivityForResult overloads store one listener and start the launcher, and
 * onActivityResult hands the result to that listener. onResume and onPause keep a visibility flag
 * that isActivityVisible reads, and finish applies an optional exit animation.
 */
package br.dorsavan.dorsavan.utils;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import br.dorsavan.dorsavan.R;

import java.util.List;

public abstract class DorsaVanActivity extends AppCompatActivity implements ActivityResultCallback<ActivityResult> {
    private boolean activityVisible;
    /**
     * Holds only the most recent listener. Each callNewActivityForResult call replaces it, so a
     * result from an earlier launch goes to whichever listener was set last.
     */
    private ActivityResultListener activityListener;
    private ActivityResultLauncher<Intent> activitResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens in onCreate, before the activity reaches STARTED, which the result
        // API requires. After onCreate, callNewActivityForResult can launch through this field
        // directly.
        activitResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(this.getComponentName(), 0);
            String mActivityTitle = (String) activityInfo.nonLocalizedLabel;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        setContentView(getContentView());
        // Runs after setContentView, so subclasses can look up views from the inflated layout
        // here.
        configureView(savedInstanceState);
    }

    public abstract int getContentView();

    @Override
    public void onActivityResult(ActivityResult result) {
        if(activityListener != null){
            this.activityListener.onResult(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.activityVisible = false;
    }

    @Override
    public void finish() {
        super.finish();
        // An exitAnimation value of -1 keeps the default transition. Any other value is used as
        // the exit animation, and the incoming screen uses no_anim.
        int animExit = exitAnimation();
        if(animExit != -1){
            overridePendingTransition(R.anim.no_anim, animExit);
        }
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public abstract void configureView(Bundle savedInstanceState);

    public int exitAnimation(){ return -1; }

    public void backPressed(View view) {
        onBackPressed();
    }

    public final void callNewActivity(Class clazz, Bundle bundle, int animationIn){
        callNewActivity(clazz, bundle, animationIn, R.anim.no_anim);
    }

    public final void callNewActivity(Class clazz, Bundle bundle, int animationIn, int animationOut){
        callNewActivity(clazz, bundle);
        // The override follows the startActivity request, so it applies to that launch.
        overridePendingTransition(animationIn, animationOut);
    }

    public final void callNewActivity(Class clazz, Bundle bundle){
        Intent callNewActivity = new Intent(this, clazz);
        if(bundle != null){
            callNewActivity.putExtras(bundle);
        }
        startActivity(callNewActivity);
    }

    public final void callNewActivityForResult(Class clazz, Bundle bundle, int animationIn, ActivityResultListener listener) {
        callNewActivityForResult(clazz, bundle, listener);
        overridePendingTransition(animationIn, R.anim.no_anim);
    }

    public final void callNewActivityForResult(Class clazz, Bundle bundle, ActivityResultListener listener) {
        // The listener is stored before launching, so it is in place when onActivityResult runs.
        this.activityListener = listener;
        Intent callNewActivity = new Intent(this, clazz);
        if(bundle != null){
            callNewActivity.putExtras(bundle);
        }
        activitResultLauncher.launch(callNewActivity);
    }

    public boolean isLastActivity(){
        ActivityManager mngr = (ActivityManager) this.getSystemService( ACTIVITY_SERVICE );

        // Up to 10 running tasks are read, but only the first is inspected. The result is true
        // only when that task holds a single activity whose top class is this subclass.
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);

        return taskList.get(0).numActivities == 1 &&
                taskList.get(0).topActivity.getClassName().equals(this.getClass().getName());
    }

    public void showIndicator(){
        Utils.showIndicator(this);
    }

    public void dismissIndicator(){
        Utils.dismissIndicator();
    }
}
