/*
 * Shows one review row from row_review_list for a pending or a completed review. The constructor
 * attaches the given click listener to the row's click view, and each show method stores the
 * review in that view's tag so the listener can read back which review was tapped. The two show
 * methods differ only in the status label: visible for pending reviews, invisible but still taking
 * space for completed ones.
 */
package br.dorsavan.dorsavan.adapters.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.ReviewComplete;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

public class ReviewViewHolder extends RecyclerView.ViewHolder {

    public View top = itemView.findViewById(R.id.top);
    public TextView title = itemView.findViewById(R.id.title);
    public TextView reference = itemView.findViewById(R.id.reference);
    public TextView date = itemView.findViewById(R.id.date);
    public TextView status = itemView.findViewById(R.id.status);
    public ImageView image = itemView.findViewById(R.id.image);
    /**
     * Set in the constructor rather than in an initializer because the listener must be attached
     * to it there.
     */
    public View clickView;

    public ReviewViewHolder(Context context, View.OnClickListener listener) {
        super(View.inflate(context, R.layout.row_review_list, null));

        this.clickView =  itemView.findViewById(R.id.click_view);
        this.clickView.setOnClickListener(listener);
    }

    public void show(ReviewPendent review) {
        ImageHelper.loadImageForView(this.image, review.imagePath, review.imageDomain);

        title.setText(review.listing);
        // The reference gets a hash prefix, e.g. 1234 shows as #1234.
        reference.setText(String.format("#%s", review.reference));
        date.setText(DateUtils.stringFromDate(review.createdAt));
        status.setVisibility(View.VISIBLE);
        this.clickView.setTag(review);
    }

    public void show(ReviewComplete review) {
        ImageHelper.loadImageForView(this.image, review.imagePath, review.imageDomain);

        title.setText(review.listing);
        reference.setText(String.format("#%s", review.reference));
        date.setText(DateUtils.stringFromDate(review.createdAt));
        status.setVisibility(View.INVISIBLE);
        this.clickView.setTag(review);
    }

}
