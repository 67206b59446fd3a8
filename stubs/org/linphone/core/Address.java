/* Stand-in for Linphone's SIP address (see Core). */
package org.linphone.core;

public class Address {
    private final String uri;

    Address(String uri) {
        this.uri = uri;
    }

    public String asStringUriOnly() {
        return uri;
    }
}
