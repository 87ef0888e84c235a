package h3;

import android.content.Context;

/**
 * Each get() reads the Context from the provider and computes the String anew.
 */
public final class h_2 implements b3.b_2<String> {
    private final r8.a_2<Context> a;

    public h_2(r8.a_2<Context> contextProvider) {
        this.a = contextProvider;
    }

    @Override
    public String get() {
        return c(a.get());
    }

    public static h_2 a(
            r8.a_2<Context> contextProvider) {
        return new h_2(contextProvider);
    }

    /**
     * f.b must not yield null here; the message passed along states that rule.
     */
    public static String c(Context androidContext) {
        return b3.d_2.c(f.b(androidContext), "Cannot return null from a non-@Nullable @Provides method");
    }
}
