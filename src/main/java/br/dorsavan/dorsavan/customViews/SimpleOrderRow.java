/*
 * Shows one Order as a list row. configure() inflates the layout and caches its image and text
 * views. showOrder() fills them from the order's listing image, name, reference and creation time,
 * and stores the order as the view's tag; calling it again on the same row shows another order.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

public class SimpleOrderRow extends RelativeLayout {

    private ImageView image;
    private TextView title, date, reference;

    public SimpleOrderRow(Context context) {
        super(context);
        configure();
    }

    public SimpleOrderRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SimpleOrderRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public SimpleOrderRow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        View.inflate(getContext(), R.layout.view_simple_order_row, this);

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        reference = (TextView) findViewById(R.id.reference);
        date = (TextView) findViewById(R.id.date);
    }

    public void showOrder(final Order order) {
        // The image is loaded from the order's listing path and domain through ImageHelper.
        ImageHelper.loadImageForView(image, order.listingImagePath, order.listingImageDomain);

        title.setText(order.listingName);
        // The reference gets a leading #, so reference 1234 shows as #1234 and a null reference
        // prints #null.
        reference.setText(String.format("#%s", order.reference));
        date.setText(DateUtils.stringFromDateWithHour(order.createdAt));

        // The tag keeps the order, so code holding the row, such as a click listener, can get it
        // back with getTag().
        setTag(order);
    }
}
