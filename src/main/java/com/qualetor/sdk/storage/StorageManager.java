/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.qualetor.sdk.storage;

public class StorageManager {
}
