/*
 * Base fragment that takes its layout resource through the constructor and keeps the root view and
 * host activity once onViewCreated runs. It mirrors the activity's launching helpers. A callOnShow
 * call made before the view exists is remembered and replayed at the end of onViewCreated, so
 * onShow runs only after configureLayout. Activity results come back through the launcher
 * registered in the constructor and go to the listener stored by the last callNewActivityForResult
 * call. The indicator helpers forward to the host and do nothing until the host is known.
 */
package br.dorsavan.dorsavan.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.activities.main.MainActivity;

public abstract class DorsaVanFragment extends Fragment implements ActivityResultCallback<ActivityResult> {

    protected MainActivity mActivity;
    protected View masterView;

    private boolean callOnShow;
    private boolean viewIsSetUp;
    private ActivityResultLauncher<Intent> activitResultLauncher;
    /**
     * Only the latest listener is kept. A new callNewActivityForResult call replaces the one set
     * before it.
     */
    private ActivityResultListener activityListener;

    /**
     * These match the platform's Activity.RESULT_OK and RESULT_CANCELED values, for comparing a
     * result's code inside listeners.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    public DorsaVanFragment(int content){
        super(content);
        // Registering in the constructor happens before the fragment is created, which meets the
        // rule that registration must precede the STARTED state.
        activitResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    public abstract void configureLayout(View views);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        this.mActivity = (MainActivity)getActivity();
        masterView = view;
        configureLayout(view);

        viewIsSetUp = true;
        // A callOnShow that arrived before the view existed runs once here, after configureLayout.
        // The flag is cleared first so it does not repeat.
        if(callOnShow){
            callOnShow = false;
            callOnShow();
        }
    }

    public boolean onBackPressed(){
        return false;
    };

    public void onDismiss() {}

    public final <T extends View> T findViewById(int id){
        // Returns null until onViewCreated has stored the root view.
        if(masterView != null){
            return masterView.findViewById(id);
        } else {
            return null;
        }
    }

    /* ---------- [ ACTIVITY METHODS ] ------------ */


    public final void callNewActivity(Class clazz, Bundle bundle, int animationIn){
        // mActivity is null before onViewCreated, so this must not be called earlier.
        callNewActivity(clazz, bundle);
        mActivity.overridePendingTransition(animationIn, R.anim.no_anim);
    }

    public final void callNewActivity(Class clazz, Bundle bundle){
        Intent callNewActivity = new Intent(getContext(), clazz);
        if(bundle != null){
            callNewActivity.putExtras(bundle);
        }
        startActivity(callNewActivity);
    }

    // Startar atividade especifica para resultado
    public final void callNewActivityForResult(Class clazz, Bundle bundle, int animationIn, ActivityResultListener listener){
        callNewActivityForResult(clazz, bundle, listener);
        mActivity.overridePendingTransition(animationIn, R.anim.no_anim);
    }

    // Startar atividade especifica para resultado
    public final void callNewActivityForResult(Class clazz, Bundle bundle, ActivityResultListener listener){
        // The listener is stored before launching, so onActivityResult finds it when the result
        // returns.
        this.activityListener = listener;
        Intent callNewActivity = new Intent(mActivity, clazz);
        if(bundle != null){
            callNewActivity.putExtras(bundle);
        }
        activitResultLauncher.launch(callNewActivity);
    }

    public final void callOnShow(){
        if(!viewIsSetUp){
            callOnShow = true;
        } else {
            onShow();
        }
    }

    protected void onShow(){}

    public void showIndicator(){
        // Before onViewCreated sets mActivity, these calls are ignored.
        if(mActivity == null) return;
        mActivity.showIndicator();
    }

    public void dismissIndicator(){
        if(mActivity == null) return;
        mActivity.dismissIndicator();
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if(activityListener != null){
            this.activityListener.onResult(result);
        }
    }
}
