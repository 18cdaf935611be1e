/*
 * Fills a RecyclerView with members waiting for an opponent, read from lookingforcounterparty/mem
 * in the Firebase Realtime Database under numeric sequence-number keys. queryLookingUsers fetches
 * a batch starting after maxSeqnumber, and processChildren resolves its records one at a time: it
 * reads the device's users under du, then the chosen user's profile under accounts, and finally
 * inserts an entry in sequence order. The shared Counter holds the batch's remaining records and
 * the free page slots, and this budget decides whether scrolling loads more, whether live events
 * are taken and how a removal is back-filled. start must run first, and stopListening detaches the
 * live listener; each row can open a profile or write an invite under counterparties.
 */
package com.torrovel.sharefav.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.e.c_2;
import com.google.android.gms.e.g;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.torrovel.sharefav.BaseActivity;
import com.torrovel.sharefav.ViewUserProfileActivity;
import com.torrovel.sharefav.model.InviteRequest;
import com.torrovel.sharefav.model.LookingEntry;
import com.torrovel.sharefav.model.LookingRecord;
import com.torrovel.sharefav.model.UserProfile;
import com.pww.androidconnect.R;

import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class LookingUserAdapter extends RecyclerView.Adapter<LookingUserAdapter.LookingViewHolder> {

    private static final String TAG = "LookingUserAdapter";
    /**
     * Set once in start's callback as local clock plus server offset; the live listener ignores
     * any record whose T is not later than this value.
     */
    private Long serverStartTimeMillis;
    private DatabaseReference databaseRef;
    /**
     * Kept in ascending seqnumber order by insertSorted, so a list position is also the adapter
     * row position; reset swaps in a new list.
     */
    private LinkedList<LookingEntry> items;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private Button notifyButton;
    private Button playWithAndroidButton;
    /**
     * Set by loadMore and cleared only by updateVisibility, so scroll-triggered loads stay blocked
     * until a whole batch chain has finished.
     */
    private boolean loading = false;
    private BaseActivity activity;
    /**
     * Non-null only while attached: startListening registers only when this is null and
     * stopListening nulls it, so repeated start calls never register it twice.
     */
    private ChildEventListener lookingListener;
    private String localDeviceId;
    private Counter counter;
    /**
     * Highest numeric key seen by processChildren, skipped records included; every follow-up query
     * starts at maxSeqnumber + 1, so no key is fetched twice.
     */
    private Long maxSeqnumber;

    /**
     * Budget shared by the load chain and the live listener: total counts the batch's records not
     * yet resolved, available counts free slots in the page, and pending counts the batch's
     * skipped records.
     */
    class Counter {
        private long total = 0;
        private int available;
        private int pending;
        private boolean loadingFlag;

        public int getAvailable() {
            return available;
        }

        public void setAvailable(int available) {
            this.available = available;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public void setLoading(boolean loading) {
            this.loadingFlag = loading;
        }

        public long getTotal() {
            return total;
        }

        public void setPending(int count) {
            this.pending = count;
        }

        /**
         * No lower bound; total is reset by each query before it is decremented again.
         */
        public void decrementTotal() {
            this.total = this.total - 1;
        }

        /**
         * Only called after the listener sees available > 0, so one slot is used per accepted live
         * record.
         */
        public void decrementAvailable() {
            this.available = this.available - 1;
        }

        public void incrementAvailable() {
            this.available = this.available + 1;
        }

        public int getPending() {
            return pending;
        }

        public void incrementPending() {
            this.pending = this.pending + 1;
        }
    }

    /**
     * Only stores the views and creates empty state; nothing is read from the database until start
     * is called.
     */
    public LookingUserAdapter(BaseActivity activity, RecyclerView recyclerView, String localDeviceId, final TextView emptyText, Button notifyButton, Button playWithAndroidButton) {

        this.recyclerView = recyclerView;
        this.emptyText = emptyText;
        this.notifyButton = notifyButton;
        this.playWithAndroidButton = playWithAndroidButton;
        this.activity = activity;
        this.localDeviceId = localDeviceId;
        this.maxSeqnumber = 0L;
        this.counter = new Counter();
        this.items = new LinkedList<>();
        databaseRef = FirebaseDatabase.a().getReference();

        recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = linearLayoutManager.F();
                int totalCount = linearLayoutManager.n();
                // A new page is loaded only when no page is loading, the last visible row is within
                // 10 of the end, and available is 0 or below, i.e. the previous page came back
                // full. A short page leaves available > 0, and further records then arrive
                // through the looking listener instead.
                if (!loading && totalCount <= lastVisiblePosition + 10) {
                    // Don't load next portion if counter available is > 0
                    if (counter.getAvailable() <= 0) {
                        loadMore(10);
                    }
                }
            }
        });
    }

    /**
     * The returned "ok" does not depend on the query; results arrive later in onDataChange, which
     * then drives processChildren or updateVisibility.
     */
    private String queryLookingUsers(Long startSeqNumber, final int requestedSize, final boolean adjustAvailable) {

        String message = "ok";

        try {
            databaseRef.a("lookingforcounterparty").a("mem").f().b(String.valueOf(startSeqNumber)).a(requestedSize).b(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    Log.d(TAG, "loadDataFromDatabase LookingAdapterValue changed key = " + dataSnapshot.d() + " childrens count = " + dataSnapshot.b());

                    Iterable<DataSnapshot> children = dataSnapshot.e();
                    long childrenCount = dataSnapshot.b();

                    // total, pending and available are reset together under the counter lock, so a
                    // live event that takes the same lock never sees them half-reset.
                    synchronized (counter) {
                        counter.setLoading(true);
                        counter.setTotal(childrenCount);
                        counter.setPending(0);
                        if (adjustAvailable == true) {
                            // For example, requesting 10 and receiving 7 gives available 3 (a
                            // short page, so later records come from the listener); receiving 10
                            // gives 0, which lets scrolling load the next page.
                            counter.setAvailable((int) (requestedSize - childrenCount));
                        }
                    }

                    // An empty batch goes straight to updateVisibility; otherwise the chain
                    // started by processChildren ends there or in another query.
                    if (counter.getTotal() <= 0) {
                        // No more data pieces - no more processing
                        updateVisibility();
                    }
                    else {
                        // The stack reverses iteration order, but insertSorted places each entry
                        // by seqnumber, so the final order of the list does not depend on this.
                        Stack<DataSnapshot> processingStack = new Stack<>();
                        for (DataSnapshot record: children) {
                            processingStack.push(record);
                        }
                        processChildren(processingStack);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Failures also end in updateVisibility, so the progress dialog is hidden and
                    // loading is cleared.
                    Log.d(TAG, "loadDataFromDatabase cancelled = " + databaseError.b());
                    updateVisibility();
                }
            });
        }
        catch (DatabaseException e) {
        }
        return message;
    }

    /**
     * Keeps one character, masks the next two, and repeats, with the step carried across the '@'.
     * For example, "abcdef" becomes "axxdxx" and "ab@cd" becomes "ax@xd".
     */
    private String maskEmail(final String email) {

        if (email == null) {
            return "";
        }
        StringBuffer maskedEmail = new StringBuffer();
        String [] emailParts = email.split("@");
        int counter = 2;
        for (String part : emailParts) {
            for (int index = 0; index < part.length(); index++) {
                if (counter++ > 1) {
                    maskedEmail.append(part.charAt(index));
                }
                else {
                    maskedEmail.append("x");
                }
                if (counter > 2) {
                    counter = 0;
                }
            }
            maskedEmail.append("@");
        }
        // Drops the '@' added after the last part; for "" the only part is empty, so the result is
        // "".
        return maskedEmail.toString().substring(0, maskedEmail.length()-1);
    }

    /**
     * Adds the entry at its seqnumber position, or replaces the entry that has the same seqnumber.
     * For example, inserting 7 into 3,5,9 counts past 3 and 5, meets 9 and adds at index 2;
     * inserting 5 replaces index 1.
     */
    private void insertSorted(final LookingEntry item) {
        synchronized (this.items) {
            if (items.size() < 1 || items.getLast().getSeqnumber() < item.getSeqnumber()) {
                // Last item in list is less than the added one - just add to tail
                items.addLast(item);
            }
            else {
                // This branch runs only when the last element is not smaller than the new one, so
                // the loop always ends in set or add, and the break stops iteration right after
                // the list changes.
                int index = 0;
                for (LookingEntry existentItem : items) {
                    if (existentItem.getSeqnumber() < item.getSeqnumber()) {
                        index++;
                        // Move next in list - looking for lesser index
                    }
                    else if (existentItem.getSeqnumber().equals(item.getSeqnumber())) {
                        // Replace value
                        items.set(index, item);
                        break;
                    }
                    else {
                        // Found proper seqnumber position to insert before
                        items.add(index, item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes the first entry with this seqnumber and asks for one record after maxSeqnumber to
     * fill the gap. The list is redrawn only when that follow-up chain reaches updateVisibility.
     */
    private void removeBySeqnumber(final Long seqnumber) {
        // Try to find and remove element from the list
        if (seqnumber != null) {
            for (int index = 0; index < items.size(); index++) {
                LookingEntry entry = items.get(index);
                if (entry != null && entry.getSeqnumber().compareTo(seqnumber) == 0) {
                    // Remove the element at index
                    items.remove(index);
                    // With available > 0, the freed slot is added to it and the follow-up keeps
                    // that budget. Otherwise available is recomputed as 1 minus the records
                    // returned: 0 if one arrives, 1 if none does.
                    if (counter.getAvailable() > 0) {
                        // Just compensate this entry
                        counter.incrementAvailable();
                        queryLookingUsers(maxSeqnumber + 1, 1, false);
                    }
                    else {
                        // Need load and compensate further entry(ies)
                        queryLookingUsers(maxSeqnumber + 1, 1, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Resolves one popped record per call and calls itself again only from the database callbacks,
     * so records are handled strictly one after another with the same stack passed along.
     */
    private void processChildren(final Stack<DataSnapshot> stack) {
        if (stack != null && stack.size() > 0) {
            DataSnapshot itemToProcess = stack.pop();
            try {
                // A key that is not numeric throws here and takes the skip path in the catch
                // below.
                Long seqnumber = Long.valueOf(itemToProcess.d());
                if (seqnumber > maxSeqnumber) {
                    maxSeqnumber = seqnumber;
                }
                // Normal seqnumber - continue transformation
                LookingRecord lookingrecord = itemToProcess.getValue(LookingRecord.class);
                // Records with no device, from this device itself, or without O are skipped
                // instead of looked up.
                if (lookingrecord != null && lookingrecord.getS() != null && !lookingrecord.getS().equals(localDeviceId) && lookingrecord.getO() != null) {
                    Log.d(TAG, "addfromchild LookingAdapterValue seqnumber = " + seqnumber);
                    final ValueEventListener devicedatalistener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d(TAG, "addfromchild onDataChange = " + dataSnapshot.toString());
                            if (dataSnapshot == null) {
                                Log.d(TAG, ">BAD DATA ON Location = du/" + lookingrecord.getS() + " ;key probably should be deleted");
                                processChildren(stack);
                            }
                            else {
                                // Maps user id to that user's record on device S; it gives both
                                // the candidate users and the device name N.
                                Map<String, LookingRecord> deviceUsersMap = dataSnapshot.getValue(new GenericTypeIndicator<Map<String, LookingRecord>>() {});
                                if (deviceUsersMap != null) {
                                    final String suitableUser;
                                    // Several users on one device: the one with the largest T
                                    // wins. Entries with a null T or an empty id are ignored, and
                                    // on equal timestamps the user iterated last overwrites the
                                    // earlier one. With no T at all, the first user is taken.
                                    if (deviceUsersMap.size() > 1) {
                                        // Pick the user with the latest timestamp on this device
                                        TreeMap<Long, String> sortedDeviceUserMap = new TreeMap<>();
                                        for (String userid : deviceUsersMap.keySet()) {
                                            LookingRecord record = deviceUsersMap.get(userid);
                                            Long timestamp = record.getT();
                                            if (timestamp != null && userid != null && !userid.isEmpty()) {
                                                sortedDeviceUserMap.put(timestamp, userid);
                                            }
                                        }
                                        // If no user had a usable T, the first key the map yields
                                        // is taken.
                                        suitableUser = sortedDeviceUserMap.isEmpty() ? deviceUsersMap.keySet().iterator().next() : sortedDeviceUserMap.get(sortedDeviceUserMap.lastKey());
                                    }
                                    else {
                                        suitableUser = deviceUsersMap.keySet().iterator().next();
                                    }
                                    // The entry is built only after the profile read returns, and
                                    // processChildren continues from this callback.
                                    databaseRef.a("accounts").a(suitableUser).b(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            UserProfile uprofile = dataSnapshot.getValue(UserProfile.class);
                                            // If the profile is missing, the record is left
                                            // without touching total or available, and the chain
                                            // moves on.
                                            if (uprofile != null) {
                                                LookingEntry lookingEntry = new LookingEntry(seqnumber, lookingrecord.getS());
                                                lookingEntry.setUprofile(uprofile);
                                                // The device name comes from the chosen user's own
                                                // record on that device.
                                                lookingEntry.setDevicename(deviceUsersMap.get(suitableUser).getN());
                                                insertSorted(lookingEntry);
                                                synchronized (counter) {
                                                    counter.decrementTotal();
                                                }
                                            }
                                            processChildren(stack);
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            processChildren(stack);
                                        }
                                    });
                                }
                                else
                                {
                                    Log.d(TAG, ">>BAD DATA ON Location = du/" + lookingrecord.getS() + " ;key probably should be deleted");
                                    processChildren(stack);
                                }
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            processChildren(stack);
                        }
                    };
                    databaseRef.a("du").a(lookingrecord.getS()).b(devicedatalistener);
                }
                else {
                    // A skipped record frees one slot, leaves the batch and counts as pending; the
                    // end of the chain may then fetch a replacement.
                    counter.incrementAvailable();
                    counter.decrementTotal();
                    counter.incrementPending();
                    processChildren(stack);
                }
            }
            catch (NumberFormatException e) {
                // Error seqnumber - just skip to next
                counter.incrementAvailable();
                counter.decrementTotal();
                counter.incrementPending();
                processChildren(stack);
            }
        }
        else {
            // For example, a full batch of 10 with one own-device record leaves available 1 and
            // pending 1, so one more record is fetched with the budget kept as is. If that record
            // is also skipped, available becomes 2 and the chain ends in updateVisibility.
            if (counter.getPending() > 0 && items.size() > 0 && counter.getAvailable() < 2) {
                queryLookingUsers(maxSeqnumber + 1, 1, false);
            }
            else {
                updateVisibility();
            }
        }
    }

    /**
     * Shows the progress dialog before querying; updateVisibility at the end of the chain hides it
     * again. With an empty list, paging restarts from key 1.
     */
    private void loadMore(final int startSize) {
        loading = true;
        activity.showProgressDialog();
        if (items == null || items.size() <= 0) {
            // List is empty
            maxSeqnumber = 0L;
        }

        queryLookingUsers(maxSeqnumber + 1, startSize, true);
    }

    /**
     * Caches the matchitem row views; starViews holds the five rating stars in layout order.
     */
    class LookingViewHolder extends RecyclerView.ViewHolder {
        ImageButton photoButton;
        View selectButton;
        TextView nameText;
        TextView waitingText;
        ImageView[] starViews;
        public LookingViewHolder(View itemView) {
            super(itemView);
            photoButton = (ImageButton) itemView.findViewById(R.id.lookinguserphoto);
            selectButton = itemView.findViewById(R.id.lookinguserselect);
            nameText = (TextView) itemView.findViewById(R.id.usernameoremail);
            waitingText = (TextView) itemView.findViewById(R.id.userwaitingsince);
            if (starViews == null) {
                starViews = new ImageView[5];
            }
            starViews[0] = (ImageView) itemView.findViewById(R.id.ratestar1);
            starViews[1] = (ImageView) itemView.findViewById(R.id.ratestar2);
            starViews[2] = (ImageView) itemView.findViewById(R.id.ratestar3);
            starViews[3] = (ImageView) itemView.findViewById(R.id.ratestar4);
            starViews[4] = (ImageView) itemView.findViewById(R.id.ratestar5);
        }

    }

    /**
     * Writes an InviteRequest, with F taken from FirebaseAuth, under counterparties/<target
     * device>/<this device>, then reports the result in a dialog.
     */
    private void sendInvite(final LookingEntry entry) {
        // Add invite request to selected partner counterparty list
        InviteRequest inviteRequest = new InviteRequest();
        inviteRequest.setF(FirebaseAuth.getInstance().a().a());
        databaseRef.a("counterparties").a(entry.getDeviceid()).a(localDeviceId).a(inviteRequest).a(new c_2<Void>() {
            @Override
            public void a(g<Void> task) {
                // The dialog can't be cancelled from outside and is closed only with its OK
                // button.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CheckersClubDialogChoosePartner);
                builder.setCancelable(false);
                builder.a(activity.getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // Which message is shown depends on the task result; both end with the target's
                // user id.
                if (task.b()) {
                    builder.b(activity.getString(R.string.yourinvitesent) + " " + entry.getUprofile().getUserid());
                }
                else {
                    builder.b(activity.getString(R.string.yourinvitefailed) + " " + entry.getUprofile().getUserid());
                }
                AlertDialog alert = builder.b();
                // The dialog is registered on the activity and shown only while the activity isn't
                // finishing and still holds a dialog.
                activity.setDialog(alert);
                if (!activity.isFinishing()) {
                    if (activity.getDialog() != null) {
                        alert.show();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public LookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.matchitem, parent, false);
        return new LookingViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final LookingViewHolder viewholder, final int position) {

        Log.d(TAG, "onBindViewHolder position = " + Integer.toString(position));

        // Positions outside the list leave the row unchanged.
        if (position < items.size()) {
            // The row keeps its entry, so a click after the list changed still acts on the member it shows.
            final LookingEntry entry = items.get(position);
            UserProfile uprofile = entry.getUprofile();
            String devicename = entry.getDevicename();
            viewholder.nameText.setText(uprofile.getUserid());
            // Combines the masked email with the device name; a missing device name shows as empty
            // text.
            viewholder.waitingText.setText(activity.getString(R.string.withemail) + maskEmail(uprofile.getE()) + "\n" + activity.getString(R.string.ondevice) + " " + (devicename == null ? "" : devicename));
            // A profile with a photo URL loads it through BitmapLoadTask; any other profile shows
            // the nophotoimage placeholder.
            if (uprofile != null && uprofile.getPhotourl() != null && !uprofile.getPhotourl().isEmpty()) {
                new BitmapLoadTask(viewholder.photoButton).execute(uprofile.getPhotourl());
            }
            else {
                viewholder.photoButton.setImageResource(R.drawable.nophotoimage);
            }
            viewholder.photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity.getApplicationContext(), ViewUserProfileActivity.class);
                    // The profile is passed as JSON under "useridbundle".
                    intent.putExtra("useridbundle", entry.getUprofile().toJson());
                    if (activity != null) {
                        activity.startActivityForResult(intent, 10004);
                    }
                }
            });
            viewholder.selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendInvite(entry);
                }
            });

            // Stars by rating: above 800 five, above 600 four, above 400 three, above 200 two,
            // above 0 one, otherwise none. Hidden stars are the leftmost ones. Rows are recycled,
            // so each branch sets all five views; for example, 550 hides indexes 0 and 1 and
            // lights 2 to 4.
            if (uprofile.getR() > 900) {
                for(int i = 0; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 800) {
                for(int i = 0; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 700) {
                for(int i = 0; i < viewholder.starViews.length - 4; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 4; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 600) {
                for(int i = 0; i < viewholder.starViews.length - 4; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 4; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 500) {
                for(int i = 0; i < viewholder.starViews.length - 3; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 3; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 400) {
                for(int i = 0; i < viewholder.starViews.length - 3; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 3; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 300) {
                for(int i = 0; i < viewholder.starViews.length - 2; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 2; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 200) {
                for(int i = 0; i < viewholder.starViews.length - 2; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 2; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 100) {
                for(int i = 0; i < viewholder.starViews.length - 1; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 1; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else if (uprofile.getR() > 0) {
                for(int i = 0; i < viewholder.starViews.length - 1; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
                for(int i = viewholder.starViews.length - 1; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.VISIBLE);
                    viewholder.starViews[i].setImageResource(android.R.drawable.btn_star_big_on);
                }
            }
            else {
                for(int i = 0; i < viewholder.starViews.length; i++) {
                    viewholder.starViews[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears list, budget and paging position, but neither redraws the rows nor detaches the
     * listener; the rows change at the next updateVisibility.
     */
    public void reset() {
        maxSeqnumber = 0L;
        counter = new Counter();
        items = new LinkedList<>();
    }

    /**
     * The listener is attached only after the server time has been read, so serverStartTimeMillis
     * is never null when its callbacks compare against it.
     */
    public void start() {
        loadMore(10);
        FirebaseDatabase.a().a(".info/serverTimeOffset").b(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                double offset = dataSnapshot.getValue(Double.class);
                // The offset is added to the local clock; for example, a local time of 1,000,000
                // ms and an offset of -1,500 give 998,500.
                serverStartTimeMillis = System.currentTimeMillis() + (long)offset;
                startListening();
            }
            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });

    }

    /**
     * Watches the whole mem node; each event's key is parsed and handed over as a one-record stack
     * to the same processChildren path that paging uses.
     */
    private void startListening() {
        if (lookingListener == null) {
            Log.d(TAG, "SelectCP start looking listener");
            lookingListener = new ChildEventListener() {
                @Override
                public void a(DataSnapshot dataSnapshot, String s) {
                    Long seqnumber = null;
                    try {
                        seqnumber = Long.valueOf(dataSnapshot.d());
                    } catch (NumberFormatException e) {
                    }
                    if (seqnumber != null) {
                        LookingRecord record = dataSnapshot.getValue(LookingRecord.class);
                        Log.d(TAG, "SelectCP added event seqnumber = " + seqnumber);
                        // Only records stamped after the server time taken at start
                        if (record != null && record.getT() != null && record.getT() > serverStartTimeMillis) {
                            if (counter.getAvailable() > 0) {
                                synchronized (counter) {
                                    counter.decrementAvailable();
                                }
                                Stack<DataSnapshot> processingStack = new Stack<>();
                                processingStack.push(dataSnapshot);
                                processChildren(processingStack);
                            }
                        }
                    }
                }
                @Override
                public void b(DataSnapshot dataSnapshot, String s) {
                    Long seqnumber = null;
                    try {
                        seqnumber = Long.valueOf(dataSnapshot.d());
                    } catch (NumberFormatException e) {
                    }
                    LookingRecord record = dataSnapshot.getValue(LookingRecord.class);
                    Log.d(TAG, "SelectCP added event seqnumber = " + seqnumber);
                    // Only records stamped after the server time taken at start
                    if (seqnumber != null && record != null && record.getT() != null && record.getT() > serverStartTimeMillis && record.getO() != null) {
                        if (counter.getAvailable() > 0) {
                            synchronized (counter) {
                                counter.decrementAvailable();
                            }
                            Stack<DataSnapshot> processingStack = new Stack<>();
                            processingStack.push(dataSnapshot);
                            processChildren(processingStack);
                        }
                    }
                    if (record.getO() == null && seqnumber != null) {
                        // Keys above the last entry's can't be in the sorted list, so no search is
                        // made for them.
                        if (items != null && items.size() > 0 && items.getLast().getSeqnumber().compareTo(seqnumber) >= 0) {
                            removeBySeqnumber(seqnumber);
                        }
                    }
                }
                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Long seqnumber = null;
                    try {
                        seqnumber = Long.valueOf(dataSnapshot.d());
                    } catch (NumberFormatException e) {
                    }
                    if (seqnumber != null) {
                        if (items != null && items.size() > 0 && items.getLast().getSeqnumber().compareTo(seqnumber) >= 0) {
                            removeBySeqnumber(seqnumber);
                        }
                    }
                }

                @Override
                public void c(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };

            databaseRef.a("lookingforcounterparty").a("mem").a(lookingListener);
        }
    }

    /**
     * Every load chain ends here: loading is cleared, the dialog is hidden, the rows are redrawn,
     * and either the list or the empty-state views are shown.
     */
    private void updateVisibility() {
        loading = false;
        activity.hideProgressDialog();
        counter.setLoading(false);

        notifyDataSetChanged();
        // With no entries, the empty message and both buttons replace the list; otherwise only the
        // list is visible.
        if (items == null || items != null && items.size() == 0) {
            emptyText.setText(R.string.pleasewaituntilmembercome);
            emptyText.setVisibility(View.VISIBLE);
            playWithAndroidButton.setVisibility(View.VISIBLE);
            notifyButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            playWithAndroidButton.setVisibility(View.GONE);
            notifyButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches the listener from the same node it was added to, so start can attach a fresh one
     * later.
     */
    public void stopListening() {
        if (lookingListener != null) {
            Log.d(TAG, "SelectCP stop looking listener");
            databaseRef.a("lookingforcounterparty").a("mem").b(lookingListener);
            lookingListener = null;
        }
    }

}
