package com.qualetor.sdk.api;

import com.qualetor.sdk.statistics.interf.QualetorLoginCallback;

/**
 * Adds nothing to QualetorLoginCallback and is exposed under the api package.
 */
public interface QualetorDefLoginCallback extends QualetorLoginCallback{
}
