// Stand-in for Firebase Installations (com.google.firebase.installations.InstallationTokenResult):
// the installation's auth token; the code only checks that one is there.
package com.google.firebase.installations;

public class InstallationTokenResult {
    InstallationTokenResult() {
    }
}
