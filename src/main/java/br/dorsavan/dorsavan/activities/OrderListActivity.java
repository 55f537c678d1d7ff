/*
 * Lists the user's orders through OrderListAdapter and opens the detail screen for a chosen order.
 * configureView starts the adapter's refresh and shows the loader. didEndLoading then hides the
 * loader and chooses between the list, the empty view and an error dialog. When the detail screen
 * returns RESULT_OK, the list refreshes.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.OrderListAdapter;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;

public class OrderListActivity extends DorsaVanActivity implements OrderListAdapter.OrderListAdapterListener {

    private OrderListAdapter adapter;

    private LoadingListView loader;
    private EmptyView emptyView;

    @Override
    public int getContentView() {
        return R.layout.activity_order_list;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new OrderListAdapter(this, this);
        recycler.setAdapter(this.adapter);

        this.loader = findViewById(R.id.loader);
        this.loader.setFull(true);

        this.emptyView = findViewById(R.id.empty_view);

        this.adapter.refresh();

        this.loader.show();
    }

    /*      =====================      Actions      =====================      */

    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public void didEndLoading(ApiError error) {
        this.loader.dismiss();

        if (error != null) {
            // An error with nothing listed fills the empty view; with items listed, it is shown as
            // a dialog so the items stay visible.
            if (this.adapter.getItemCount() == 0) this.emptyView.show(error.getMessage());
            else {
                this.emptyView.dismiss();
                DialogBuilder.dialogWithMessage(this, error.getMessage());
            }
        } else {
            if (this.adapter.getItemCount() == 0)
                this.emptyView.show("Nenhum pedido encontrado");
            else this.emptyView.dismiss();
        }
    }

    /*      =====================      OrderListAdapterListener      =====================      */

    @Override
    public void didSelectOrder(Order order) {
        // The order and the review-dialog flag are handed over through static fields on
        // OrderDetailActivity, so they must be set before the launch.
        OrderDetailActivity.order = order;
        OrderDetailActivity.showReviewDialog = false;
        callNewActivityForResult(OrderDetailActivity.class, null, result -> {
            // Only an OK result from the detail screen reloads the list; any other result keeps
            // the current items.
            if (result.getResultCode() == Activity.RESULT_OK)
                adapter.refresh();
        });
    }
}
