/*
 * Application entry point that prepares process-wide state before any activity starts. It loads
 * three typefaces and a press-effect color list into static fields, then initializes analytics,
 * preferences, image loading, the cart and the Places SDK, each with the application context.
 */
package br.dorsavan.dorsavan.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import com.google.android.libraries.places.api.Places;

public class RobinApplication extends MultiDexApplication {
    public static Typeface normal;
    public static Typeface bold;
    public static Typeface italic;
    public static ColorStateList pressEffect;

    @Override
    public void onCreate() {
        super.onCreate();
        // Each static is filled only while it is null, so a field that already holds a value is
        // kept.
        if(normal == null){
            normal = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_regular));
        }
        if(bold == null){
            bold = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_bold));
        }
        if(italic == null){
            italic = Typeface.createFromAsset(getAssets(), this.getResources().getString(R.string.font_italic));
        }
        if(pressEffect == null){
            // A single empty state set matches every view state, so this list resolves to the
            // pressEffect color in all states.
            pressEffect = new ColorStateList(new int[][] {new int[0]}, new int[] {ContextCompat.getColor(this, R.color.pressEffect)});
        }
        AnalyticsUtils.initialize(getApplicationContext());
        PreferenceData.initialize(getApplicationContext());
        ImageHelper.initImageHelper(getApplicationContext());
        Cart.initCart(getApplicationContext());
        // The Places key comes from the PLACE_KEY string resource.
        Places.initialize(getApplicationContext(), getString(R.string.PLACE_KEY));
    }

}
