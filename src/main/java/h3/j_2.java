package h3;

public final class j_2 implements b3.b_2<e> {
    /**
     * Holder class: the single instance is created on the first a() call, and class initialization
     * ensures only one exists.
     */
    private static final class a_2 {
        private static final j_2 a = new j_2();
    }

    @Override
    public e get() {
        return c();
    }

    public static j_2 a() {
        return a_2.a;
    }

    /**
     * f.d must not yield null; the message passed along states that rule.
     */
    public static e c() {
        return b3.d_2.c(f.d(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
