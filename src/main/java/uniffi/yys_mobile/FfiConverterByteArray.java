/*
 * Serialises byte arrays for the native boundary as a 4-byte int length followed by the raw bytes;
 * allocationSize, write and read all share this layout.
 */
package uniffi.yys_mobile;

import kotlin.ULong;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FfiConverterByteArray implements FfiConverterRustBuffer<byte[]> {
    private FfiConverterByteArray() {}

  @Override
    public long allocationSize_I7RO_PI(byte[] v) {
            Intrinsics.checkNotNullParameter(v, "value");
            {
                long sizeForLen = 4L;
                long sizeForData = ULong.constructorImpl(v.length);
                // For a 10-byte array this gives 4 + 10 = 14 bytes.
                return ULong.constructorImpl(sizeForLen + sizeForData);
            }
        }
    

@Override
    public byte[] read(ByteBuffer buf) {
            Intrinsics.checkNotNullParameter(buf, "buf");
            int len = buf.getInt();
            byte[] byteArr = new byte[len];
            // Reads exactly len bytes; if fewer remain, ByteBuffer.get throws
            // BufferUnderflowException.
            buf.get(byteArr);
            return byteArr;
        }
    

            @Override
    public void write(byte[] v, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(v, "value");
                Intrinsics.checkNotNullParameter(buf, "buf");
                buf.putInt(v.length);
                buf.put(v);
            }
        
    public static final FfiConverterByteArray INSTANCE = new FfiConverterByteArray();
}
