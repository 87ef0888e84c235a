/*
 * Shares one instance through the nested holder class, created when a() first touches it. get and
 * c return the checked non-null result of f.d().
 */
package h3;

public final class j_2 implements com.google.android.datatransport.runtime.dagger.internal.Factory<e> {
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

    public static e c() {
        return com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(f.d(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
