/*
 * Shows the game chat: a list backed by ChatAdapter, plus an input field and a send button. The
 * views and adapter are wired in d, which casts l() to BoardActivity, so this fragment works only
 * inside that activity. postMessage hands incoming messages to the adapter and returns its boolean
 * to BoardActivity, which opens or closes the chat panel with it.
 */
package com.torrovel.sharefav;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrovel.sharefav.adapter.ChatAdapter;
import com.torrovel.sharefav.model.RemoteMessage;
import com.torrovel.sharefav.session.SessionManager;
import com.torrovel.sharefav.utilities.RouteUtils;
import com.pww.androidconnect.R;

public class ChatFragment extends BaseFragment {

    private RecyclerView chatList;
    /**
     * Set only in d; calling postMessage before that would dereference null.
     */
    private ChatAdapter chatAdapter;
    private EditText inputField;
    private Button sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_cht, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public boolean postMessage(final String messageKey, final RemoteMessage message) {
        return chatAdapter.addMessage(messageKey, message);
    }

    /**
     * The null check lets this run before d has assigned chatList.
     */
    public void focusChatList() {
        if (chatList != null) {
            chatList.requestFocus();
        }
    }

    @Override
    public void onSignedIn() {
    }

    @Override
    public void d(final Bundle savedInstanceState) {
        super.d(savedInstanceState);
        chatList = (RecyclerView)l().findViewById(R.id.chtlist);
        chatList.setLayoutManager(new LinearLayoutManager(l()));

        chatAdapter = new ChatAdapter((BoardActivity)l(), chatList);
        chatList.setAdapter(chatAdapter);

        inputField = (EditText)l().findViewById(R.id.input4Board);
        sendButton = (Button)l().findViewById(R.id.send2Board);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, "  hi  " is sent as "hi", while text made only of spaces sends
                // nothing and stays in the field.
                String sms = inputField.getText().toString();
                // Sends the trimmed text only when it is not blank and the counterparty is not the
                // computer. Only then is the field cleared and the keyboard hidden.
                if (sms != null && !sms.trim().isEmpty() &&
                        !RouteUtils.isComputer(SessionManager.getInstance().getCounterpartyId())) {
                    sendChatMessage(sms.trim());
                    inputField.setText("");
                    BoardActivity boardActivity = (BoardActivity)l();
                    if (boardActivity != null) {
                        boardActivity.hideKeyboard();
                    }
                }
            }
        });
    }
}
