// Stand-in for com.google.firebase.database.DatabaseException: a value that cannot be read into the asked class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
