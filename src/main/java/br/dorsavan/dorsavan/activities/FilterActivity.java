/*
 * Loads the filter options from the server and lets the user pick them in a two-column grid split
 * into three tabs. configureView wires the grid and adapter, then calls loadFilters, which keeps
 * the loader up until FilterServices answers. On success, the adapter receives the filter headers,
 * the button and tab bars animate in, and the first tab is selected. Each tab method highlights
 * its own button, resets the other two and tells the adapter which group to show. The adapter
 * calls selectionChanged whenever the choices change, and confirmPressed returns the adapter's
 * saved selection as the activity result.
 */
package br.dorsavan.dorsavan.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.FilterHeader;
import br.dorsavan.dorsavan.API.services.FilterServices;
import br.dorsavan.dorsavan.API.services.callbacks.FilterCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.FilterAdapter;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

import java.util.ArrayList;

public class FilterActivity extends DorsaVanActivity implements FilterAdapter.FilterAdapterListener {

    private LoadingListView loader;
    private FilterAdapter adapter;
    private View buttonLayout;
    private View selectorLayout;
    private View clearButton;
    private View basicButton;
    private View categoryButton;
    private View paymentButton;
    private TextView basicText;
    private TextView categoryText;
    private TextView paymentText;

    @Override
    public int getContentView() {
        return R.layout.activity_filter;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        clearButton = findViewById(R.id.clear_button);
        RecyclerView rvFilter = findViewById(R.id.recycler);
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        // Sections the adapter marks as single span both columns; every other item takes one
        // column, so those items sit two per row. The lookup reads adapter, which is assigned
        // below; the grid only queries it during layout, after the adapter is set.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int currentSectionType = adapter.getItemViewType(position);
                return adapter.isSectionSingle(currentSectionType) ? 2 : 1;
            }
        });
        rvFilter.setLayoutManager(mLayoutManager);
        adapter = new FilterAdapter(this, this);
        rvFilter.setAdapter(adapter);

        loader = findViewById(R.id.loader);
        buttonLayout = findViewById(R.id.button_layout);
        selectorLayout = findViewById(R.id.selector_layout);
        basicButton = findViewById(R.id.basic_button);
        basicText = findViewById(R.id.basic_text);
        categoryButton = findViewById(R.id.category_button);
        categoryText = findViewById(R.id.category_text);
        paymentButton = findViewById(R.id.payment_button);
        paymentText = findViewById(R.id.payment_text);

        loadFilters();
    }

    private void loadFilters() {
        // The loader stays up until either callback dismisses it.
        loader.show();
        FilterServices.showFilters(this, new FilterCallback() {
            @Override
            public void onSuccess(ArrayList<FilterHeader> filters) {
                loader.dismiss();
                adapter.setup(filters);
                // The button and tab bars are made visible only here, after filters arrive, so
                // there is nothing to confirm or switch before data exists.
                buttonLayout.setVisibility(View.VISIBLE);
                buttonLayout.startAnimation(AnimationUtils.loadAnimation(FilterActivity.this, R.anim.enter_from_bottom));
                selectorLayout.setVisibility(View.VISIBLE);
                selectorLayout.startAnimation(AnimationUtils.loadAnimation(FilterActivity.this, R.anim.fade_in));
                // Selects the first tab by default; the method never reads its view argument, so
                // null is passed.
                basicPressed(null);
            }

            @Override
            public void onFailure(ApiError e) {
                // On failure the grid stays empty and the bars are left as they were; only a
                // dialog with the error is shown.
                loader.dismiss();
                DialogBuilder.dialogWithMessage(FilterActivity.this, e.getMessage());
            }
        });
    }

    public void basicPressed(View view){
        basicButton.setBackgroundResource(R.color.appGreen);
        basicText.setTextColor(Color.WHITE);
        categoryButton.setBackgroundColor(Color.WHITE);
        categoryText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        paymentButton.setBackgroundColor(Color.WHITE);
        paymentText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        // Indices 0, 1 and 2 stand for the basic, category and payment tabs, matching the three
        // pressed methods.
        adapter.setShowing(0);
    }

    public void categoryPressed(View view){
        categoryButton.setBackgroundResource(R.color.appGreen);
        categoryText.setTextColor(Color.WHITE);
        basicButton.setBackgroundColor(Color.WHITE);
        basicText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        paymentButton.setBackgroundColor(Color.WHITE);
        paymentText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        adapter.setShowing(1);
    }

    public void paymentPressed(View view){
        paymentButton.setBackgroundResource(R.color.appGreen);
        paymentText.setTextColor(Color.WHITE);
        basicButton.setBackgroundColor(Color.WHITE);
        basicText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        categoryButton.setBackgroundColor(Color.WHITE);
        categoryText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
        adapter.setShowing(2);
    }

    public void closePressed(View view) {
        // Leaves without calling setResult, so no filter data goes back to the caller.
        onBackPressed();
    }

    public void confirmPressed(View view) {
        // The result must be set before leaving, because onBackPressed finishes the activity and
        // delivers whatever result is set at that point.
        setResult(RESULT_OK, adapter.save());
        onBackPressed();
    }

    public void clearPressed(View view){
        adapter.clear();
    }

    @Override
    public void selectionChanged() {
        // Clear is offered only while at least one filter is selected; GONE also frees the
        // button's space in the layout.
        if (adapter.hasSelection()) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }
}
