/*
 * JNA structure for a byte slice handed to native code, laid out as len then data; ByValue passes
 * it by value.
 */
package uniffi.yys_mobile;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"len", "data"})
public class ForeignBytes extends Structure {
    public int len;
    public Pointer data;

    public static final class ByValue extends ForeignBytes implements Structure.ByValue {}
}
