// Stand-in for the market SDK (com.market.pm.api): thrown when the system market app's install service is not on the device.
package com.market.pm.api;

public class ComponentNotFoundException extends Exception {
    public ComponentNotFoundException(String message) {
        super(message);
    }
}
