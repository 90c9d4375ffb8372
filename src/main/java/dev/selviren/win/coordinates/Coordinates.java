/*
 * Mutable pair of x and y offsets that clickAt measures from a chosen element corner.
 */
package dev.selviren.win.coordinates;

public class Coordinates {

    public int dx, dy;

    public static Coordinates of(int dx, int dy) {
        return new Coordinates(dx, dy);
    }

    public Coordinates(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
