/*
 * Error handler for native calls that declare no error type: it frees the error buffer unread and
 * returns an InternalException in its place.
 */
package uniffi.yys_mobile;

public final class UniffiNullRustCallStatusErrorHandler implements UniffiRustCallStatusErrorHandler<InternalException> {
   public static final UniffiNullRustCallStatusErrorHandler INSTANCE = new UniffiNullRustCallStatusErrorHandler();

   private UniffiNullRustCallStatusErrorHandler() {
   }

   @Override
   public InternalException lift(RustBuffer.ByValue error_buf) {
      // The buffer is freed here because its contents are never read.
      RustBuffer.Companion.free$app_release(error_buf);
      return new InternalException("Unexpected CALL_ERROR");
   }
}
