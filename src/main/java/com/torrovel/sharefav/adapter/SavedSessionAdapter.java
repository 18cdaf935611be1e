/*
 * Turns a list of saved sessions into one-line text rows, each built from the stored item and
 * wired to report its position when tapped.
 */
package com.torrovel.sharefav.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torrovel.sharefav.model.SavedSession;
import com.torrovel.sharefav.utilities.RouteUtils;

import java.util.ArrayList;

/**
 * Rows of the saved-session dialog: the counterparty's user id and the date of the session. A
 * tap on a row is handed to the SelectionListener.
 */
public class SavedSessionAdapter extends ArrayAdapter<SavedSession> {

    public interface SelectionListener {
        void onSelected(int pos);
    }

    private final SelectionListener listener;

    public SavedSessionAdapter(Context context, ArrayList<SavedSession> sessions, SelectionListener listener) {
        super(context, android.R.layout.simple_list_item_1, sessions);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a single TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        SavedSession session = getItem(position);
        // A session without a counterparty profile shows an empty name, so the row starts with the
        // two spaces and then the date.
        String name = session.getCprofile() != null ? session.getCprofile().getUserid() : "";
        row.setText(name + "  " + RouteUtils.formatDate(getContext(), session.getTimeinmillisec()));
        // Set on every call because rows are recycled; the final position keeps each listener tied
        // to the item the row now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelected(position);
            }
        });
        return row;
    }
}
