/*
 * A row that shows an extra category's title and, under it, how many of each of its products are
 * chosen, with a dash meaning nothing is selected. setCategory must come first, because
 * setSelection looks up product ids through the stored category.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.dorsavan.dorsavan.API.models.ExtraCategory;
import br.dorsavan.dorsavan.API.models.ExtraProduct;
import br.dorsavan.dorsavan.R;

import carbon.view.View;

import java.util.Iterator;
import java.util.Map;

public class ExtraRowView extends RelativeLayout {
    private TextView title;
    private TextView description;

    private ExtraCategory category;

    public ExtraRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    public ExtraRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public ExtraRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ExtraRowView(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        View.inflate(getContext(), R.layout.view_extra_row, this);

        title = (TextView) findViewById(R.id.title);
        description = (TextView) findViewById(R.id.description);
    }

    public void setCategory(ExtraCategory category) {
        this.category = category;

        // Whenever the category changes, any earlier selection text is reset to the dash.
        title.setText(category.title);
        description.setText("-");
    }

    /**
     * Keys are product ids and values are quantities. For example, {5=2, 9=1}, where id 5 has
     * title A and id 9 has title B, gives "2x A" and "1x B" on two lines, in the map's iteration
     * order. An empty map, or no category yet, shows the dash.
     */
    public void setSelection(Map<Long,Integer> products) {
        StringBuilder selectionText = new StringBuilder();

        if (products.size() == 0 || category == null) {
            selectionText.append("-");
        } else {
            for (Iterator<Long> iterator = products.keySet().iterator(); iterator.hasNext();) {
                Long key = iterator.next();
                ExtraProduct product = category.productById(key);

                selectionText.append(String.format("%dx %s", products.get(key), product.title));

                // The newline goes only between entries, never after the last one.
                if (iterator.hasNext()) {
                    selectionText.append("\n");
                }
            }
        }

        description.setText(selectionText);
    }
}
