// Stand-in for com.dtechno.apigateway.iap.ProdiapvalidateClient (the receipt-validation API client
// generated for the app's own server, not served by any registry here). The server is not rebuilt:
// ApiClientFactory.build gives an implementation that sends nothing.
package com.dtechno.apigateway.iap;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;

public interface ProdiapvalidateClient {

    ApiResponse execute(ApiRequest request);
}
