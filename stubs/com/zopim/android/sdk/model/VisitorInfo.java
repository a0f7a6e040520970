/* Stand-in for the Zopim chat SDK's VisitorInfo, which cannot be had here: the chat service cannot be reached. */
package com.zopim.android.sdk.model;

public class VisitorInfo {

    private String email;
    private String name;
    private String phoneNumber;

    @Override
    public String toString() {
        return "name: " + name + "\nemail: " + email + "\nphone number: " + phoneNumber;
    }

    public static class Builder {

        private final VisitorInfo info = new VisitorInfo();

        public Builder email(String email) {
            info.email = email;
            return this;
        }

        public Builder name(String name) {
            info.name = name;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            info.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return info;
        }
    }
}
