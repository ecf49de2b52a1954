/*
 * Subclasses the AndroidX FileProvider unchanged, giving the SDK its own provider class name.
 */
package com.qualetor.sdk.commom;

public class FileProvider extends androidx.core.content.FileProvider {
}
