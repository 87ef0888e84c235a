/*
 * Supplies a String through a Dagger Factory: get takes a Context from the held provider and
 * passes it to c.
 */
package h3;

import android.content.Context;

public final class h_2 implements com.google.android.datatransport.runtime.dagger.internal.Factory<String> {
    private final javax.inject.Provider<Context> a;

    public h_2(javax.inject.Provider<Context> contextProvider) {
        this.a = contextProvider;
    }

    @Override
    public String get() {
        return c(a.get());
    }

    public static h_2 a(
            javax.inject.Provider<Context> contextProvider) {
        return new h_2(contextProvider);
    }

    public static String c(Context androidContext) {
        // Takes the package name from EventStoreModule_PackageNameFactory for this context.
        // checkNotNull throws with the given message when the result is null.
        return com.google.android.datatransport.runtime.dagger.internal.Preconditions.checkNotNull(com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory.packageName(androidContext), "Cannot return null from a non-@Nullable @Provides method");
    }
}
