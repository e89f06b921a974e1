// Stand-in for the grid library's utilities: no grid runs here.
package com.hp.dharma.grid;

public class Utils {

    public static boolean isGridEnabled() {
        return false;
    }
}
