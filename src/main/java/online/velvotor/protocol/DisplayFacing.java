package online.velvotor.protocol;

/**
 * The side of the wall a display faces; the names match BlockFace's horizontal faces.
 */
public enum DisplayFacing {
    NORTH,
    SOUTH,
    EAST,
    WEST
}
