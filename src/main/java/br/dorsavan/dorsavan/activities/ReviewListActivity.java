/*
 * Lists the user's reviews in two tabs, pending and completed, both served by one `ReviewAdapter`
 * that `setShowing` switches between. Each tab handler restyles the two buttons, starts the
 * adapter's first load for that tab, and shows either the loader or the empty state. Selecting a
 * review passes it to `ReviewDetailActivity` through that class's static fields, and the lists
 * reload when the detail screen returns `RESULT_OK`. The adapter reports loads back through
 * `didStartLoading` and `didEndLoading`, which switch the loader and empty view.
 */
package br.dorsavan.dorsavan.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewComplete;
import br.dorsavan.dorsavan.API.models.ReviewPendent;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.ReviewAdapter;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

public class ReviewListActivity extends DorsaVanActivity implements ReviewAdapter.ReviewAdapterListener {

    private View pendentButton;
    private TextView pendentText;
    private View completeButton;
    private TextView completeText;
    private LoadingListView loader;
    private EmptyView emptyView;

    /**
     * One adapter holds both tabs; the tab handlers and result callbacks all act on this instance.
     */
    private ReviewAdapter adapter;

    @Override
    public int getContentView() {

        return R.layout.activity_review_list;

    }

    @Override
    public void configureView(Bundle savedInstanceState) {

        pendentButton = findViewById(R.id.pendent_button);
        pendentText = findViewById(R.id.pendent_text);
        completeButton = findViewById(R.id.complete_button);
        completeText = findViewById(R.id.complete_text);
        loader = findViewById(R.id.loader);
        emptyView = findViewById(R.id.empty_view);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter = new ReviewAdapter(this, this));

        // The screen opens on the pending tab.
        pendentPressed(null);

    }

    public void closePressed(View view) {

        onBackPressed();

    }

    public void pendentPressed(View view) {

        pendentButton.setBackgroundResource(R.color.appGreen);
        pendentText.setTextColor(Color.WHITE);
        completeButton.setBackgroundColor(Color.WHITE);
        completeText.setTextColor(ContextCompat.getColor(this, R.color.textDark));

        // 0 = pending reviews
        adapter.setShowing(0);
        adapter.firstLoadPendent();

        // The loader shows only while pending items are still loading and none are shown yet.
        // Otherwise the list or the "no reviews" message is shown, and the loader is hidden.
        if (adapter.isLoadingPendents() && (adapter.getItemCount() == 0))
            loader.show();
        else {

            if (adapter.getItemCount() == 0)
                emptyView.show("Nenhuma avaliação encontrada");
            else
                emptyView.dismiss();

            loader.dismiss();

        }

    }

    public void completePressed(View view) {

        completeButton.setBackgroundResource(R.color.appGreen);
        completeText.setTextColor(Color.WHITE);
        pendentButton.setBackgroundColor(Color.WHITE);
        pendentText.setTextColor(ContextCompat.getColor(this, R.color.textDark));

        // 1 = completed reviews
        adapter.setShowing(1);
        adapter.firstLoadComplete();

        // Same rule as the pending tab, using the completed list's loading state.
        if (adapter.isLoadingComplete() && (adapter.getItemCount() == 0))
            loader.show();
        else {

            if (adapter.getItemCount() == 0)
                emptyView.show("Nenhuma avaliação encontrada");
            else
                emptyView.dismiss();

            loader.dismiss();

        }

    }

    @Override
    public void didSelectReview(ReviewPendent pendent) {

        // The detail screen reads this static field in `setup`, so it must be set before the
        // activity starts.
        ReviewDetailActivity.pendent = pendent;

        callNewActivityForResult(ReviewDetailActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {

                if (result.getResultCode() != RESULT_OK)
                    return;

                // After a pending review is sent, both lists are reloaded.
                adapter.refreshPendent();
                adapter.refreshComplete();

            }
        });

    }

    @Override
    public void didSelectReview(ReviewComplete complete) {

        ReviewDetailActivity.complete = complete;

        callNewActivityForResult(ReviewDetailActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {

                if (result.getResultCode() != RESULT_OK)
                    return;

                // After a deletion only the completed list is reloaded.
                adapter.refreshComplete();

            }
        });

    }

    /**
     * The loader appears only when the list is empty, so rows already shown stay visible during a
     * refresh.
     */
    @Override
    public void didStartLoading() {

        emptyView.dismiss();

        if (adapter.getItemCount() == 0)
            loader.show();

    }

    /**
     * An error with an empty list shows in the empty view. When rows are visible, a dialog shows
     * it instead so the rows stay. A successful load that returns nothing shows the "no reviews"
     * message.
     */
    @Override
    public void didEndLoading(ApiError error) {

        loader.dismiss();

        if (error != null) {

            if (adapter.getItemCount() == 0)
                emptyView.show(error.getMessage());
            else
                DialogBuilder.dialogWithMessage(this, error.getMessage());

        } else if (adapter.getItemCount() == 0)
            emptyView.show("Nenhuma avaliação encontrada");

    }

}
