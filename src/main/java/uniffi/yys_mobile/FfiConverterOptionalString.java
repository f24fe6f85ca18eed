/*
 * Encodes a nullable string as a one-byte flag, 0 for null and 1 for present, followed in the
 * present case by the length-prefixed UTF-8 form from FfiConverterString.
 */
package uniffi.yys_mobile;

import kotlin.ULong;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterOptionalString implements FfiConverterRustBuffer<String> {
    private FfiConverterOptionalString() {}

  @Override
    public long allocationSize_I7RO_PI(String v) {
            if (v == null) {
                return 1L;
            } else {
                long sizeForField1 = 1L;
                long sizeForField2 = FfiConverterString.INSTANCE.allocationSize_I7RO_PI(v);
                // For "ab" this is 1 + (4 + 2 × 3) = 11 bytes, an upper bound since the string
                // sizer assumes three bytes per char.
                return ULong.constructorImpl(sizeForField1 + sizeForField2);
            }
        
    }

@Override
    public String read(ByteBuffer buf) {
            Intrinsics.checkNotNullParameter(buf, "buf");
            // Any flag byte other than 0 is treated as present.
            if (buf.get() == (byte)0) {
                return null;
            }
            return FfiConverterString.INSTANCE.read(buf);
            }

                @Override
    public void write(String v, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                if (v == null) {
                        buf.put((byte)0);
                } else {
                    buf.put((byte)1);
                    FfiConverterString.INSTANCE.write(v, buf);
                }
            }
        
    public static final FfiConverterOptionalString INSTANCE = new FfiConverterOptionalString();
}
