// Stand-in for com.amazonaws.http.HttpMethodName (AWS SDK for Android, not served by any registry here).
package com.amazonaws.http;

public enum HttpMethodName {
    POST
}
