// Stand-in for com.google.firebase.database.DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    // getMessage()
    public String b() {
        return message;
    }
}
