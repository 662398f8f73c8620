/*
 * Two corner points chosen in one world, where a null corner is unset and isComplete needs both.
 * Setting a corner keeps the other corner only when the world name matches; otherwise the other
 * corner is dropped.
 */
package online.velvotor.paper.selection;

import online.velvotor.paper.display.BlockPoint;

public record Selection(String worldName, BlockPoint first,
    BlockPoint second) {

    public boolean isComplete() {
        return first != null && second != null;
    }

    public Selection withFirst(String world, BlockPoint point) {
        return world.equals(worldName)
            ? new Selection(world, point, second)
            : new Selection(world, point, null);
    }

    public Selection withSecond(String world, BlockPoint point) {
        return world.equals(worldName)
            ? new Selection(world, first, point)
            : new Selection(world, null, point);
    }
}
