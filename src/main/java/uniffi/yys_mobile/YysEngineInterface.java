/*
 * Declares the engine operations YysEngine implements: JPEG detection, starting a live session and
 * a text description.
 */
package uniffi.yys_mobile;

public interface YysEngineInterface {
   int detPredictJpeg_OGnWXxg(byte[] jpeg);

   LiveSession startSession(double threshold, String eventsJsonl);

   String describe();

   /**
    * Companion has no members and is a single instance created once in a static initializer.
    */
   YysEngineInterface.Companion Companion = YysEngineInterface.Companion.$$INSTANCE;

   public static final class Companion {
      static final YysEngineInterface.Companion $$INSTANCE;

      static {
         YysEngineInterface.Companion instance = new YysEngineInterface.Companion();
         $$INSTANCE = instance;
      }

      private Companion() {
      }
   }
}
