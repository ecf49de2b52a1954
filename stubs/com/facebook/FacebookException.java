// Stand-in for the Facebook SDK (sign-in, sharing): its error.
package com.facebook;

public class FacebookException extends RuntimeException {
}
