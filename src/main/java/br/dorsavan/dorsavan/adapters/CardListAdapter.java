/*
 * Lists saved payment cards under a leading "new card" row. Position 0 is the add row and position
 * n shows cards[n-1]. The adapter is the click listener for the add row and for each card's remove
 * button, and it reads the position from the view's tag. A tap on the add row asks for a new card,
 * a tap on a remove button passes that card to the listener, and the card row itself gets no click
 * handler here.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.viewholders.AddViewHolder;

import java.util.ArrayList;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private Context context;
    private CardListAdapterListener listener;
    private ArrayList<OnlinePaymentMethod> cards;

    public void setCards(ArrayList<OnlinePaymentMethod> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public CardListAdapter(Context context, CardListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 0) {
            AddViewHolder holder = new AddViewHolder(context);
            holder.text.setText("Novo cartão");
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(this);
            // The add row's tag can be set once at creation because that row only ever sits at
            // position 0.
            holder.itemView.setTag(0);
            return holder;
        } else {
            CardViewHolder holder = new CardViewHolder();
            // The remove button's tag is set in bind instead, because a recycled card holder moves
            // between positions.
            holder.removeButton.setOnClickListener(this);
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof CardViewHolder) {
            CardViewHolder holder = (CardViewHolder) viewHolder;
            OnlinePaymentMethod payment = this.cards.get(i - 1);
            holder.number.setText(payment.fullName());
            holder.brand.setText(payment.brand);
            holder.removeButton.setTag(i);
            // Shows at most the first four characters of the brand, so "Mastercard" becomes "Mast"
            // while a three-letter brand shows whole.
            String brand = payment.brand.substring(0, Math.min(4, payment.brand.length()));
            holder.image.setText(brand);
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the add row, and none while no card list has been set.
        return this.cards != null ? this.cards.size() + 1 : 0;
    }

    @Override
    public void onClick(View view) {
        // Only the add row and the remove buttons are registered, so any tag other than 0 is a
        // card position shifted by one.
        int position = (int) view.getTag();
        if (position == 0)
            this.listener.didSelectNewCard();
        else {
            this.listener.didSelectRemoveCard(this.cards.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public interface CardListAdapterListener {
        void didSelectNewCard();

        void didSelectRemoveCard(OnlinePaymentMethod payment);
    }

    /**
     * Inflates row_card with no parent and looks up its four views in field initializers, which
     * run after super has set itemView.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        TextView image = (TextView) itemView.findViewById(R.id.image);
        TextView number = (TextView) itemView.findViewById(R.id.number);
        TextView brand = (TextView) itemView.findViewById(R.id.brand);
        View removeButton = itemView.findViewById(R.id.remove_button);

        public CardViewHolder() {
            super(View.inflate(context, R.layout.row_card, null));
        }
    }
}
