/*
 * JNA callback that native code invokes with a future handle and a poll result.
 */
package uniffi.yys_mobile;

import com.sun.jna.Callback;

public interface UniffiRustFutureContinuationCallback extends Callback {
   void callback(long handle, byte pollResult);
}
