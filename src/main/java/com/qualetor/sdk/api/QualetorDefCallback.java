package com.qualetor.sdk.api;

import com.qualetor.sdk.statistics.interf.QualetorSdkCallback;

/**
 * Adds nothing to QualetorSdkCallback and is exposed under the api package.
 */
public interface QualetorDefCallback extends QualetorSdkCallback{
}
