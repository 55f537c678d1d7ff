/*
 * Displays chat messages, choosing one of two row layouts by whether a message came from the user.
 * setMessages swaps in a whole list and redraws every row; before it is called the list is null
 * and the adapter reports no rows.
 */
package br.dorsavan.dorsavan.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.dorsavan.dorsavan.API.models.ChatMessage;
import br.dorsavan.dorsavan.R;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    private Context context;
    private ArrayList<ChatMessage> messages;
    private String listing;

    public ChatAdapter(Context context, String listing) {
        this.context = context;
        this.listing = listing;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setMessages(ArrayList<ChatMessage> results) {
        // The given list is kept as the backing list; later changes to it show only after another
        // notify.
        messages = results;

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder inflates it
        // directly.
        if (messages.get(position).fromUser) {
            return R.layout.row_chat_user;
        } else {
            return R.layout.row_chat;
        }
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(View.inflate(context, viewType, null));
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        holder.message.setText(messages.get(position).message);
        // The info line is built by the message from the listing name passed to the constructor.
        holder.info.setText(messages.get(position).info(listing));
    }

    @Override
    public int getItemCount() {
        if (messages != null) {
            return messages.size();
        } else {
            return 0;
        }
    }


    //Holder

    class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView message;
        TextView info;

        public ChatViewHolder(View itemView) {
            super(itemView);

            message = itemView.findViewById(R.id.message);
            info = itemView.findViewById(R.id.info);
        }
    }

}
