// Stand-in for com.amazonaws.auth.CognitoCachingCredentialsProvider (AWS SDK for Android, not served by any registry here).
// It fetches nothing: there is no identity pool to ask here.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
