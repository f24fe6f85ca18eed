/*
 * Top-level helpers for the native binding: loading the library by component name, picking a
 * cleaner, checking call status after FFI calls, and verifying that the loaded library matches the
 * expected contract version and function checksums. An outbound call creates a
 * UniffiRustCallStatus, passes it to native code and then calls uniffiCheckCallStatus, which
 * returns on success and throws otherwise. Callbacks run the other way through
 * uniffiTraitInterfaceCall and its error variant, which record failures in the status instead of
 * throwing.
 */
package uniffi.yys_mobile;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import com.sun.jna.Library;
import com.sun.jna.Native;

import kotlin.Unit;

public final class Yys_mobileKt {
   /**
    * These codes match the isSuccess, isError and isPanic checks on UniffiRustCallStatus.
    */
   public static final byte UNIFFI_CALL_SUCCESS = 0;
   public static final byte UNIFFI_CALL_ERROR = 1;
   public static final byte UNIFFI_CALL_UNEXPECTED_ERROR = 2;

   private static final <Lib extends Library> Lib loadIndirect(String componentName) {
      String findLibraryName = Yys_mobileKt.findLibraryName(componentName);
      // Loads the native library through JNA under the name chosen by findLibraryName.
      Library library = Native.load(findLibraryName, Library.class);
      return (Lib)library;
   }

   public static final void initEngineFileLogging(String path, int tempfileSuffix) {
      UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
      UniffiRustCallStatus status = new UniffiRustCallStatus();
      // Passes the path and the integer suffix to the native logging setup. Any non-success status
      // is thrown as an InternalException.
      UniffiLib.Companion.getINSTANCE$app_release().uniffi_yys_mobile_fn_func_init_engine_file_logging(FfiConverterString.INSTANCE.lower(path), FfiConverterInt.INSTANCE.lower(tempfileSuffix), status);
      Unit unit = Unit.INSTANCE;
      uniffiCheckCallStatus(handler, status);
   }

   // Prefers java.lang.ref.Cleaner when the runtime has it, otherwise falls back to the JNA cleaner.
   static final UniffiCleaner create(UniffiCleaner.Companion cleaner) {
      try {
         // Probing by name avoids a hard link to Cleaner on runtimes that lack it.
         Class.forName("java.lang.ref.Cleaner");
      } catch (ClassNotFoundException e) {
         return new UniffiJnaCleaner();
      }

      return new JavaLangRefCleaner();
   }

   static final synchronized String findLibraryName(String componentName) {
      // For component name X, the system property uniffi.component.X.libraryOverride, when set,
      // replaces the default library name yys_mobile.
      String override = System.getProperty("uniffi.component." + componentName + ".libraryOverride");
      return override != null ? override : "yys_mobile";
   }

   public static final void uniffiEnsureInitialized() {
      UniffiLib.Companion.getINSTANCE$app_release();
   }

   /**
    * Runs block with the resource, then destroys it whether block returned or threw. Exceptions
    * from destroy are swallowed, so they never replace the block's result or exception.
    */
   public static final <T extends Disposable, R> R use(T disposable, Function1 block) {
      try {
         return (R)block.invoke(disposable);
      } finally {
         if (disposable != null) {
            try {
               disposable.destroy();
            } catch (Throwable e) {
               // Failures while destroying are ignored.
            }
         }
      }
   }

   /**
    * For native functions with no declared error: the block receives the fresh status, and its
    * result is returned only after the status check passes.
    */
   private static final <U> U uniffiRustCall(Function1 block) {
      UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
      UniffiRustCallStatus status = new UniffiRustCallStatus();
      Object result = block.invoke(status);
      uniffiCheckCallStatus(handler, status);
      return (U)result;
   }

   /**
    * Same as uniffiRustCall, but declared errors are lifted by the given handler.
    */
   private static final <U, E extends Exception> U uniffiRustCallWithError(UniffiRustCallStatusErrorHandler<E> errorHandler, Function1 block) {
      UniffiRustCallStatus status = new UniffiRustCallStatus();
      Object result = block.invoke(status);
      uniffiCheckCallStatus(errorHandler, status);
      return (U)result;
   }

   static final void uniffiCheckContractApiVersion(IntegrityCheckingUniffiLib lib) {
      // A library reporting any contract version other than the one fixed here is rejected.
      if (29 != lib.ffi_yys_mobile_uniffi_contract_version()) {
         throw new RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project");
      }
   }

   static final void uniffiCheckApiChecksums(IntegrityCheckingUniffiLib lib) {
      // Each native checksum must equal the value fixed in this code. The first mismatch throws,
      // so a library built from a different interface definition is rejected.
      if (lib.uniffi_yys_mobile_checksum_func_init_engine_file_logging() != 12240) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_method_livesession_process_frame_jpeg() != 32390) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_method_livesession_stop() != -15474) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_method_yysengine_describe() != -797) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_method_yysengine_det_predict_jpeg() != -7339) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_method_yysengine_start_session() != 19188) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      } else if (lib.uniffi_yys_mobile_checksum_constructor_yysengine_new() != -23522) {
         throw new RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project");
      }
   }

   static final <E extends Exception> void uniffiCheckCallStatus(UniffiRustCallStatusErrorHandler<E> errorHandler, UniffiRustCallStatus status) {
      try {
         // Code 0 returns, 1 throws the handler's lifted exception, 2 throws InternalException
         // carrying the panic text, and any other code throws with that code in the message.
         if (status.isSuccess()) {
            return;
         } else if (status.isError()) {
            throw errorHandler.lift(status.error_buf);
         } else if (status.isPanic()) {
            // An empty buffer carries no message, so the fixed text "Rust panic" is used instead
            // of lifting.
            if (status.error_buf.len > 0L) {
               throw new InternalException(FfiConverterString.INSTANCE.lift(status.error_buf));
            } else {
               throw new InternalException("Rust panic");
            }
         } else {
            throw new InternalException("Unknown rust call status: " + status.code);
         }
      } catch (Throwable thrown) {
         // Every path above throws. Catching Throwable and rethrowing through sneakyThrow passes
         // checked exceptions from the handler on unchanged, without wrapping.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs a callback on behalf of native code and hands its result to writeReturn. An Exception is
    * recorded as code 2 with its text in error_buf instead of crossing the FFI boundary, while
    * other Throwables are not caught.
    */
   public static final <T> void uniffiTraitInterfaceCall(UniffiRustCallStatus callStatus, Function0 makeCall, Function1 writeReturn) {
      try {
         Object result = makeCall.invoke();
         writeReturn.invoke(result);
      } catch (Exception e) {
         callStatus.code = 2;
         callStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
      }

   }

   public static final <T, E extends Throwable> void uniffiTraitInterfaceCallWithError(UniffiRustCallStatus callStatus, Function0 makeCall, Function1 writeReturn, Function1 lowerError, Class<E> errorClass) {
      try {
         Object result = makeCall.invoke();
         writeReturn.invoke(result);
      } catch (Exception e) {
         // Only the declared error type goes to lowerError, with code 1. Any other Exception is
         // recorded as code 2 with its text, as uniffiTraitInterfaceCall does.
         if (errorClass.isInstance(e)) {
            callStatus.code = 1;
            callStatus.error_buf = (RustBuffer.ByValue)lowerError.invoke(e);
         } else {
            callStatus.code = 2;
            callStatus.error_buf = FfiConverterString.INSTANCE.lower(e.toString());
         }
      }

   }

   // Rethrows checked exceptions from the bindings without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Casting to the inferred type variable lets callers avoid a throws clause. The
      // RuntimeException return type lets them write throw sneakyThrow(...) so the compiler sees
      // that the path ends.
      throw (T)thrown;
   }
}
