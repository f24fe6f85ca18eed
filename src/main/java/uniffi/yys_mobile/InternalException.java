/*
 * Checked exception for unexpected internal errors; its message must be non-null, checked just
 * after super stores it.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

/**
 * The exception that is thrown when there is an unexpected internal error
 */
public final class InternalException extends Exception {
    public InternalException(String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
