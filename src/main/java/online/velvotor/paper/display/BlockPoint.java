/*
 * Immutable integer block coordinate, used as the corners of display geometry.
 */
package online.velvotor.paper.display;

public record BlockPoint(int x, int y, int z) {}
