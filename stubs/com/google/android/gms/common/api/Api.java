/*
 * Stand-in for Google Play services' API key (see README: stubs/): names an API that a
 * GoogleApiClient is built with, and the type of the options it takes.
 */
package com.google.android.gms.common.api;

public class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
