/* Stand-in for the Zendesk SDK's BaseZendeskFeedbackConfiguration, which cannot be had here: the help desk cannot be reached. */
package com.zendesk.sdk.model.request;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();
}
