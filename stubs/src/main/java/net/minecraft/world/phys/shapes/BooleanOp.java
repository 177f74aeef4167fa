/* Stand-in of the game's BooleanOp: how two shapes combine, 64 voxels at a time. */
package net.minecraft.world.phys.shapes;

import java.util.function.LongBinaryOperator;

public enum BooleanOp {
    NOT_SAME((a, b) -> a ^ b);

    private final LongBinaryOperator op;

    BooleanOp(LongBinaryOperator op) { this.op = op; }

    public long apply(long first, long second) { return op.applyAsLong(first, second); }
}
