/*
 * Java handle to a native engine object reached through JNA. The constructor asks the native
 * library for a pointer. Each method then takes a call slot, clones the pointer, makes one FFI
 * call with a fresh call status, checks that status and lifts the result. The shared callCounter
 * starts at 1 for the handle's own reference, rises by one for each in-flight call and falls
 * afterwards, and destroy drops the initial reference. Whichever decrement reaches zero runs the
 * cleanable that frees the native object, so a call already in progress keeps the object alive
 * even if destroy runs at the same time.
 */
package uniffi.yys_mobile;

import kotlin.jvm.functions.Function1;

import com.sun.jna.Pointer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

public class YysEngine implements Disposable, AutoCloseable, YysEngineInterface {
   private final Pointer pointer;
   /**
    * Ensures that only the first destroy or close releases the handle's own reference.
    */
   private final AtomicBoolean wasDestroyed;
   /**
    * Counts live references: 1 for the handle plus one per in-flight call. A value of 0 means the
    * cleanable has run and no further call may start.
    */
   private final AtomicLong callCounter;
   private final UniffiCleaner.Cleanable cleanable;
   public static final YysEngine.Companion Companion = new YysEngine.Companion();

   public final Pointer getPointer() {
      return this.pointer;
   }

   public final UniffiCleaner.Cleanable getCleanable() {
      return this.cleanable;
   }

   /**
    * Builds a handle with no native pointer. Its clean action does nothing, and uniffiClonePointer
    * throws NullPointerException on it.
    */
   public YysEngine(NoPointer noPointer) {
      this.wasDestroyed = new AtomicBoolean(false);
      this.callCounter = new AtomicLong(1L);
      this.pointer = null;
      this.cleanable = UniffiLib.Companion.getCLEANER$app_release().register(this, new YysEngine.UniffiCleanAction((Pointer)null));
   }

   public YysEngine(Pointer pointer) {
      this.wasDestroyed = new AtomicBoolean(false);
      this.callCounter = new AtomicLong(1L);
      this.pointer = pointer;
      // The clean action holds only the pointer and no reference to this object, so registering it
      // does not keep the handle reachable.
      this.cleanable = UniffiLib.Companion.getCLEANER$app_release().register(this, new YysEngine.UniffiCleanAction(pointer));
   }

   public YysEngine(String modelsDir, String extraModelPath, String shishenJson, String extraConfig) {
      // The native engine is created before this() runs, so if creation throws, no handle exists
      // and nothing is registered with the cleaner.
      this(newEnginePointer(modelsDir, extraModelPath, shishenJson, extraConfig));
   }

   // Creates the native engine object; failures are raised through EngineException.
   private static Pointer newEnginePointer(String modelsDir, String extraModelPath, String shishenJson, String extraConfig) {
      EngineException.ErrorHandler handler = EngineException.ErrorHandler;
      UniffiRustCallStatus status = new UniffiRustCallStatus();
      UniffiLib lib = UniffiLib.Companion.getINSTANCE$app_release();
      FfiConverterString stringConverter = FfiConverterString.INSTANCE;
      RustBuffer.ByValue loweredModelsDir = stringConverter.lower(modelsDir);
      FfiConverterOptionalString optionalStringConverter = FfiConverterOptionalString.INSTANCE;
      Pointer pointer = lib.uniffi_yys_mobile_fn_constructor_yysengine_new(loweredModelsDir,
            ((FfiConverterRustBuffer)optionalStringConverter).lower(extraModelPath), stringConverter.lower(shishenJson),
            ((FfiConverterRustBuffer)optionalStringConverter).lower(extraConfig), status);
      // A non-success status throws here, so a pointer from a failed call is never returned.
      Yys_mobileKt.uniffiCheckCallStatus(handler, status);
      return pointer;
   }

   // Holds a call slot on the counter so the native object is not freed while the block runs.
   public final <R> R callWithPointer$app_release(Function1 block) {
      long counter = 0L;

      while(true) {
         // If another thread changes the counter between this read and the compareAndSet, the loop
         // retries. For example, two callers both read 1: one moves it to 2, and the other
         // re-reads 2 and moves it to 3.
         counter = this.callCounter.get();
         if (counter != 0L) {
            // Long.MAX_VALUE is refused because adding one would wrap the counter to a negative
            // value.
            if (counter == Long.MAX_VALUE) {
               throw new IllegalStateException(this.getClass().getSimpleName() + " call counter would overflow");
            }

            if (!this.callCounter.compareAndSet(counter, counter + 1L)) {
               continue;
            }
         } else {
            // A counter of 0 means destroy has run and every call has finished, so the native
            // object has already been cleaned.
            throw new IllegalStateException(this.getClass().getSimpleName() + " object has already been destroyed");
         }

         try {
            return (R)block.invoke(this.uniffiClonePointer());
         } finally {
            // If destroy ran while the block was executing, this decrement is the one that reaches
            // zero, so the native object is freed only after the block returns.
            if (this.callCounter.decrementAndGet() == 0L) {
               this.cleanable.clean();
            }
         }
      }
   }

   @Override
   public String describe() {
      FfiConverterString converter = FfiConverterString.INSTANCE;
      long counter = 0L;

      while(true) {
         counter = this.callCounter.get();
         if (counter != 0L) {
            if (counter == Long.MAX_VALUE) {
               throw new IllegalStateException(this.getClass().getSimpleName() + " call counter would overflow");
            }

            if (!this.callCounter.compareAndSet(counter, counter + 1L)) {
               continue;
            }
         } else {
            throw new IllegalStateException(this.getClass().getSimpleName() + " object has already been destroyed");
         }

         RustBuffer.ByValue value;
         try {
            Pointer clonedPointer = this.uniffiClonePointer();
            // describe declares no error type, so a CALL_ERROR status becomes an InternalException
            // through the null handler.
            UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            value = UniffiLib.Companion.getINSTANCE$app_release().uniffi_yys_mobile_fn_method_yysengine_describe(clonedPointer, status);
            Yys_mobileKt.uniffiCheckCallStatus(handler, status);
         } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
               this.cleanable.clean();
            }
         }

         // The returned buffer is lifted into a String only after the call slot has been released
         // in the finally block.
         return converter.lift(value);
      }
   }

   @Override
   public int detPredictJpeg_OGnWXxg(byte[] jpeg) {
      FfiConverterUInt converter = FfiConverterUInt.INSTANCE;
      long counter = 0L;

      while(true) {
         counter = this.callCounter.get();
         if (counter != 0L) {
            if (counter == Long.MAX_VALUE) {
               throw new IllegalStateException(this.getClass().getSimpleName() + " call counter would overflow");
            }

            if (!this.callCounter.compareAndSet(counter, counter + 1L)) {
               continue;
            }
         } else {
            throw new IllegalStateException(this.getClass().getSimpleName() + " object has already been destroyed");
         }

         int result;
         try {
            Pointer clonedPointer = this.uniffiClonePointer();
            EngineException.ErrorHandler handler = EngineException.ErrorHandler;
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            // The JPEG bytes are lowered into a buffer for the native call. A declared failure is
            // lifted through EngineException's handler.
            result = UniffiLib.Companion.getINSTANCE$app_release().uniffi_yys_mobile_fn_method_yysengine_det_predict_jpeg(clonedPointer, ((FfiConverterRustBuffer)FfiConverterByteArray.INSTANCE).lower((Object)jpeg), status);
            Yys_mobileKt.uniffiCheckCallStatus(handler, status);
         } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
               this.cleanable.clean();
            }
         }

         return converter.lift_OGnWXxg(result);
      }
   }

   @Override
   public LiveSession startSession(double threshold, String eventsJsonl) {
      FfiConverterTypeLiveSession converter = FfiConverterTypeLiveSession.INSTANCE;
      long counter = 0L;

      while(true) {
         counter = this.callCounter.get();
         if (counter != 0L) {
            if (counter == Long.MAX_VALUE) {
               throw new IllegalStateException(this.getClass().getSimpleName() + " call counter would overflow");
            }

            if (!this.callCounter.compareAndSet(counter, counter + 1L)) {
               continue;
            }
         } else {
            throw new IllegalStateException(this.getClass().getSimpleName() + " object has already been destroyed");
         }

         Pointer sessionPointer;
         try {
            Pointer clonedPointer = this.uniffiClonePointer();
            UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            // threshold goes across as a double and eventsJsonl through the optional-string
            // converter. The returned session pointer is wrapped by the LiveSession converter
            // after the engine's call slot is released.
            sessionPointer = UniffiLib.Companion.getINSTANCE$app_release().uniffi_yys_mobile_fn_method_yysengine_start_session(clonedPointer, FfiConverterDouble.INSTANCE.lower(threshold), ((FfiConverterRustBuffer)FfiConverterOptionalString.INSTANCE).lower((Object)eventsJsonl), status);
            Yys_mobileKt.uniffiCheckCallStatus(handler, status);
         } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
               this.cleanable.clean();
            }
         }

         return converter.lift(sessionPointer);
      }
   }

   /**
    * Asks the native side for a new reference to the same engine, which each method passes into
    * its FFI call. requireNonNull throws before any native call for a handle built without a
    * pointer.
    */
   public final Pointer uniffiClonePointer() {
      UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
      UniffiRustCallStatus status = new UniffiRustCallStatus();
      UniffiLib lib = UniffiLib.Companion.getINSTANCE$app_release();
      Pointer pointer = Objects.requireNonNull(this.pointer);
      Pointer clonedPointer = lib.uniffi_yys_mobile_fn_clone_yysengine(pointer, status);
      Yys_mobileKt.uniffiCheckCallStatus(handler, status);
      return clonedPointer;
   }

   @Override
   public void destroy() {
      // Only the first destroy releases the handle's own reference. For example, with one call in
      // flight the counter goes from 2 to 1 here, and that call's finally block later takes it to
      // 0 and cleans.
      if (this.wasDestroyed.compareAndSet(false, true) && this.callCounter.decrementAndGet() == 0L) {
         this.cleanable.clean();
      }

   }

   @Override
   public synchronized void close() {
      this.destroy();
   }

   public static final class Companion {
      private Companion() {
      }
   }

   public static final class UniffiCleanAction implements Runnable {
      private final Pointer pointer;

      public UniffiCleanAction(Pointer pointer) {
         this.pointer = pointer;
      }

      @Override
      public void run() {
         // A null pointer, which comes from the NoPointer constructor, leaves nothing to free, so
         // the native free call is skipped.
         Pointer pointer = this.pointer;
         if (pointer != null) {
            UniffiNullRustCallStatusErrorHandler handler = UniffiNullRustCallStatusErrorHandler.INSTANCE;
            UniffiRustCallStatus status = new UniffiRustCallStatus();
            UniffiLib.Companion.getINSTANCE$app_release().uniffi_yys_mobile_fn_free_yysengine(pointer, status);
            Unit unit = Unit.INSTANCE;
            Yys_mobileKt.uniffiCheckCallStatus(handler, status);
         }

      }
   }
}
