/* Stand-in for the Zendesk SDK's AnonymousIdentity, which cannot be had here: the Zendesk help desk cannot be reached. */
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private String email;
    private String externalId;

    @Override
    public String toString() {
        return "email identifier: " + email + "\nexternal identifier: " + externalId;
    }

    public static class Builder {

        private final AnonymousIdentity identity = new AnonymousIdentity();

        public Builder withEmailIdentifier(String email) {
            identity.email = email;
            return this;
        }

        public Builder withExternalIdentifier(String externalId) {
            identity.externalId = externalId;
            return this;
        }

        public Identity build() {
            return identity;
        }
    }
}
