// Stand-in for com.amazonaws.auth.AWSCredentialsProvider (AWS SDK for Android, not served by any registry here).
// No credentials exist here; the app only passes a provider on to ApiClientFactory.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
