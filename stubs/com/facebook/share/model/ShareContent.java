// Stand-in for the Facebook SDK (sharing): what the share dialogs take.
package com.facebook.share.model;

public abstract class ShareContent {
}
