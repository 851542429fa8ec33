/*
 * Stand-in for the AWS SDK's region names (see README: stubs/).
 */
package com.amazonaws.regions;

public enum Regions {

    /**
     * Regions has only this one value in this stub, while the SDK's enum lists every region.
     */
    EU_WEST_1("eu-west-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
