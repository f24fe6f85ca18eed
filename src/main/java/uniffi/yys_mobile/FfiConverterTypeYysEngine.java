/*
 * Passes YysEngine objects across the native boundary as native pointers: lift wraps a Pointer in
 * a new YysEngine, lower returns value.uniffiClonePointer(), and read and write move that pointer
 * as an 8-byte long through a ByteBuffer.
 */
package uniffi.yys_mobile;

import kotlin.jvm.internal.Intrinsics;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;

public final class FfiConverterTypeYysEngine implements FfiConverter<YysEngine, Pointer> {
    private FfiConverterTypeYysEngine() {}

  @Override
    public long allocationSize_I7RO_PI(YysEngine value) {
                Intrinsics.checkNotNullParameter(value, "value");
                // The size is fixed at 8 bytes to match the single long that write puts into the
                // buffer.
                return 8L;
            }

@Override
    public YysEngine lift(Pointer value) {
                Intrinsics.checkNotNullParameter(value, "value");
                // A new wrapper is made on every lift, so two lifts of one address give two
                // separate YysEngine objects.
                return new YysEngine(value);
            }

            @Override
    public YysEngine read(ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(buf, "buf");
                // 通过 JNA API 将字节缓冲区读取为长整型
                // 并将 long 转换为 Pointer
                return lift(new Pointer(buf.getLong()));
            }

@Override
    public Pointer lower(YysEngine value) {
                Intrinsics.checkNotNullParameter(value, "value");
                return value.uniffiClonePointer();
            }

            @Override
    public void write(YysEngine value, ByteBuffer buf) {
                Intrinsics.checkNotNullParameter(value, "value");
                Intrinsics.checkNotNullParameter(buf, "buf");
                // 通过 JNA API 从指针获取 long 并添加到字节缓冲区
                buf.putLong(Pointer.nativeValue(lower(value)));
            }
        
    public static final FfiConverterTypeYysEngine INSTANCE = new FfiConverterTypeYysEngine();
}
