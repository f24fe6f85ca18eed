/*
 * Implements UniffiCleaner with one JDK Cleaner per instance, wrapping each registration in a
 * JavaLangRefCleanable.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.Cleaner;

/**
 * The `Cleaner` from `java.lang.ref` package.
 */
final class JavaLangRefCleaner implements UniffiCleaner {
    private final Cleaner cleaner = Cleaner.create();

    public JavaLangRefCleaner() {}

    @Override
    public Cleanable register(Object value, Runnable cleanUpTask) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(cleanUpTask, "cleanUpTask");
        // The task runs when value becomes phantom reachable or clean() is called; a task that
        // refers to value keeps it reachable, so it never runs on its own.
        Cleaner.Cleanable cleanable = cleaner.register(value, cleanUpTask);
        Intrinsics.checkNotNullExpressionValue(cleanable, "register(...)");
        return new JavaLangRefCleanable(cleanable);
    }

    public final Cleaner getCleaner() {
        return cleaner;
    }
}
