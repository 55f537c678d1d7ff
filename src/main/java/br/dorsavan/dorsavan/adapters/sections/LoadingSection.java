/*
 * Supplies a RecyclerView section of zero or one row holding a loading animation, switched on and
 * off through setVisible. Each time that row is bound, its animation restarts and the optional
 * LoadingSectionListener is told, so the owner can react whenever the indicator is drawn.
 */
package br.dorsavan.dorsavan.adapters.sections;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;

public class LoadingSection extends RecyclerViewAdapterSection<LoadingSection.LoadingSectionViewHolder>{

    /**
     * Public and optional; when it is null the callback is simply skipped.
     */
    public LoadingSectionListener listener;
    private boolean visible;
    private Context mContext;

    public LoadingSection(Context context){
        super();
        mContext = context;
        visible = false;
    }

    @Override
    public LoadingSectionViewHolder onCreateViewHolder() {
        return new LoadingSectionViewHolder();
    }

    @Override
    public void onBindViewHolder(LoadingSectionViewHolder holder, int position) {
        // Stopping first resets any animation a recycled holder may still be running before
        // starting it again.
        holder.stopAnimation();
        holder.playAnimation();
        if(listener != null){
            this.listener.loadingSectionDidBindData();
        }
    }

    @Override
    public int getItemCount() {
        // The whole section is either one row or nothing.
        return visible ? 1 : 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        notifyDataSetChanged();
    }


    public boolean isVisible() {
        return visible;
    }

    class LoadingSectionViewHolder extends RecyclerView.ViewHolder{

        private LoadingIndicatorView indicatorImage;

        public LoadingSectionViewHolder() {
            super(View.inflate(mContext, R.layout.row_loading, null));
            this.indicatorImage = (LoadingIndicatorView) itemView.findViewById(R.id.loader);
        }

        public void playAnimation(){
            indicatorImage.playAnimation();
        }

        public void stopAnimation(){
            indicatorImage.stopAnimation();
        }
    }

    public interface LoadingSectionListener {
        public void loadingSectionDidBindData();
    }
}
