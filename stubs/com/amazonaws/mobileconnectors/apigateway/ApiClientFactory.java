// Stand-in for com.amazonaws.mobileconnectors.apigateway.ApiClientFactory (AWS SDK for Android, not served by any registry here).
// The receipt server is not rebuilt: the clients it builds send nothing, and execute answers
// with a short text saying the server is not reachable here.
package com.amazonaws.mobileconnectors.apigateway;

import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;

public class ApiClientFactory {

    public ApiClientFactory() {
    }

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        return this;
    }

    /** A client of the given interface whose execute(ApiRequest) answers without a server. */
    public <T> T build(final Class<T> apiClass) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("execute")) {
                    Log.d("ApiClientFactory", "not sent: " + args[0]);
                    byte[] text = "receipt server is not reachable here".getBytes(Charset.forName("UTF-8"));
                    return new ApiResponse(new ByteArrayInputStream(text));
                }
                throw new UnsupportedOperationException(method.getName());
            }
        };
        return apiClass.cast(Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass}, handler));
    }
}
