/*
 * Shows the newsletter messages in a list that MessagesAdapter loads, and reacts to the adapter's
 * loading and selection callbacks. The activity switches between a full-screen loader, an empty
 * view and the list, depending on item count and errors. After the first load that succeeds, it
 * tells the server the messages were read and zeroes the stored news count.
 */
package br.dorsavan.dorsavan.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.InAppNotification;
import br.dorsavan.dorsavan.API.models.NewsLetter;
import br.dorsavan.dorsavan.API.services.NewsLetterServices;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.MessagesAdapter;
import br.dorsavan.dorsavan.customViews.EmptyView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.TopItemDecorator;
import br.dorsavan.dorsavan.utils.Utils;

public class MessagesActivity extends DorsaVanActivity implements MessagesAdapter.MessagesAdapterListener {

    private RecyclerView recycler;
    private MessagesAdapter adapter;

    private LoadingListView loader;

    private EmptyView emptyView;

    /**
     * Becomes true only once the read call succeeds, so later loads do not repeat it; a failed
     * call leaves it false, and the next successful load retries.
     */
    private boolean read;

    @Override
    public int getContentView() {
        return R.layout.activity_messages;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        this.recycler = findViewById(R.id.recycler);
        this.recycler.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new MessagesAdapter(this, this);
        this.recycler.setAdapter(this.adapter);
        this.recycler.addItemDecoration(new TopItemDecorator((int) Utils.dpToPx(12)));

        this.loader = findViewById(R.id.loader);
        this.loader.setFull(true);

        this.emptyView = findViewById(R.id.empty_view);

        this.read = false;

        this.adapter.refresh();
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    @Override
    public void didStartLoading() {
        emptyView.dismiss();

        // The loader covers the screen only when nothing is listed yet, so a refresh over existing
        // items leaves them visible.
        if (adapter.getItemCount() == 0)
            loader.show();
    }

    @Override
    public void didEndLoading(String error) {
        loader.dismiss();

        if (error != null) {
            // With items already shown, an error goes to a dialog instead of replacing the list.
            if (adapter.getItemCount() == 0)
                this.emptyView.show(error);
            else
                DialogBuilder.dialogWithMessage(this, error);
        } else {
            if (!read) {
                if (adapter.getItemCount() == 0) this.emptyView.show("Nenhuma mensagem recebida");

                // Sent only after a successful load; the failure branch is empty, so an error here
                // is not shown.
                NewsLetterServices.read(this, 0, new MessageCallback() {
                    @Override
                    public void onSuccess(String message) {
                        PreferenceData.setNewsCount(0);
                        read = true;
                    }

                    @Override
                    public void onFailure(ApiError error) {

                    }
                });
            }
        }
    }

    @Override
    public void didSelectImage(NewsLetter newsletter) {
        InAppNotification inAppNotification = new InAppNotification(newsletter);
        inAppNotification.getDialog(this).show();
    }

    @Override
    public void didSelectButton(NewsLetter newsletter) {
        // Opens the newsletter's url in whatever app handles a view intent for it.
        Intent googleIntent = new Intent(Intent.ACTION_VIEW);
        googleIntent.setData(Uri.parse(newsletter.url));
        startActivity(googleIntent);
    }
}
