// Stand-in for Google Play services (com.google.android.gms.common.api.ApiException): a failed
// call, its message starting with the status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
