/* Stand-in for the Zendesk SDK's ErrorResponse, which cannot be had here: the Zendesk help desk cannot be reached. */
package com.zendesk.service;

public interface ErrorResponse {
    int getStatus();

    String getResponseBody();

    String getResponseBodyType();

    boolean isHTTPError();

    boolean isConversionError();

    boolean isNetworkError();
}
