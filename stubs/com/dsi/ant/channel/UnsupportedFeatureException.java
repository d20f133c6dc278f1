// Stand-in for the ANT client library exception of the same name: the installed ANT Radio Service
// does not offer the requested feature.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
