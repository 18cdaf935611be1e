/*
 * Shows chat messages in a RecyclerView, newest first, as bubbles whose side depends on whether
 * the session user sent them. addMessage turns each RemoteMessage into a ChatMessage2 and inserts
 * it in time order while holding a lock on the list. It records the key in messageIndexes so that,
 * once the list has messages, a key already recorded is skipped. It then refreshes every row.
 * onCreateViewHolder and onBindViewHolder delegate to inflateViewHolder and bindMessage, which
 * read the shared list by position.
 */
package com.torrovel.sharefav.adapter;

import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.torrovel.sharefav.BaseActivity;
import com.torrovel.sharefav.model.ChatMessage2;
import com.torrovel.sharefav.model.RemoteMessage;
import com.torrovel.sharefav.session.SessionManager;
import com.pww.androidconnect.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ChatAdapter extends RecyclerView.Adapter {

    private LinkedList<ChatMessage2> messages;
    private BaseActivity activity;
    private DatabaseReference databaseReference;
    private FirebaseUser currentUser;
    /**
     * Holds the index each key was inserted at. A key with a non-negative entry is not inserted
     * again by addMessage.
     */
    private Map<String, Integer> messageIndexes;
    /**
     * Both formats are built from the activity in the constructor, so they follow the device's
     * date and time settings.
     */
    private java.text.DateFormat dateFormat, timeFormat;



    public ChatAdapter(BaseActivity activity, RecyclerView mycRecyclerView) {
        this.activity = activity;
        messages = new LinkedList<>();
        messageIndexes = new HashMap<>();
        databaseReference = FirebaseDatabase.a().getReference();
        currentUser = FirebaseAuth.getInstance().a();
        dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public ChatViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chtitem,parent, false);
        return new ChatViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        bindMessage((ChatViewHolder) viewHolder, position);
    }



    /**
     * Fills the holder from the message at position. A position past the end of the list leaves
     * the holder as it was.
     */
    public void bindMessage(final ChatViewHolder chatViewHolder, int position) {
        Log.d("ChtAdapter","Cht Adapter position = " + position);
        if(position < messages.size()) {
            ChatMessage2 message = messages.get(position);

            // bind message data to the view
            chatViewHolder.messageText.setText(message.getMessage());
            Date timestamp = new Date(message.getMessagecreationtime());
            // The text is the medium date, then "@", then the time.
            chatViewHolder.timeText.setText(dateFormat.format(timestamp) + "@" + timeFormat.format(timestamp));
            // pick bubble background and constraints depending on who sent the message
            ConstraintSet bubbleSet;
            if (message.isOwner()) {
                chatViewHolder.bubbleLayout.setBackgroundResource(R.drawable.chtitembackground);
                bubbleSet = chatViewHolder.leftBubbleSet;
            } else {
                chatViewHolder.bubbleLayout.setBackgroundResource(R.drawable.chtitembackgroundright);
                bubbleSet = chatViewHolder.rightBubbleSet;
            }
            // Constraints are set again on every bind because a recycled holder may still carry
            // the other side's layout from its previous message.
            bubbleSet.applyTo(chatViewHolder.container);
        }
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout container;
        TextView messageText;
        TextView timeText;
        RelativeLayout bubbleLayout;
        /**
         * Each holder clones both sets once, from the two item layouts, so bindMessage can switch
         * sides without inflating again.
         */
        ConstraintSet leftBubbleSet = new ConstraintSet();
        ConstraintSet rightBubbleSet = new ConstraintSet();

        public ChatViewHolder(View itemView) {
            super(itemView);

            container = (ConstraintLayout) itemView.findViewById(R.id.constraincontainer);

            leftBubbleSet.clone(itemView.getContext(), R.layout.chtitem);
            rightBubbleSet.clone(itemView.getContext(), R.layout.chtitemright);

            messageText = (TextView)itemView.findViewById(R.id.chtmessage);
            timeText = (TextView)itemView.findViewById(R.id.chtsentime);
            bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.chtcontainer);

        }
    }


    /**
     * Returns true only when the list has grown past the count stored in the session, and raises
     * that count to the new size. A null message adds nothing but still reaches the count check.
     */
    public boolean addMessage(String messageKey, RemoteMessage chtMessage) {

        boolean hasUpdates = false;

        if (chtMessage != null) {
            ChatMessage2 newMessage = new ChatMessage2();
            newMessage.setMessagecreationtime(chtMessage.getT());
            newMessage.setMessage(chtMessage.getM());
            // The message counts as the user's own when the session user id equals getI(). Own
            // messages get the left set.
            if (SessionManager.getInstance().getUserId().equals(chtMessage.getI())) {
                newMessage.setOwner(true);
            } else {
                newMessage.setOwner(false);
            }
            synchronized (messages) {
                int index = -1;
                if (messages.size() >= 1) {
                    // While the list has messages, only keys with no entry or a negative one are
                    // inserted.
                    if (messageIndexes.get(messageKey) == null || messageIndexes.get(messageKey) < 0) {
                        // messages are kept newest first; find the insert position
                        int i = 0;
                        // Counts the messages strictly newer than the new one, so it goes before
                        // any with an equal time. For example, with times 30, 20, 10 and a new 25,
                        // i becomes 1 and the list becomes 30, 25, 20, 10. A new 5 gives i = 3 and
                        // is placed last.
                        for (ChatMessage2 message : messages) {
                            if (message.getMessagecreationtime() > newMessage.getMessagecreationtime()) {
                                i++;
                            } else {
                                break;
                            }
                        }
                        if (i >= 0) {
                            messages.add(i, newMessage);
                            index = i;
                            messageIndexes.put(messageKey, index);
                            hasUpdates = true;
                        }

                    }
                } else {
                    // The first message is added at index 0 with no order check.
                    hasUpdates = true;
                    messages.addLast(newMessage);
                    index = 0;
                    messageIndexes.put(messageKey, index);
                }
                if (hasUpdates) {
                    // Every row is refreshed because the insert position can be anywhere in the
                    // list.
                    notifyDataSetChanged();
                }
            }
        }
        // For example, if the stored count is 4 and the list now has 5, the count becomes 5 and
        // the method returns true. A later call that adds nothing fails 5 > 5 and returns false.
        if(messages.size() > SessionManager.getInstance().getMessageCount()) {
            SessionManager.getInstance().setMessageCount(messages.size());
            return true;
        }else {
            return false;
        }

    }

    /**
     * Every holder is inflated from chtitem whatever the viewType is. The side is chosen later, in
     * bindMessage.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }
}
