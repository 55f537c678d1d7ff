/*
 * Lists payment choices in one of two modes chosen by type: mode 0 shows a "new card" row followed
 * by the saved cards, any other value shows the offline method groups. The listener decides
 * through hasBrand whether a card can be used and receives every selection, while selectedMethod
 * is kept here and decides which row is highlighted on each bind. Each setter replaces its data
 * and redraws the whole list, so cards, offline methods and type can be set in any order. Clicks
 * read the row position from the view tag written during binding.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethodObject;
import br.dorsavan.dorsavan.adapters.viewholders.AddViewHolder;
import br.dorsavan.dorsavan.adapters.viewholders.SelectableViewHolder;

import java.util.ArrayList;

public class  PaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private Context mContext;
	private PaymentAdapterListener listener;


	private int type; //0 - cartão, outros - offline
	/**
	 * Stays null until setCards is called; getItemCount counts a null list as empty.
	 */
	private ArrayList<OnlinePaymentMethod> cards;
	private ArrayList<PaymentMethodObject> offlineMethodsArray;
	/**
	 * Shared by binding and clicks: card clicks replace it here, and the highlight in
	 * onBindViewHolder is computed from it.
	 */
	private PaymentMethod selectedMethod;

	/**
	 * Cards stay null and type starts at 0, so until setCards is called only the new-card row is
	 * shown.
	 */
	public PaymentAdapter(Context context, PaymentAdapterListener listener, ArrayList<PaymentMethodObject> methods) {
		this.mContext = context;
		this.listener = listener;
		this.offlineMethodsArray = methods;
	}

	public void setOfflineMethodsArray(ArrayList<PaymentMethodObject> offlineMethodsArray) {
		this.offlineMethodsArray = offlineMethodsArray;
		notifyDataSetChanged();
	}

	public void setType(int type){
		this.type = type;
		notifyDataSetChanged();
	}

	public void setSelectedMethod(PaymentMethod method){
		this.selectedMethod = method;
		notifyDataSetChanged();
	}

	public PaymentMethod getSelectedMethod(){
		return selectedMethod;
	}

	public int getType() {
		return type;
	}

	public ArrayList<OnlinePaymentMethod> getCards() {
		return cards;
	}

	public ArrayList<PaymentMethodObject> getOfflineMethodsArray() {
		return offlineMethodsArray;
	}

	public void setCards(ArrayList<OnlinePaymentMethod> cards){
		this.cards = cards;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Only the first row in card mode uses the add layout; with type 0 and 3 cards, position 0
		// is the add row and positions 1 to 3 are cards.
		if (type == 0 && position == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0){
			AddViewHolder addViewHolder = new AddViewHolder(this.mContext);
			addViewHolder.itemView.setClickable(true);
			addViewHolder.itemView.setOnClickListener(this);
			return addViewHolder;
		}
		else {
			SelectableViewHolder selectableViewHolder = new SelectableViewHolder(this.mContext);
			selectableViewHolder.itemView.setClickable(true);
			selectableViewHolder.itemView.setOnClickListener(this);
			// Menu and other are hidden once when the holder is created, because this adapter
			// never uses them.
			selectableViewHolder.menu.setVisibility(View.GONE);
			selectableViewHolder.other.setVisibility(View.GONE);
			return selectableViewHolder;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof AddViewHolder){
			((AddViewHolder) holder).text.setText("Novo cartão");
			holder.itemView.setTag(position);
		}
		else {
			SelectableViewHolder selectableViewHolder = (SelectableViewHolder) holder;
			// Resets a recycled holder that may have been disabled for an earlier card before the
			// branch below decides again.
			selectableViewHolder.setEnabled(true);
			holder.itemView.setTag(position);
			if (type == 0){
				// Row 0 is the add row, so cards are shifted by one: position 3 shows
				// cards.get(2).
				OnlinePaymentMethod card = this.cards.get(position-1);
				// Cards whose brand the listener rejects are drawn disabled, and onClick ignores
				// taps on them.
				selectableViewHolder.setEnabled(this.listener.hasBrand(card.brandId));
				selectableViewHolder.title.setText(card.fullName());
				selectableViewHolder.description.setText(card.brand);
				selectableViewHolder.description.setVisibility(View.VISIBLE);
				if (this.selectedMethod != null && this.selectedMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOnline){
					// A card is highlighted only when the selected method is an online one whose
					// card id matches this card.
					selectableViewHolder.setSelected(this.selectedMethod.card.id == card.id);
				}
				else{
					selectableViewHolder.setSelected(false);
				}
			}
			else{
				// Offline rows have no add row, so the position indexes the list directly.
				PaymentMethodObject methodsObject = this.offlineMethodsArray.get(position);
				selectableViewHolder.setEnabled(true);
				selectableViewHolder.title.setText(methodsObject.title);
				if (this.selectedMethod == null){
					selectableViewHolder.setSelected(false);
					selectableViewHolder.description.setVisibility(View.GONE);
				}
				else {
					// Groups match the selection by method type, so a group is highlighted
					// whenever the selected method has its type.
					boolean selected = this.selectedMethod.type == methodsObject.type;
					selectableViewHolder.setSelected(selected);
					// A selected non-money group shows the chosen method's fullName as its
					// description; money groups never show one.
					if (methodsObject.type != PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
						if (selected){
							selectableViewHolder.description.setVisibility(View.VISIBLE);
							selectableViewHolder.description.setText(this.selectedMethod.fullName);
						}
						else{
							selectableViewHolder.description.setVisibility(View.GONE);
						}
					}
					else{
						selectableViewHolder.description.setVisibility(View.GONE);
					}
				}

			}
		}
	}

	@Override
	public int getItemCount() {
		if (type == 0) {
			// Card mode always has at least the add row: null cards give 1 row, 4 cards give 5;
			// offline mode with a null list gives 0.
			return this.cards != null ? this.cards.size() + 1 : 1;
		}
		else{
			return this.offlineMethodsArray != null ? this.offlineMethodsArray.size() : 0;
		}
	}

	@Override
	public void onClick(View v) {
		int index = (Integer)v.getTag();
		if (type == 0){
			// The add row only notifies the listener and does not change the selection.
			if (index == 0){
				this.listener.newCardSelected();
			}
			else {
				// Taps on cards with a rejected brand do nothing, matching the disabled look from
				// binding.
				if (this.listener.hasBrand(this.cards.get(index-1).brandId)) {
					this.selectedMethod = new PaymentMethod(this.cards.get(index - 1));
					notifyDataSetChanged();
					this.listener.methodSelected(this.selectedMethod);
				}
			}
		}
		else {
			PaymentMethodObject methodsObject = this.offlineMethodsArray.get(index);
			if (methodsObject.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
				// A money group is selected at once with the first entry of its methods, so that
				// list must not be empty.
				this.selectedMethod = this.offlineMethodsArray.get(index).methods.get(0);
				this.listener.methodSelected(this.selectedMethod);
			}
			else{
				// Other groups go to the listener with a prompt title so the caller can pick a
				// method; the selection here changes only when setSelectedMethod is called.
				this.listener.offlineMethodSelected("Selecione um método de pagamento", this.offlineMethodsArray.get(index));
			}
		}
	}

	public interface PaymentAdapterListener {
		void methodSelected(PaymentMethod method);
		void newCardSelected();
		void offlineMethodSelected(String title, PaymentMethodObject object);
		boolean hasBrand(long brandId);
	}
}
