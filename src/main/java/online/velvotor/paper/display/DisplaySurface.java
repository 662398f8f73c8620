/*
 * Static helpers that place a display on one face of its block area. They pick which side faces a
 * player, check that a facing matches the geometry's plane, and give the coordinate of the face
 * where content is drawn.
 */
package online.velvotor.paper.display;

import online.velvotor.protocol.DisplayFacing;

public final class DisplaySurface {
    /**
     * Pushes the surface 0.01 blocks out from the block face so that it sits just in front of it.
     */
    private static final double SURFACE_OFFSET = 0.01D;

    private DisplaySurface() {
    }

    /**
     * Picks the side by comparing the player with the middle of the first block column: for plane
     * X with min x 10, a player at x 9.2 is below 10.5 and gets WEST.
     */
    public static DisplayFacing facingFor(DisplayGeometry geometry, double playerX, double playerZ) {
        if (geometry.plane() == DisplayGeometry.Plane.X) {
            double wallCenterX = geometry.min().x() + 0.5D;
            return playerX < wallCenterX ? DisplayFacing.WEST : DisplayFacing.EAST;
        }
        double wallCenterZ = geometry.min().z() + 0.5D;
        return playerZ < wallCenterZ ? DisplayFacing.NORTH : DisplayFacing.SOUTH;
    }

    public static boolean isValid(DisplayGeometry geometry, DisplayFacing facing) {
        return switch (geometry.plane()) {
            case X -> facing == DisplayFacing.WEST || facing == DisplayFacing.EAST;
            case Z -> facing == DisplayFacing.NORTH || facing == DisplayFacing.SOUTH;
        };
    }

    public static DisplayFacing defaultFacing(DisplayGeometry geometry) {
        return geometry.plane() == DisplayGeometry.Plane.X ? DisplayFacing.EAST : DisplayFacing.SOUTH;
    }

    public static double surfaceX(DisplayGeometry geometry, DisplayFacing facing) {
        return switch (facing) {
            case WEST -> geometry.min().x() - SURFACE_OFFSET;
            // Adds 1 because the far face of the max block lies one unit past its coordinate, so
            // max x 12 gives 13.01.
            case EAST -> geometry.max().x() + 1.0D + SURFACE_OFFSET;
            case NORTH, SOUTH -> geometry.centerX();
        };
    }

    public static double surfaceZ(DisplayGeometry geometry, DisplayFacing facing) {
        return switch (facing) {
            case WEST, EAST -> geometry.centerZ();
            case NORTH -> geometry.min().z() - SURFACE_OFFSET;
            case SOUTH -> geometry.max().z() + 1.0D + SURFACE_OFFSET;
        };
    }
}
