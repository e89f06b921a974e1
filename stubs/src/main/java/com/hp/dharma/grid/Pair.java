// Stand-in for the grid library's pair of two values.
package com.hp.dharma.grid;

public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public B getSecond() {
        return second;
    }
}
