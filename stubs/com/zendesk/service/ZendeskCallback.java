/* Stand-in for the Zendesk SDK's ZendeskCallback, which cannot be had here: the Zendesk help desk cannot be reached. */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
