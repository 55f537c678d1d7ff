/*
 * Cart bar that mirrors the static Cart. update hides the bar with an exit animation when the cart
 * is empty; otherwise it shows the item count and an optional per-order limit, and enters with an
 * animation only if the bar was hidden. Clicks go to the inner master layout, and setFloating
 * switches between an inset, fully rounded look and a flush one.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Cart;
import br.dorsavan.dorsavan.utils.Utils;

public class CartView extends RelativeLayout {

    private TextView amount, cartDetail;
    private View bottom;
    private View master;

    private boolean floating;

    /**
     * Inset used on the left, right and bottom sides only in floating mode.
     */
    private int margin;

    public CartView(Context context) {
        super(context);

        configure();
    }

    public CartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public CartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configure();
    }

    public CartView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    private void configure(){
        inflate(getContext(), R.layout.view_cart, this);

        margin = (int) Utils.dpToPx(6);

        amount = (TextView)findViewById(R.id.amount);
        cartDetail = (TextView)findViewById(R.id.cart_detail);
        bottom = findViewById(R.id.bottom_cart);
        master = findViewById(R.id.master_layout);
        setClickable(true);
    }

    /**
     * Listeners go to master, so only the inner layout reacts to taps, not the outer padding area.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        master.setOnClickListener(l);
    }

    public void update(){
        if (Cart.isEmpty()){
            dismiss();
        } else {
            // Concatenating with an empty string passes a String; setText(int) would treat the
            // count as a resource id.
            amount.setText(Cart.totalCount() + "");

            if (Cart.getListing() != null && Cart.getListing().cartLimit != null) {
                // cartLimit is formatted with %d, so it must hold an integer type.
                cartDetail.setText(String.format("Máximo de %d ítens por pedido", Cart.getListing().cartLimit));
                cartDetail.setVisibility(View.VISIBLE);
            } else {
                cartDetail.setVisibility(View.GONE);
            }
            show();
        }
    }

    private void dismiss(){
        // The visibility check makes the exit animation play only on a visible-to-gone change, so
        // repeated updates of an empty cart do nothing.
        if (getVisibility() == VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_to_bottom));
            setVisibility(RelativeLayout.GONE);
        }
    }

    private void show(){
        // The enter animation only plays when the bar was gone.
        if (getVisibility() == GONE){
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_bottom));
            setVisibility(RelativeLayout.VISIBLE);
        }
    }

    public void showBottom(boolean b){
        if (b){
            bottom.setVisibility(VISIBLE);
        } else {
            bottom.setVisibility(GONE);
        }
    }

    public void setFloating(boolean floating) {
        this.floating = floating;

        // The cast assumes master sits directly inside a RelativeLayout.
        LayoutParams params = (LayoutParams)master.getLayoutParams();

        if (floating) {
            params.setMargins(margin, 0, margin, margin);
            master.setBackgroundResource(R.drawable.cart_back_full);
        } else {
            params.setMargins(0, 0, 0, 0);
            master.setBackgroundResource(R.drawable.cart_back);
        }
    }
}
