/*
 * Lists map tile layouts, each paired with a string; fromString maps such a string back exactly
 * and throws IllegalArgumentException for any other value, null included.
 */
package com.zalrito.map.sources;

public enum MapTileType {
    DEFAULT("DEFAULT"),
    FA_8_10("FA_8_10"),
    FA_8_10_11("FA_8_10_11"),
    FA_11("FA_11"),
    MBTILES("MBTILES");

    private String string;

    MapTileType(String string) {
        this.string = string;
    }
    
    public static MapTileType fromString(String string) {
        for (MapTileType e : values()) {
            if (e.string.equals(string)) return e;
        }
        throw new IllegalArgumentException(string + " is not a valid TileSourceType (as string).");
    }
    
    public String asString() {
        return this.string;
    }

}
