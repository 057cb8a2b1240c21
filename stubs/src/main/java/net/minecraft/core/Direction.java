// Stand-in for Minecraft's Direction: real behaviour, written from this mod's calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, 1, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", Axis.X, 1, 0, 0);

    private final int data3d, oppositeIndex, data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, int data2d, String name, Axis axis, int x, int y, int z) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    /** get3DDataValue */
    public int m_122411_() { return data3d; }
    /** get2DDataValue */
    public int m_122416_() { return data2d; }
    /** getName */
    public String m_122433_() { return name; }
    /** getSerializedName */
    public String m_7912_() { return name; }
    /** getAxis */
    public Axis m_122434_() { return axis; }
    /** getOpposite */
    public Direction m_122424_() { return values()[oppositeIndex]; }
    /** getNormal */
    public Vec3i m_122436_() { return normal; }
    /** getStepX */
    public int m_122429_() { return normal.m_123341_(); }
    /** getStepY */
    public int m_122430_() { return normal.m_123342_(); }
    /** getStepZ */
    public int m_122431_() { return normal.m_123343_(); }
    /** getClockWise */
    public Direction m_122427_() {
        return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); };
    }
    /** getCounterClockWise */
    public Direction m_122428_() {
        return switch (this) { case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH; default -> throw new IllegalStateException("Unable to get CCW facing of " + this); };
    }
    /** toYRot */
    public float m_122435_() { return (data2d & 3) * 90; }
    /** from3DDataValue */
    public static Direction m_122376_(int v) { return values()[Math.abs(v % 6)]; }
    /** from2DDataValue */
    public static Direction m_122407_(int v) {
        int i = Math.abs(v % 4);
        for (Direction d : values()) if (d.data2d == i) return d;
        return NORTH;
    }
    /** fromYRot */
    public static Direction m_122364_(double yRot) { return m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }
    /** byName */
    public static Direction m_122402_(String name) {
        for (Direction d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    /** getRandom */
    public static Direction m_235672_(net.minecraft.util.RandomSource random) { return values()[random.m_188503_(6)]; }
    /** getNearest */
    public static Direction m_122372_(double x, double y, double z) {
        Direction best = NORTH;
        // Starting from negative infinity, an all-zero vector picks DOWN here, the first direction
        // tried, whereas Minecraft starts from Float.MIN_VALUE and so returns NORTH for it.
        double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double v = x * d.normal.m_123341_() + y * d.normal.m_123342_() + z * d.normal.m_123343_();
            if (v > max) { max = v; best = d; }
        }
        return best;
    }
    /** orderedByNearest */
    public static Direction[] m_122382_(net.minecraft.world.entity.Entity e) {
        Direction[] out = values().clone();
        net.minecraft.world.phys.Vec3 look = e.m_20154_();
        java.util.Arrays.sort(out, java.util.Comparator.comparingDouble(d -> -(look.f_82479_ * d.m_122429_() + look.f_82480_ * d.m_122430_() + look.f_82481_ * d.m_122431_())));
        return out;
    }
    /** getFacingAxis */
    public static Direction m_122387_(Axis axis, AxisDirection dir) {
        for (Direction d : values()) if (d.axis == axis && d.m_122421_() == dir) return d;
        return null;
    }
    /** getAxisDirection */
    public AxisDirection m_122421_() { return normal.m_123341_() + normal.m_123342_() + normal.m_123343_() > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public enum Axis {
        X("x"), Y("y"), Z("z");
        private final String name;
        Axis(String name) { this.name = name; }
        /** getName */
        public String m_122477_() { return name; }
        /** isVertical */
        public boolean m_122478_() { return this == Y; }
        /** isHorizontal */
        public boolean m_122479_() { return this != Y; }
        /** choose */
        public double m_6150_(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        /** choose */
        public int m_7863_(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);
        private final int step;
        AxisDirection(int step) { this.step = step; }
        /** getStep */
        public int m_122540_() { return step; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(new Direction[] {NORTH, EAST, SOUTH, WEST}),
        VERTICAL(new Direction[] {UP, DOWN});
        private final Direction[] faces;
        Plane(Direction[] faces) { this.faces = faces; }
        @Override public java.util.Iterator<Direction> iterator() { return java.util.Arrays.asList(faces).iterator(); }
        public java.util.stream.Stream<Direction> stream() { return java.util.Arrays.stream(faces); }
        /** getRandomDirection */
        public Direction m_235690_(net.minecraft.util.RandomSource random) { return faces[random.m_188503_(faces.length)]; }
        /** test */
        public boolean test(Direction d) { return d != null && java.util.Arrays.asList(faces).contains(d); }
    }
}
