/*
 * Adapts a java.lang.ref Cleaner.Cleanable to the UniffiCleaner.Cleanable interface; clean()
 * forwards to it, and the JDK runs the registered action at most once, whether through clean() or
 * the cleaner thread.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.Cleaner;

/**
 * The `Cleanable` implementation using `Cleaner` from `java.lang.ref` package.
 */
final class JavaLangRefCleanable implements UniffiCleaner.Cleanable {
    private final Cleaner.Cleanable cleanable;

    public JavaLangRefCleanable(Cleaner.Cleanable cleanable) {
        Intrinsics.checkNotNullParameter(cleanable, "cleanable");
        this.cleanable = cleanable;
    }

    @Override
    public void clean() {
        cleanable.clean();
    }

    public final Cleaner.Cleanable getCleanable() {
        return cleanable;
    }
}
