/*
 * Shows a paged list of NewsLetter items in one RecyclerView, with the city items first and the
 * news items after them. refresh starts again from page 1. Each successful reply appends both
 * lists, advances the page and decides whether more pages exist, and binding the last row then
 * fetches the next page. Taps on a row's image and button go to the adapter's single click
 * handler, which finds the item from the row position stored as the view tag.
 */
package br.dorsavan.dorsavan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.NewsLetter;
import br.dorsavan.dorsavan.API.services.NewsLetterServices;
import br.dorsavan.dorsavan.API.services.callbacks.NewsLetterCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.GradientView;
import br.dorsavan.dorsavan.utils.imageHelper.ImageHelper;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> implements View.OnClickListener {

    private MessagesAdapterListener listener;
    private Context mContext;
    private ArrayList < NewsLetter > city;
    private ArrayList < NewsLetter > news;
    private int page;

    /**
     * needsLoadMore says whether binding the last row should fetch another page; loading blocks
     * overlapping requests.
     */
    private boolean needsLoadMore, loading;

    public interface MessagesAdapterListener {
        void didStartLoading();
        void didEndLoading(String error);
        void didSelectButton(NewsLetter newsLetter);
        void didSelectImage(NewsLetter newsLetter);
    }

    public MessagesAdapter(Context context, MessagesAdapterListener listener) {

        this.mContext = context;
        this.listener = listener;
        this.city = new ArrayList<>();
        this.news = new ArrayList<>();
    }

    public void refresh() {

        this.page = 1;
        this.loading = false;
        this.needsLoadMore = false;

        load();
    }

    private void load() {

        // Refuses to start a second request while one is pending. refresh clears the flag first,
        // so a refresh always sends a request.
        if (this.loading) return;

        listener.didStartLoading();

        this.loading = true;

        NewsLetterServices.getNews(mContext, this.page, new NewsLetterCallback() {

            @Override
            public void onSuccess(ArrayList<NewsLetter> city, ArrayList<NewsLetter> news) {

                MessagesAdapter.this.city.addAll(city);
                MessagesAdapter.this.news.addAll(news);

                // Only the size of the news list drives paging; city items are appended but not
                // counted here. With 20 news items the page advances and more load later; with 7,
                // paging stops.
                if (news.size() > 0) {

                    MessagesAdapter.this.page++;
                }

                if (news.size() >= 20) {

                    MessagesAdapter.this.needsLoadMore = true;

                } else {

                    MessagesAdapter.this.needsLoadMore = false;
                }

                MessagesAdapter.this.loading = false;
                MessagesAdapter.this.notifyDataSetChanged();
                listener.didEndLoading(null);
            }

            @Override
            public void onFailure(ApiError error) {

                // Page and needsLoadMore keep their values, so a later load asks for the same page
                // again.
                MessagesAdapter.this.loading = false;
                listener.didEndLoading(error.getMessage());
            }
        });
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        MessageViewHolder viewHolder = new MessageViewHolder();

        // The adapter itself is the click listener for every holder, and onClick tells the two
        // views apart by id.
        viewHolder.button.setOnClickListener(this);
        viewHolder.image.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public int getItemCount() {

        return city.size() + news.size();
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {

        // Positions below city.size() index city, and the rest index news shifted by that size.
        // With 2 city and 5 news items, position 3 shows news[1].
        if (position >= city.size()) {
            holder.show(news.get(position - city.size()));
        } else {
            holder.show(city.get(position));
        }

        // The position is stored on both tappable views so that onClick can map it back to an item
        // the same way.
        holder.button.setTag(position);

        holder.image.setTag(position);

        // Reaching the last row while needsLoadMore is set fetches the next page.
        if (position >= (getItemCount() - 1) && needsLoadMore) {

            load();
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        private GradientView gradient;
        private ImageView image;
        private TextView body;
        private View newBadge;
        private View button;

        public MessageViewHolder() {

            super(View.inflate(mContext, R.layout.row_messages, null));

            this.body = (TextView) itemView.findViewById(R.id.body);
            this.gradient = (GradientView) itemView.findViewById(R.id.gradient);
            this.image = (ImageView) itemView.findViewById(R.id.image);
            this.newBadge = itemView.findViewById(R.id.new_badge);
            this.button = itemView.findViewById(R.id.button);
        }

        public void show(NewsLetter newsLetter) {

            this.body.setText(Html.fromHtml(newsLetter.body, Html.FROM_HTML_MODE_COMPACT));

            // The gradient is shown only when colorStart is present, and then colorEnd is parsed
            // as well; both are color strings passed to Color.parseColor.
            if (newsLetter.colorStart == null) {

                this.gradient.setVisibility(View.GONE);

            } else {

                this.gradient.setVisibility(View.VISIBLE);
                this.gradient.setColors(Color.parseColor(newsLetter.colorStart), Color.parseColor(newsLetter.colorEnd));
            }

            if (newsLetter.imagePath == null) {

                this.image.setVisibility(View.GONE);

            } else {

                this.image.setVisibility(View.VISIBLE);
                ImageHelper.loadImageForView(this.image, newsLetter.imagePath, newsLetter.imageDomain);
            }

            // The badge marks unread items. Every visibility is set both ways because holders are
            // reused.
            if (!newsLetter.read) {

                this.newBadge.setVisibility(View.VISIBLE);

            } else {

                this.newBadge.setVisibility(View.GONE);
            }

            if (newsLetter.url != null) {

                this.button.setVisibility(View.VISIBLE);

            } else {

                this.button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        int position = (Integer) v.getTag();

        NewsLetter newsLetter;

        if (position >= city.size()) {
            newsLetter = news.get(position - city.size());
        } else {
            newsLetter = city.get(position);
        }

        // A tap on the image goes to didSelectImage, and a tap on any other view wired here, which
        // is the button, goes to didSelectButton.
        if (v.getId() == R.id.image) {

            listener.didSelectImage(newsLetter);

        } else {

            listener.didSelectButton(newsLetter);
        }
    }
}
