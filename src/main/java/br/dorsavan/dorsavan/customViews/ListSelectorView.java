/*
 * Shows an overlay with a title and a list in which the user picks one row. values only supplies
 * the row count, while each row's label and optional image come from listener by position. A tap
 * on a row reports that position through didSelectItem and then fades the overlay out; tapping
 * back_view just dismisses it. The adapter reads values and listener directly, so no rows appear
 * until show() has passed a list.
 */
package br.dorsavan.dorsavan.customViews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.R;

import java.util.ArrayList;

public class ListSelectorView extends RelativeLayout implements View.OnClickListener {

    private TextView titleView;
    private RecyclerView recycler;
    private ListSelectorAdapter adapter;
    /**
     * Raw list whose size alone sets the row count; it is null before the first show().
     */
    private ArrayList values;
    public ListelectorViewListener listener;

    public ListSelectorView(Context context) {
        super(context);
        configure();
    }

    public ListSelectorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ListSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ListSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        inflate(getContext(), R.layout.view_list_selector, this);
        findViewById(R.id.back_view).setOnClickListener(this);
        titleView = findViewById(R.id.title_view);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ListSelectorAdapter();
        recycler.setAdapter(adapter);
    }

    public void show(String title, ArrayList values){
        this.values = values;
        titleView.setText(title);
        // Each showing starts at the first row, and then every row is rebound for the new values.
        recycler.scrollToPosition(0);
        adapter.notifyDataSetChanged();
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        setVisibility(VISIBLE);
    }

    public void dismiss(){
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
        setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.back_view) {
            dismiss();
        }else{
            if (listener != null) {
                listener.didSelectItem((int) view.getTag());
            }
            dismiss();
        }
    }

    class ListSelectorViewHolder extends RecyclerView.ViewHolder {

        TextView item;
        ImageView image;

        public ListSelectorViewHolder() {
            // Inflated without a parent, so the row root's layout_ attributes are dropped and
            // RecyclerView supplies default params.
            super(inflate(getContext(), R.layout.row_list_selector, null));
            item = (TextView) itemView.findViewById(R.id.item);
            image = itemView.findViewById(R.id.image);
        }
    }


    class ListSelectorAdapter extends RecyclerView.Adapter<ListSelectorViewHolder> {

        public ListSelectorAdapter() {
        }

        @NonNull
        @Override
        public ListSelectorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            ListSelectorViewHolder view = new ListSelectorViewHolder();
            view.itemView.setClickable(true);
            // Rows share the outer view as their click listener, which reads the position from the
            // tag.
            view.itemView.setOnClickListener(ListSelectorView.this);
            return view;
        }

        @Override
        public void onBindViewHolder(@NonNull ListSelectorViewHolder holder, int position) {
            // Hidden on every bind so a recycled row never keeps a previous image; getImage may
            // show it again.
            holder.image.setVisibility(View.GONE);
            if(listener != null) {
                holder.item.setText(listener.getItemName(position));
                listener.getImage(holder.image, position);
            }else{
                // Without a listener, rows are blank.
                holder.item.setText("");
            }
            // Stored as an Integer and unboxed in onClick; it is refreshed on each bind, so it
            // follows the row's current position.
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            // 0 until show() supplies a list.
            if(values != null){
                return values.size();
            }else{
                return 0;
            }
        }
    }

    /**
     * Supplies row labels and images by position and receives the chosen position.
     */
    public interface ListelectorViewListener {
        void didSelectItem(int position);
        String getItemName(int position);
        void getImage(ImageView image, int position);
    }
}
