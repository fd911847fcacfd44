package app.norberio;

/* Attribute resource ids used for styled attribute lookups */
public final class NorbeRio {
    /**
     * Ids stay in ascending order; each position is the index of its looked-up value.
     */
    public static final int[] coordinatorLayoutIds = new int[]{
        2130968990,
        2130969185
    };

    public static final int[] coordinatorLayoutLayoutIds = new int[]{
        16842931,
        2130968995,
        2130968996,
        2130968997,
        2130969041,
        2130969050,
        2130969051
    };
}
