/*
 * Flattens the products of all categories into one list and shows those matching a search text,
 * below a fixed 27dp blank row at position 0. filter rebuilds the matching list from allProducts
 * on each call. Clicks read the list index from the view tag and report either an image press or a
 * product selection to the listener.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.models.ProductCategory;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.EmptyViewHolder;
import br.dorsavan.dorsavan.adapters.viewholders.ProductViewHolder;
import br.dorsavan.dorsavan.utils.ProductListListener;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class SearchProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    private Context context;
    private ProductListListener listener;

    private ArrayList<Product> allProducts;
    private ArrayList<Product> filteredArray;

    public SearchProductAdapter(Context context, ProductListListener listener) {
        this.context = context;
        this.listener = listener;

        filteredArray = new ArrayList<>();
    }

    public void setup(ArrayList<ProductCategory> categories) {
        // Rebuilt on each setup, so products from an earlier setup don't carry over.
        allProducts = new ArrayList<>();
        for (int i=0;i<categories.size();i++) {
            allProducts.addAll(categories.get(i).products);
        }

        // A null filter empties the results, so only the blank row shows until text is given.
        filter(null);
    }

    public void filter(String text) {
        // Before setup there is nothing to filter, and the current results are left as they are.
        if (allProducts == null) {
            return;
        }

        filteredArray.clear();

        if (text != null && text.length() > 0) {
            for (int i=0;i<allProducts.size();i++) {
                if (allProducts.get(i).hasFilter(text)) {
                    filteredArray.add(allProducts.get(i));
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // The tag holds the index into filteredArray set at bind time, already shifted past the
        // blank row.
        int position = (int) view.getTag();
        if (view.getId() == R.id.image) {
            listener.didPressedProductImage(filteredArray.get(position));
        } else {
            listener.didSelectProduct(filteredArray.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new EmptyViewHolder(context, (int)Utils.dpToPx(27));
        } else {
            ProductViewHolder holder = new ProductViewHolder(context);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(this);

            holder.image.setClickable(true);
            holder.image.setOnClickListener(this);

            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductViewHolder) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // Adapter positions are one ahead of the list because of the blank row: position 3
            // shows filteredArray index 2.
            viewHolder.showProduct(filteredArray.get(position - 1));
            viewHolder.image.setTag(position - 1);
            viewHolder.itemView.setTag(position - 1);
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the blank row, so the count is 1 even with no matches.
        return filteredArray.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return 1;
    }
}
