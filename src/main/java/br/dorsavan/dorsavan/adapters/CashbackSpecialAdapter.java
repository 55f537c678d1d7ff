/*
 * Lists the user's special cashback balances per listing, fetched from the cashback service into
 * an in-memory list that backs the RecyclerView. A loading flag allows one request at a time. The
 * listener is told when a load starts and when it ends, along with the error or null and whether
 * any fetched entry is expiring. Each row shows the listing image, name, expiry date and amount,
 * with any pending part appended in a smaller, lighter style, and tapping a row reports its entry
 * through the listener.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackSpecial;
import br.dorsavan.dorsavan.API.services.CashbackServices;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackSpecialCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.CashbackStatementViewHolder;
import br.dorsavan.dorsavan.utils.CustomTypefaceSpan;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.RobinApplication;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class CashbackSpecialAdapter extends RecyclerView.Adapter<CashbackStatementViewHolder> implements View.OnClickListener {
    private Context context;
    private CashbackSpecialAdapterListener listener;

    /**
     * True from the start of a request until its callback runs; load() returns early while it is
     * set.
     */
    private boolean loading;
    private ArrayList<CashbackSpecial> statements;

    public CashbackSpecialAdapter(Context context, CashbackSpecialAdapterListener listener) {
        super();

        this.context = context;
        this.listener = listener;

        statements = new ArrayList<>();
    }

    public void clear() {
        statements.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties the list, redrawing it blank, and then requests the full list again.
     */
    public void refresh() {
        clear();
        load();
    }

    /**
     * Loads only when nothing is held yet, so returning to the screen does not fetch an already
     * filled list again.
     */
    public void firstLoad() {
        if (statements.size() == 0) {
            refresh();
        }
    }

    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        listener.didStartLoadingSpecial();

        // Results are appended to what the list already holds, which is why refresh() clears the
        // list first to avoid duplicates.
        CashbackServices.getCashbackSpecial(context, new CashbackSpecialCallback() {
            @Override
            public void onSuccess(ArrayList<CashbackSpecial> statements) {
                CashbackSpecialAdapter.this.statements.addAll(statements);
                notifyDataSetChanged();

                loading = false;

                // Checks only the entries from this response and stops at the first expiring one
                // by pushing i past the end.
                boolean expiring = false;
                for (int i = 0; i < statements.size(); i++) {
                    CashbackSpecial statement = statements.get(i);
                    if (statement.isExpiring()) {
                        i = statements.size(); // End loop.
                        expiring = true;
                    }
                }

                // A null error tells the listener that the load succeeded.
                listener.didEndLoadingSpecial(null, expiring);
            }

            @Override
            public void onFailure(ApiError error) {
                loading = false;
                listener.didEndLoadingSpecial(error, false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The tag holds the adapter position stored in onBindViewHolder and is used to pick the
        // entry.
        int position = (int)v.getTag();
        listener.didSelectSpecial(statements.get(position));
    }

    @NonNull
    @Override
    public CashbackStatementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CashbackStatementViewHolder holder = new CashbackStatementViewHolder(context);
        // One listener serves all rows; each row is identified by its tag, not by its holder.
        holder.clickView.setOnClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CashbackStatementViewHolder holder, int position) {
        CashbackSpecial statement = statements.get(position);
        holder.clickView.setTag(position);

        // The top view is shown only above the first row.
        if (position == 0) {
            holder.top.setVisibility(View.VISIBLE);
        }
        else {
            holder.top.setVisibility(View.GONE);
        }

        holder.listingImage.setVisibility(View.VISIBLE);
        holder.listingImage.setImageResource(R.color.appRed);

        holder.image.setVisibility(View.INVISIBLE);

        ImageHelper.loadImageForView(holder.listingImage, statement.listingImagePath, statement.listingImageDomain);

        holder.clock.setVisibility(View.GONE);
        holder.text.setText(statement.listing);

        holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

        holder.date.setText("Vence em " + DateUtils.stringFromDate(statement.expire));

        // The spans cover only the appended tail. If the formatted value has 8 characters, indices
        // 8 to the end get the light color, the normal typeface and the 0.7 size, leaving the main
        // value unchanged.
        if (statement.pendent > 0) {
            String moneyString = Utils.stringForMoneyInCents(statement.valueIncents);
            String finalString = moneyString + String.format(" - %s pendente", Utils.stringForMoneyInCents(statement.pendent));
            SpannableStringBuilder str = new SpannableStringBuilder(finalString);
            str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textLight)), moneyString.length(), finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new CustomTypefaceSpan(RobinApplication.normal), moneyString.length(), finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            str.setSpan(new RelativeSizeSpan(0.7f), moneyString.length(), finalString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.amount.setText(str);
        }
        else {
            holder.amount.setText(Utils.stringForMoneyInCents(statement.valueIncents));
        }

        // Expiring entries get a red date and others use the light text color; setting both cases
        // resets any color left on a recycled holder.
        if (statement.isExpiring()) {
            holder.date.setTextColor(ContextCompat.getColor(context, R.color.appRed));
        }
        else {
            holder.date.setTextColor(ContextCompat.getColor(context, R.color.textLight));
        }
    }

    @Override
    public int getItemCount() {
        return statements.size();
    }

    public boolean isLoading() {
        return loading;
    }

    public interface CashbackSpecialAdapterListener {
        void didSelectSpecial(CashbackSpecial statement);

        void didStartLoadingSpecial();
        /**
         * error is null on success, and expiring is always false on failure.
         */
        void didEndLoadingSpecial(ApiError error, boolean expiring);
    }
}
