/*
 * Stand-in for the Zendesk SDK's ZendeskConfig, which cannot be had here: the Zendesk help desk cannot be
 * reached. It keeps what the app sets (help desk, identity, contact configuration) for the stand-in help-desk
 * screens to show, and calls back the initialisation with the help desk's URL.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.service.ZendeskCallback;

public enum ZendeskConfig {
    INSTANCE;

    private String url;
    private String applicationId;
    private Identity identity;
    private BaseZendeskFeedbackConfiguration contactConfiguration;

    public void init(Context context, String url, String applicationId, String oauthClientId,
                     ZendeskCallback<String> callback) {
        this.url = url;
        this.applicationId = applicationId;
        // Succeeds at once, never with onError, unlike the real SDK, which first fetches settings.
        callback.onSuccess(url);
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration contactConfiguration) {
        this.contactConfiguration = contactConfiguration;
    }

    public Identity getIdentity() {
        return identity;
    }

    public BaseZendeskFeedbackConfiguration getContactConfiguration() {
        return contactConfiguration;
    }

    /** What the help desk screens were handed: the help desk and the identity. */
    public String describe() {
        return "Help desk: " + url + " (app " + applicationId + ")\n" + identity;
    }
}
