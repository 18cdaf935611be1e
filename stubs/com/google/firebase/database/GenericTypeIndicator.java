// Stand-in for com.google.firebase.database.GenericTypeIndicator: subclassed to carry a generic type to DataSnapshot.getValue.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
