/*
 * Lets the user choose extras from one ExtraCategory in a RecyclerView whose rows depend on
 * maxItens: single-choice rows when it is 1 and plus/minus quantity rows otherwise. The state is
 * selectionMap (extra id to count, with only positive counts kept), totalSelection (the sum of
 * counts) and totalValue (the sum of count times value, shown through
 * Utils.stringForMoneyInCents). show or copy sets the category and state. onClick, which the
 * adapter registers on row views, edits that state, refreshes the labels and every row, and then
 * calls listener.selectionChanged. show or copy must run before onClick or continueString, since
 * both read category without a null check.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import br.dorsavan.dorsavan.API.models.ExtraCategory;
import br.dorsavan.dorsavan.API.models.ExtraProduct;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

import carbon.widget.RecyclerView;
import carbon.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class ProductExtraView
		extends RelativeLayout
		implements View.OnClickListener
{
	private TextView title;
	private TextView value;
	private TextView amount;
	private RecyclerView recycler;
	private ProductExtraViewAdapter adapter;

	private ExtraCategory category;
	private Map<Long, Integer> selectionMap;
	private int totalSelection;
	private int totalValue;

	/**
	 * Called after show, after copy and after each click that changes the selection; clicks
	 * rejected by the plus cap or by a zero minus return before reaching it.
	 */
	public ProducExtraViewListener listener;

	public ProductExtraView(Context context)
	{
		super(context);
		configure();
	}

	public ProductExtraView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		configure();
	}

	public ProductExtraView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		configure();
	}

	public ProductExtraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		configure();
	}

	private void configure()
	{
		inflate(getContext(), R.layout.view_product_extra, this);
		title = findViewById(R.id.title);
		value = findViewById(R.id.value);
		amount = findViewById(R.id.amount);
		recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(getContext()));

		adapter = new ProductExtraViewAdapter();
		recycler.setAdapter(adapter);

		selectionMap = new HashMap<>();
	}

	/**
	 * Copies state from another instance instead of recomputing it: category is shared by
	 * reference, the map entries are copied, and the title and value labels take the other view's
	 * text as is.
	 */
	public void copy(ProductExtraView other)
	{
		category = other.category;
		selectionMap.clear();
		selectionMap.putAll(other.selectionMap);
		totalSelection = other.totalSelection;
		totalValue = other.totalValue;
		value.setText(other.value.getText());
		title.setText(other.title.getText());
		if (category.maxItens > 1) {
			amount.setVisibility(VISIBLE);
		} else {
			amount.setVisibility(GONE);
		}
		amount.setText(String.format("%d/%d", totalSelection, category.maxItens));
		adapter.notifyDataSetChanged();
		recycler.scrollToPosition(0);
		if (listener != null) {
			listener.selectionChanged();
		}
	}

	public void show(ExtraCategory category, Map<Long, Integer> selectionMap)
	{
		this.category = category;
		this.selectionMap.clear();
		this.selectionMap.putAll(selectionMap);

		totalSelection = 0;
		totalValue = 0;
		// Totals are rebuilt from the given map; for example, {7: 2, 9: 1} with values 150 and 300
		// gives totalSelection 3 and totalValue 600.
		for (Long id : selectionMap.keySet()) {
			totalSelection += selectionMap.get(id);
			totalValue += selectionMap.get(id) * category.productById(id).value;
		}

		value.setText(Utils.stringForMoneyInCents(totalValue));
		title.setText(category.title);

		if (category.maxItens > 1) {
			amount.setVisibility(VISIBLE);
		} else {
			amount.setVisibility(GONE);
		}

		amount.setText(String.format("%d/%d", totalSelection, category.maxItens));

		recycler.scrollToPosition(0);
		adapter.notifyDataSetChanged();

		if (listener != null) {
			listener.selectionChanged();
		}
	}

	public String continueString()
	{
		// Returns a prompt such as "Selecione 2 itens" while fewer than minItens are chosen, and
		// null once the minimum is met or when minItens is 0.
		if (category.minItens != 0 && totalSelection < category.minItens) {
			return String.format("Selecione %d %s", category.minItens, (category.minItens == 1) ? "item" : "itens");
		}
		return null;
	}

	/**
	 * Returns the field itself, so a caller's edits change this view's selection without touching
	 * totalSelection or totalValue.
	 */
	public Map<Long, Integer> getSelectionMap()
	{
		return selectionMap;
	}

	@Override
	public void onClick(View view)
	{
		// The tag is the adapter position written in onBindViewHolder: on the row for single
		// choice, and on plus and minus for quantities.
		int position = (int)view.getTag();

		// Single choice: tapping the selected extra clears everything and tapping another replaces
		// the selection, so the map holds at most one entry.
		if (category.maxItens == 1) {
			if (selectionMap.containsKey(category.extras.get(position).id)) {
				selectionMap.remove(category.extras.get(position).id);
				totalSelection = 0;
				totalValue = 0;
			} else {
				selectionMap.clear();
				selectionMap.put(category.extras.get(position).id, 1);
				totalSelection = 1;
				totalValue = category.extras.get(position).value;
			}
		} else {
			int amount = 0;
			if (selectionMap.containsKey(category.extras.get(position).id)) {
				amount = selectionMap.get(category.extras.get(position).id);
			}

			if (view.getId() == R.id.plus) {
				// The cap counts all extras together: with maxItens 3 and counts {a: 2, b: 1},
				// plus is ignored on every row.
				if (totalSelection >= category.maxItens) {
					return;
				}

				amount += 1;
				totalSelection += 1;
				totalValue += category.extras.get(position).value;
			} else if (view.getId() == R.id.minus) {
				// minus on an extra with no count is ignored, so counts and totals never drop
				// below zero.
				if (amount == 0) {
					return;
				}

				amount -= 1;
				totalSelection -= 1;
				totalValue -= category.extras.get(position).value;
			}

			// A count of 0 removes the key, so containsKey means "selected" for the view holders.
			if (amount <= 0) {
				selectionMap.remove(category.extras.get(position).id);
			} else {
				selectionMap.put(category.extras.get(position).id, amount);
			}
		}

		value.setText(Utils.stringForMoneyInCents(totalValue));
		// amount here is the TextView; the int of the same name exists only inside the else branch
		// above.
		amount.setText(String.format("%d/%d", totalSelection, category.maxItens));

		// Every row is rebound because each plus button's background depends on totalSelection.
		adapter.notifyDataSetChanged();
		if (listener != null) {
			listener.selectionChanged();
		}
	}

	class ProductExtraViewAdapter
			extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
	{
		@Override
		public int getItemViewType(int position)
		{
			// All rows share one type chosen from the category: 0 for single choice and 1 for
			// quantity rows. A null category yields 1, but getItemCount is then 0.
			if (category != null && category.maxItens == 1) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// This view is the click listener: on the whole row for single choice, and only on
			// plus and minus for quantities, which onClick tells apart by view id.
			if (viewType == 0) {
				ProductExtraSelectionViewHolder viewHolder = new ProductExtraSelectionViewHolder();
				viewHolder.itemView.setClickable(true);
				viewHolder.itemView.setOnClickListener(ProductExtraView.this);
				return viewHolder;
			}

			ProductExtraQuantityViewHolder viewHolder = new ProductExtraQuantityViewHolder();
			viewHolder.plus.setClickable(true);
			viewHolder.plus.setOnClickListener(ProductExtraView.this);
			viewHolder.minus.setClickable(true);
			viewHolder.minus.setOnClickListener(ProductExtraView.this);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position)
		{
			if (holder instanceof ProductExtraSelectionViewHolder) {
				ProductExtraSelectionViewHolder viewHolder = (ProductExtraSelectionViewHolder)holder;
				viewHolder.show(category.extras.get(position));
				viewHolder.itemView.setTag(position);
			}

			if (holder instanceof ProductExtraQuantityViewHolder) {
				ProductExtraQuantityViewHolder viewHolder = (ProductExtraQuantityViewHolder)holder;
				viewHolder.show(category.extras.get(position));
				viewHolder.plus.setTag(position);
				viewHolder.minus.setTag(position);
			}
		}

		@Override
		public int getItemCount()
		{
			if (category != null) {
				return category.extras.size();
			}
			return 0;
		}
	}

	class ProductExtraSelectionViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	{
		TextView title;
		TextView description;
		TextView value;
		View selection;

		public ProductExtraSelectionViewHolder()
		{
			super(View.inflate(getContext(), R.layout.row_product_extra_selection, null));

			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			value = itemView.findViewById(R.id.value);
			selection = itemView.findViewById(R.id.selection);
		}

		public void show(ExtraProduct extra)
		{
			title.setText(extra.title);

			if (extra.productDescription != null && extra.productDescription.length() > 0) {
				description.setVisibility(VISIBLE);
				description.setText(extra.productDescription);
			} else {
				description.setVisibility(GONE);
			}

			// Extras with a value of 0 or less show no price.
			if (extra.value > 0) {
				value.setVisibility(VISIBLE);
				value.setText(Utils.stringForMoneyInCents(extra.value));
			} else {
				value.setVisibility(GONE);
			}

			// The selection mark shows for any extra id present in selectionMap.
			if (selectionMap.containsKey(extra.id)) {
				selection.setVisibility(VISIBLE);
			} else {
				selection.setVisibility(GONE);
			}
		}
	}

	class ProductExtraQuantityViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	{
		TextView title;
		TextView description;
		TextView value;
		TextView quantity;
		View minus;
		View plus;

		public ProductExtraQuantityViewHolder()
		{
			super(View.inflate(getContext(), R.layout.row_product_extra_quantity, null));

			title = itemView.findViewById(R.id.title);
			description = itemView.findViewById(R.id.description);
			value = itemView.findViewById(R.id.value);
			quantity = itemView.findViewById(R.id.quantity);
			minus = itemView.findViewById(R.id.minus);
			plus = itemView.findViewById(R.id.plus);
		}

		public void show(ExtraProduct extra)
		{
			title.setText(extra.title);

			if (extra.productDescription != null && extra.productDescription.length() > 0) {
				description.setVisibility(VISIBLE);
				description.setText(extra.productDescription);
			} else {
				description.setVisibility(GONE);
			}

			if (extra.value > 0) {
				value.setVisibility(VISIBLE);
				value.setText(Utils.stringForMoneyInCents(extra.value));
			} else {
				value.setVisibility(GONE);
			}

			// minus gets circle_red when the extra has a count; plus gets circle_text_light once
			// totalSelection reaches maxItens and circle_green otherwise, matching the limits
			// onClick enforces.
			if (selectionMap.containsKey(extra.id)) {
				quantity.setText("" + selectionMap.get(extra.id));
				minus.setBackgroundResource(R.drawable.circle_red);
			} else {
				quantity.setText("0");
				minus.setBackgroundResource(R.drawable.circle_text_light);
			}

			if (totalSelection >= category.maxItens) {
				plus.setBackgroundResource(R.drawable.circle_text_light);
			} else {
				plus.setBackgroundResource(R.drawable.circle_green);
			}
		}
	}

	public interface ProducExtraViewListener
	{
		void selectionChanged();
	}
}
