/*
 * Shows a paged list of cashback statement rows. refresh or firstLoad resets the state through
 * clear and calls load, which asks CashbackServices for the current page and appends the results.
 * onBindViewHolder fills each row from the statement type, then lets a non-null name and then a
 * listing override the text and image. When the last row is bound while more pages are expected,
 * it calls load again. The listener hears when each request starts and ends, and which row was
 * tapped, using the position stored as the click view's tag; the page number and generation
 * counter are reset only by clear.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackStatement;
import br.dorsavan.dorsavan.API.services.CashbackServices;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackStatementCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.CashbackStatementViewHolder;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

/**
 * Acts as the click listener for every row, so one instance is shared by all view holders and
 * resolves taps through the stored position.
 */
public class CashbackStatementAdapter extends RecyclerView.Adapter<CashbackStatementViewHolder> implements View.OnClickListener {

    private Context context;
    private CashbackStatementAdapterListener listener;

    /**
     * Rows in display order; each successful page is appended, so positions stay stable until
     * clear empties the list.
     */
    private ArrayList<CashbackStatement> statements;
    /**
     * Next page to request; set to 1 by clear and advanced only when a page returns at least one
     * row. refresh and firstLoad both pass through clear before the first request, replacing
     * Java's default of 0.
     */
    private int page;
    /**
     * True when the last page came back full (20 or more rows), which makes binding the last row
     * fetch the next page.
     */
    private boolean needsLoadMore;
    /**
     * Set while a request is in flight so load ignores overlapping calls, such as repeated binds
     * of the last row.
     */
    private boolean loading;
    /**
     * Bumped by clear; each request captures it, and a reply whose captured value no longer
     * matches is dropped, so a response sent before a refresh cannot append old rows to the new
     * list.
     */
    private int requestGeneration;

    /**
     * Callbacks to the screen hosting the list: the start and end of each page request, with the
     * error when it fails, and taps on a row.
     */
    public interface CashbackStatementAdapterListener {
        void didStartLoadingStatement();
        void didEndLoadingStatement(@Nullable ApiError error);
        void didSelectStatement(@NonNull CashbackStatement statement);

    }

    public CashbackStatementAdapter(@NonNull Context context, @NonNull CashbackStatementAdapterListener listener) {

        this.context = context;
        this.listener = listener;

        statements = new ArrayList<>();
    }


    //Gets

    public boolean isLoading() {
        return loading;
    }

    //Overrides

    @Override
    public void onClick(View view) {
        // The tag is the adapter position written in onBindViewHolder, so a recycled view always
        // resolves to the row it currently shows.
        int position = (int) view.getTag();
        listener.didSelectStatement(statements.get(position));
    }


    //Load

    public void refresh() {
        // Clearing first resets page, flags and generation, so the following load fetches page 1
        // and no earlier reply is applied.
        clear();
        load();
    }

    public void clear() {
        page = 1;
        // Reset even while a request is in flight so the next load is not blocked; that older
        // request's reply is discarded by the generation check.
        loading = false;
        requestGeneration++;
        needsLoadMore = false;
        statements.clear();
        notifyDataSetChanged();
    }

    public void firstLoad() {
        // Loads only when nothing is shown yet, so coming back to the screen keeps the existing
        // rows instead of fetching them again.
        if (statements.size() == 0) {
            refresh();
        }
    }


    public void load() {
        // Overlapping calls are ignored; the flag is cleared by either callback or by clear.
        if (loading) return;
        loading = true;
        // Captured so the callbacks can tell whether clear ran after this request was sent.
        final int generation = requestGeneration;

        listener.didStartLoadingStatement();

        CashbackServices.getCashbackStatement(context, page, new CashbackStatementCallback() {
            @Override
            public void onSuccess(@NonNull ArrayList<CashbackStatement> results) {
                if (generation != requestGeneration) return;
                statements.addAll(results);
                // An empty page leaves the page number unchanged, so a later load asks for the
                // same page again.
                if (results.size() > 0)
                    page++;

                // A full page of 20 means more may exist. Example: page 1 returns 20 rows, page
                // becomes 2 and needsLoadMore is true; page 2 returns 7 rows, page becomes 3 and
                // needsLoadMore is false, so paging stops.
                if (results.size() >= 20)
                    needsLoadMore = true;
                else
                    needsLoadMore = false;

                notifyDataSetChanged();
                // Cleared before the listener runs, so its handler is free to start another load.
                loading = false;

                listener.didEndLoadingStatement(null);
            }

            @Override
            public void onFailure(@NonNull ApiError error) {
                if (generation != requestGeneration) return;
                // Rows, page and needsLoadMore stay as they were, so a retry requests the same
                // page.
                loading = false;
                listener.didEndLoadingStatement(error);
            }
        });
    }


    @Override
    public CashbackStatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One holder class serves every statement type; the adapter handles clicks for all
        // holders.
        CashbackStatementViewHolder holder = new CashbackStatementViewHolder(context);
        holder.clickView.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CashbackStatementViewHolder holder, int position) {

        //Get statement data
        final CashbackStatement statement = statements.get(position);

        // Read back by onClick to find the tapped statement.
        holder.clickView.setTag(position);

        // Only the first row shows the top view; visibility is set both ways because holders are
        // reused.
        if (position == 0)
            holder.top.setVisibility(View.VISIBLE);
        else
            holder.top.setVisibility(View.GONE);

        //Setup view
        switch (statement.type) {
            // Each case sets icon, clock, label, amount colour and sign, date and paint flags,
            // because a recycled holder still carries the previous row's values.
            case TYPE_CREDIT: {

                holder.image.setImageResource(R.drawable.cashback_credito);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Grana de volta");

                //Define text color
                if (statement.listing != null) {
                    // Credits tied to a listing are orange, other credits green.
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appOrange));
                } else {
                    holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));
                }

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                // Zeroing the paint flags removes any strikethrough a cancelled row left on this
                // holder.
                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_PENDENTE: {

                holder.image.setImageResource(R.drawable.cashback_pendente);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Cashback pendente");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.textLight));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_DEBIT: {

                holder.image.setImageResource(R.drawable.cashback_debito);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Usou seu cashback");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appRed));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("-" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_REFER: {

                holder.image.setImageResource(R.drawable.cashback_convidado);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Você foi convidado");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_REFER_FRIEND_PENDENTE: {

                holder.image.setImageResource(R.drawable.cashback_convitependente);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Esperando seu amigo usar o Robin");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.textLight));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_REFER_FRIEND_CREDIT: {

                holder.image.setImageResource(R.drawable.cashback_convidado);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Seu amigo usou o Robin");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_RELAMPAGO: {

                holder.image.setImageResource(R.drawable.cashback_flecha);
                holder.clock.setVisibility(View.VISIBLE);
                holder.text.setText("Cashback flecha");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                // The flecha and expired rows show the validity date instead of the creation date,
                // with the clock visible.
                holder.date.setText(DateUtils.stringFromDate(statement.validade));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_EXPIRADO: {

                holder.image.setImageResource(R.drawable.cashback_flechaexpirado);
                holder.clock.setVisibility(View.VISIBLE);
                holder.text.setText("Cashback expirado");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.textLight));

                holder.date.setText(DateUtils.stringFromDate(statement.validade));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_INVALIDADO: {

                holder.image.setImageResource(R.drawable.cashback_pendente);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Cashback cancelado");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.textDark));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                // Cancelled amounts carry no sign and are struck through just below.
                holder.amount.setText(Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.amount.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            } break;

            case TYPE_GIFT: {

                holder.image.setImageResource(R.drawable.cashback_presente);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Presente do Robin");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_DOADO: {

                holder.image.setImageResource(R.drawable.cashback_doacao);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Cashback doado");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                // The donated amount is shown without a sign.
                holder.amount.setText(Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_CUPOM: {

                holder.image.setImageResource(R.drawable.cashback_cupom);
                holder.clock.setVisibility(View.GONE);
                // The coupon is appended only when present, after ": "; otherwise the label stands
                // alone.
                holder.text.setText("Cashback de cupom" + (statement.cupom != null ? ": " + statement.cupom : ""));
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_GAME: {

                holder.image.setImageResource(R.drawable.cashback_game);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Você acertou uma enquete");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appGreen));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                holder.amount.setText("+" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;

            case TYPE_SEASON_EXPIRED: {

                holder.image.setImageResource(R.drawable.cashback_debito);
                holder.clock.setVisibility(View.GONE);
                holder.text.setText("Cashback expirado");
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.appRed));

                holder.date.setText(DateUtils.stringFromDate(statement.createdAt));
                // Season expiry is shown as a subtraction in red, like a debit.
                holder.amount.setText("-" + Utils.stringForMoneyInCents(statement.valueIncents));

                holder.text.setPaintFlags(0);
                holder.amount.setPaintFlags(0);
            } break;
        }

        // A statement name replaces the type label, but the listing branch below writes the text
        // again whenever a listing is set.
        if (statement.name != null) {
            holder.text.setText(statement.name);
        }

        // With a listing, its image takes the type icon's place; the icon is made INVISIBLE, so it
        // keeps its space in the layout.
        if (statement.listing != null) {
            holder.listingImage.setVisibility(View.VISIBLE);
            // A plain colour fills the view before ImageHelper loads the listing image into it.
            holder.listingImage.setImageResource(R.color.appRed);
            holder.image.setVisibility(View.INVISIBLE);
            ImageHelper.loadImageForView(holder.listingImage, statement.listingImagePath, statement.listingImageDomain);

            // Expired and debit rows get a tinted overlay, red for debit; credit, gift and flecha
            // rows show the image without one.
            if (statement.type == CashbackStatement.StatementType.TYPE_SEASON_EXPIRED) {
                holder.text.setText("Cashback expirado do " + statement.listing);
                holder.listingImageFilter.setBackgroundResource(R.color.cashbackStatementFilter);
                holder.listingImageFilter.setVisibility(View.VISIBLE);
            } else if (statement.type == CashbackStatement.StatementType.TYPE_CREDIT) {
                holder.text.setText("Grana de volta do " + statement.listing);
                holder.listingImageFilter.setVisibility(View.GONE);
            } else if (statement.type == CashbackStatement.StatementType.TYPE_GIFT) {
                holder.text.setText("Presente do " + statement.listing);
                holder.listingImageFilter.setVisibility(View.GONE);
            } else if (statement.type == CashbackStatement.StatementType.TYPE_DEBIT) {
                holder.listingImageFilter.setBackgroundResource(R.color.cashbackStatementFilterRed);
                holder.listingImageFilter.setVisibility(View.VISIBLE);
                holder.text.setText("Usou seu cashback do " + statement.listing);
            }else if (statement.type == CashbackStatement.StatementType.TYPE_RELAMPAGO) {
                holder.text.setText("Cashback flecha do " + statement.listing);
                holder.listingImageFilter.setVisibility(View.GONE);
            } else {
                // Any other type with a listing falls here and gets the standard overlay and the
                // pending label.
                holder.listingImageFilter.setBackgroundResource(R.color.cashbackStatementFilter);
                holder.listingImageFilter.setVisibility(View.VISIBLE);
                holder.text.setText("Cashback pendente do " + statement.listing);
            }

        } else if (statement.imagePath != null) {
            // Without a listing, the statement's own image, when it has one, replaces the icon
            // with no overlay.
            holder.listingImage.setVisibility(View.VISIBLE);
            holder.listingImage.setImageResource(R.color.appRed);
            holder.image.setVisibility(View.INVISIBLE);
            ImageHelper.loadImageForView(holder.listingImage, statement.imagePath, statement.imageDomain);
            holder.listingImageFilter.setVisibility(View.GONE);
        } else {
            // Neither image: restore the type icon and hide both listing views a reused holder may
            // still show.
            holder.image.setVisibility(View.VISIBLE);
            holder.listingImage.setVisibility(View.GONE);
            holder.listingImageFilter.setVisibility(View.GONE);
        }

        //Needs load more
        if (position == statements.size()-1 && needsLoadMore) {
            // Binding the last row while more pages are expected fetches the next one; load's flag
            // keeps repeated binds from stacking requests.
            load();
        }
    }

    @Override
    public int getItemCount() {
        return statements.size();
    }
}
