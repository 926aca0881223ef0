// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiResponse (AWS SDK for Android, not served by any registry here).
package com.amazonaws.mobileconnectors.apigateway;

import java.io.InputStream;

public class ApiResponse {

    private final int statusCode;
    private final InputStream content;

    public ApiResponse(int statusCode, InputStream content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getContent() {
        return content;
    }
}
