// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiRequest (AWS SDK for Android, not served by any registry here).
// Holds what the app puts in; the stand-in client sends nothing.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    private String path;
    private HttpMethodName httpMethod;
    private String body;
    private final Map<String, String> headers = new HashMap<>();

    public ApiRequest() {
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest withBody(String body) {
        this.body = body;
        return this;
    }

    public ApiRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return httpMethod + " " + path;
    }
}
