/*
 * Shows the chat for the order in the static field order, which has to be assigned before the
 * screen starts. configureView loads the messages behind the loader and registers a local
 * broadcast receiver that reloads them quietly. Each load or send replaces the adapter's messages
 * with the list the server returns and scrolls to the end. After each load, open() uses the order
 * status to show either the input bar or a chat-closed notice.
 */
package br.dorsavan.dorsavan.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ChatMessage;
import br.dorsavan.dorsavan.API.models.Order;
import br.dorsavan.dorsavan.API.services.ChatServices;
import br.dorsavan.dorsavan.API.services.callbacks.ChatMessagesCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.adapters.ChatAdapter;
import br.dorsavan.dorsavan.customViews.FormView;
import br.dorsavan.dorsavan.customViews.LoadingListView;
import br.dorsavan.dorsavan.customViews.TitleView;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;

public class ChatActivity extends DorsaVanActivity {

    /**
     * True while this screen is resumed. It is cleared in onPause, onBackPressed and finish.
     */
    public static boolean ACTIVITY_OPEN;
    /**
     * Read by configureView, shouldOpen, load and sendPressed; it must hold an order before this
     * screen is launched.
     */
    public static Order order;

    private ChatAdapter adapter;
    private View bottomView, chatClosed;
    private FormView form;
    private TextView emptyMessage;
    private RecyclerView recycler;
    private LoadingListView loader;
    /**
     * A broadcast reload passes true, so it shows no loader and no error dialog on failure.
     */
    private BroadcastReceiver updateChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load(true);
        }
    };

    @Override
    public void finish() {
        // Unregistered here as well as in onDestroy, so no reload is started once the screen is
        // finishing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateChatReceiver);

        ACTIVITY_OPEN = false;
        super.finish();
    }

    @Override
    public int getContentView() {
        return R.layout.activity_chat;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        TitleView titleView = findViewById(R.id.title);
        titleView.setTitle(String.format("%s - #%s", order.listingName, order.reference));

        form = findViewById(R.id.form);
        form.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sendPressed(null);

                return true;
            }
        });

        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        emptyMessage = findViewById(R.id.empty_message);
        bottomView = findViewById(R.id.bottom);
        loader = findViewById(R.id.loader);
        loader.setFull(true);

        adapter = new ChatAdapter(this, order.listingName);
        recycler.setAdapter(adapter);

        chatClosed = findViewById(R.id.chat_closed);

        // When chatting is not open for this status, the empty text says no message was sent,
        // since nothing can be typed here.
        if (shouldOpen() == false) {
            emptyMessage.setText("Nenhuma mensagem foi enviada");
        }

        load(false);

        LocalBroadcastManager.getInstance(this).registerReceiver(updateChatReceiver,
                new IntentFilter(getString(R.string.BROADCAST_UPDATE_CHAT_MESSAGES)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        ACTIVITY_OPEN = true;
    }

    @Override
    protected void onPause() {
        ACTIVITY_OPEN = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateChatReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ACTIVITY_OPEN = false;
        super.onBackPressed();
    }

    /**
     * Chat is open only for statuses whose id lies strictly between ORDER_SENT and
     * ORDER_CONCLUDED; both ends are excluded.
     */
    private boolean shouldOpen() {
        return order.status.getId() > Order.OrderStatus.ORDER_SENT.getId() &&
                order.status.getId() < Order.OrderStatus.ORDER_CONCLUDED.getId();
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    public void sendPressed(View v) {
        // Only an empty field is rejected; the text is not trimmed, so a lone space is sent.
        if (form.getText().toString().length() == 0) {
            DialogBuilder.dialogWithMessage(this, "Digite uma mensagem");
            return;
        }

        Utils.closeKeyboard(this);

        showIndicator();

        ChatServices.sendMessage(this, order.id, form.getText().toString(), new ChatMessagesCallback() {
            @Override
            public void onSuccess(ArrayList<ChatMessage> messages) {
                dismissIndicator();

                // The field is cleared only on success, so a failed message stays typed and can be
                // sent again.
                form.setText("");
                adapter.setMessages(messages);
                recycler.smoothScrollToPosition(adapter.getItemCount());
                emptyMessage.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(ApiError error) {
                dismissIndicator();

                DialogBuilder.dialogWithMessage(ChatActivity.this, error.getMessage());
            }
        });
    }

    /**
     * noLoader is true for broadcast reloads. In that case the spinner and the error dialog are
     * skipped, but the empty message and open() still run for both outcomes.
     */
    private void load(final boolean noLoader) {
        if (noLoader == false) {
            loader.show();
        }

        ChatServices.getMessages(this, order.id, new ChatMessagesCallback() {
            @Override
            public void onSuccess(ArrayList<ChatMessage> messages) {
                loader.dismiss();

                adapter.setMessages(messages);
                recycler.smoothScrollToPosition(adapter.getItemCount());

                if (adapter.getItemCount() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyMessage.setVisibility(View.GONE);
                }

                open();
            }

            @Override
            public void onFailure(ApiError error) {
                loader.dismiss();

                if (noLoader == false) {
                    DialogBuilder.dialogWithMessage(ChatActivity.this, error.getMessage());
                }

                if (adapter.getItemCount() == 0) {
                    emptyMessage.setVisibility(View.VISIBLE);
                } else {
                    emptyMessage.setVisibility(View.GONE);
                }

                open();
            }
        });
    }

    private void open() {
        // The chat-closed notice fades in on every call, so each reload replays the animation. The
        // input bar, by contrast, animates only the first time it leaves GONE.
        if (shouldOpen() == false) {
            chatClosed.setVisibility(View.VISIBLE);
            chatClosed.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

            return;
        }

        if (bottomView.getVisibility() == View.GONE) {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_bottom));
        }
    }
}
