package com.example.pregen.terrain;

/** Marks the current thread as running a fused terrain step until closed; nested steps keep the outer mark. */
public final class TerrainGenerationContext implements AutoCloseable {

    private static final ThreadLocal<TerrainGenerationContext> current = new ThreadLocal<>();

    /** Whether this context set the mark, so only it removes the mark. */
    private final boolean outermost;

    private TerrainGenerationContext(boolean outermost) {
        this.outermost = outermost;
    }

    public static TerrainGenerationContext enter() {
        TerrainGenerationContext context = new TerrainGenerationContext(current.get() == null);
        if (context.outermost) {
            current.set(context);
        }
        return context;
    }

    @Override
    public void close() {
        if (outermost) {
            current.remove();
        }
    }
}
