/* Stand-in for the Zendesk SDK's Identity, which cannot be had here: the Zendesk help desk cannot be reached. */
package com.zendesk.sdk.model.access;

public interface Identity {
}
