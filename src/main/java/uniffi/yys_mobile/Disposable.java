/*
 * Lets callers release native-backed objects in one call: Disposable marks anything with a
 * destroy() method, and the companion's destroy(Object...) goes through its arguments, destroying
 * each Disposable directly and each Disposable element found one level inside a list, a map's
 * values or any other Iterable.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Map;

/**
 * Disposable trait for uniffi objects
 */
public interface Disposable {

    Companion COMPANION = Companion.INSTANCE;

    /**
     * Destroy the resource
     */
    void destroy();

    /**
     * Companion object for Disposable operations
     */
    final class Companion {
        static final Companion INSTANCE = new Companion();
        
        private Companion() {}
        
        /**
         * Safely destroy objects that implement Disposable
         */
        public final void destroy(Object... args) {
            // A null argument array is rejected here, while null elements inside it fail every
            // instanceof test and are skipped.
            Intrinsics.checkNotNullParameter(args, "args");
            for (Object arg : args) {
                if (arg instanceof Disposable) {
                    ((Disposable) arg).destroy();
                } else if (arg instanceof java.util.ArrayList) {
                    ArrayList<?> list = (ArrayList<?>) arg;
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        Object item = list.get(i);
                        if (item instanceof Disposable) {
                            ((Disposable) item).destroy();
                        }
                    }
                } else if (arg instanceof java.util.Map) {
                    Map<?, ?> map = (Map<?, ?>) arg;
                    for (Object value : map.values()) {
                        if (value instanceof Disposable) {
                            ((Disposable) value).destroy();
                        }
                    }
                } else if (arg instanceof Iterable<?>) {
                    Iterable<?> iterable = (Iterable<?>) arg;
                    for (Object item : iterable) {
                        if (item instanceof Disposable) {
                            ((Disposable) item).destroy();
                        }
                    }
                }
            }
        }
    }
}
