package online.velvotor.paper.display;

/**
 * A flat vertical wall of blocks between two corners, stored as its per-axis minimum and maximum.
 * Plane X means both corners share x and the wall runs along z; plane Z means it runs along x.
 */
public record DisplayGeometry(BlockPoint min, BlockPoint max, Plane plane) {
    public enum Plane {
        X,
        Z
    }

    /**
     * Corners that share both x and z (a single column) count as plane X.
     */
    public static DisplayGeometry between(BlockPoint a, BlockPoint b) throws DisplayValidationException {
        final Plane plane;
        if (a.x() == b.x()) {
            plane = Plane.X;
        } else if (a.z() == b.z()) {
            plane = Plane.Z;
        } else {
            throw new DisplayValidationException(
                    "Ein Display muss eine flache, senkrechte Wand sein: beide Ecken brauchen dieselbe X- oder Z-Koordinate.");
        }
        return new DisplayGeometry(
                new BlockPoint(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new BlockPoint(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())),
                plane);
    }

    /**
     * Blocks along the wall.
     */
    public int width() {
        return plane == Plane.X ? max.z() - min.z() + 1 : max.x() - min.x() + 1;
    }

    public int height() {
        return max.y() - min.y() + 1;
    }

    /**
     * Centre of the covered blocks: max is an inclusive block coordinate, so its far face is max + 1.
     */
    public double centerX() {
        return (min.x() + max.x() + 1) / 2.0;
    }

    public double centerZ() {
        return (min.z() + max.z() + 1) / 2.0;
    }

    public boolean contains(BlockPoint point) {
        return point.x() >= min.x() && point.x() <= max.x()
                && point.y() >= min.y() && point.y() <= max.y()
                && point.z() >= min.z() && point.z() <= max.z();
    }
}
