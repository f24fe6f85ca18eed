/*
 * JNA mirror of the native call-status struct that is handed to FFI calls. Code 0 means success, 1
 * means a declared error whose details sit in error_buf, and 2 means a panic.
 */
package uniffi.yys_mobile;

import com.sun.jna.Structure;

/**
 * The field order must match the native struct layout: code first, then error_buf.
 */
@Structure.FieldOrder({"code", "error_buf"})
public class UniffiRustCallStatus extends Structure {
   public byte code;
   public RustBuffer.ByValue error_buf = new RustBuffer.ByValue();
   public static final UniffiRustCallStatus.Companion Companion = new UniffiRustCallStatus.Companion();

   public final boolean isSuccess() {
      return this.code == 0;
   }

   public final boolean isError() {
      return this.code == 1;
   }

   public final boolean isPanic() {
      return this.code == 2;
   }

   public static final class Companion {
      private Companion() {
      }

      public final UniffiRustCallStatus.ByValue create(byte code, RustBuffer.ByValue errorBuf) {
         UniffiRustCallStatus.ByValue value = new UniffiRustCallStatus.ByValue();
         value.code = code;
         value.error_buf = errorBuf;
         return value;
      }
   }

   // The ByValue variant lets the struct be passed or returned by value instead of through a
   // pointer.
   public static final class ByValue extends UniffiRustCallStatus implements Structure.ByValue {
   }
}
