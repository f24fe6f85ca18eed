/*
 * Passes LiveSession objects across the native boundary as native pointers: lift wraps a Pointer
 * in a new LiveSession, lower takes the pointer from uniffiClonePointer, and read and write store
 * that pointer as an 8-byte long in a ByteBuffer.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public final class FfiConverterTypeLiveSession implements FfiConverter<LiveSession, Pointer> {
    private FfiConverterTypeLiveSession() {}

  @Override
    public long allocationSize_I7RO_PI(LiveSession value) {
                Intrinsics.checkNotNullParameter(value, "value");
                // Always 8 bytes, the size of the long that write emits, whatever the session
                // holds.
                return 8L;
            }

@Override
    public LiveSession lift(Pointer value) {
                Intrinsics.checkNotNullParameter(value, "value");
                // Each call builds a new LiveSession around the pointer, so lifting the same
                // address twice yields two distinct Java objects.
                return new LiveSession(value);
            }

            @Override
    public LiveSession read(ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                // 通过 JNA API 将字节缓冲区读取为长整型
                // 并将 long 转换为 Pointer
                return lift(new Pointer(buf.getLong()));
            }

@Override
    public Pointer lower(LiveSession value) {
                Intrinsics.checkNotNullParameter(value, "value");
                return value.uniffiClonePointer();
            }

            @Override
    public void write(LiveSession value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(value, "value");
                Intrinsics.checkNotNullParameter(buf, "buf");
                // 通过 JNA API 从指针获取 long 并添加到字节缓冲区
                buf.putLong(Pointer.nativeValue(lower(value)));
            }
        
    public static final FfiConverterTypeLiveSession INSTANCE = new FfiConverterTypeLiveSession();
}
