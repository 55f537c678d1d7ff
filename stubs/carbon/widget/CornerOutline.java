// Part of the stand-in for the Carbon UI library (carbon.*), which no registry here serves.
// Shared by the carbon.widget stand-ins: rounds a view's corners through its outline and tints its
// elevation shadow, the two Carbon effects the app's code asks for.
package carbon.widget;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

final class CornerOutline extends ViewOutlineProvider {
    private final float radius;

    private CornerOutline(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }

    /**
     * A positive radius clips the view (background included) and its shadow to a rounded rect of
     * the view's size; zero or less puts back the background's own outline, unclipped.
     */
    static void setCornerRadius(View view, float radius) {
        if (radius > 0) {
            view.setOutlineProvider(new CornerOutline(radius));
            view.setClipToOutline(true);
        } else {
            view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            view.setClipToOutline(false);
        }
        view.invalidateOutline();
    }

    /** Shadow colours exist on the platform from API 28; below that the shadow stays black. */
    static void setShadowColor(View view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(color);
            view.setOutlineSpotShadowColor(color);
        }
    }
}
