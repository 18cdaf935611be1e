// Stand-in for com.google.firebase.database.ChildEventListener (short and real member names, as its callers write them).
package com.google.firebase.database;

public interface ChildEventListener {
    // onChildAdded
    void a(DataSnapshot snapshot, String previousChildName);

    // onChildChanged
    void b(DataSnapshot snapshot, String previousChildName);

    // onChildMoved
    void c(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
