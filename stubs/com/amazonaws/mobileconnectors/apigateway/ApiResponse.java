// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiResponse (AWS SDK for Android, not served by any registry here).
package com.amazonaws.mobileconnectors.apigateway;

import java.io.InputStream;

public class ApiResponse {

    private final InputStream content;

    public ApiResponse(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
