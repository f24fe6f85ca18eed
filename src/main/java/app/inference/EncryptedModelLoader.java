/*
 * Loads model bytes from app assets, preferring an AES-GCM encrypted copy. loadEncryptedAsset
 * opens the path with .enc appended and decrypts it; it reads the plain asset only if that file is
 * missing. decrypt checks a 4-byte header, takes a 12-byte IV, and decrypts the rest with a key
 * that buildKey rebuilds from hex parts on each call.
 */
package app.inference;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedModelLoader {
    public static final EncryptedModelLoader INSTANCE = new EncryptedModelLoader();

    // AES key as hex, split into parts
    public static final List<String> keyParts = Arrays.asList("<KEY_HEX_PART_1>", "<KEY_HEX_PART_2>",
            "<KEY_HEX_PART_3>", "<KEY_HEX_PART_4>", "<KEY_HEX_PART_5>");

    public final byte[] loadEncryptedAsset(Context context, String assetPath)
            throws IOException, GeneralSecurityException {
        try {
            byte[] encrypted;
            try (InputStream input = context.getAssets().open(assetPath + ".enc")) {
                encrypted = kotlin.io.ByteStreamsKt.readBytes(input);
            }
            // Decryption failures propagate as GeneralSecurityException and do not trigger the
            // plain fallback, which only catches a missing encrypted file.
            return decrypt(encrypted);
        } catch (FileNotFoundException e) {
            // fall back to the unencrypted asset
            try (InputStream input = context.getAssets().open(assetPath)) {
                return kotlin.io.ByteStreamsKt.readBytes(input);
            }
        }
    }

    public final byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // header magic "YYS1"
        if (data.length <= 16 || data[0] != 89 || data[1] != 89 || data[2] != 83 || data[3] != 49) {
            throw new GeneralSecurityException("Invalid encrypted model header");
        }

        // Layout: bytes 0-3 magic, bytes 4-15 the 12-byte IV, then ciphertext with the 128-bit tag
        // at its end. A 100-byte file gives 84 bytes to decrypt and 68 bytes of plaintext.
        byte[] iv = Arrays.copyOfRange(data, 4, 16);
        byte[] cipherWithTag =
                Arrays.copyOfRange(data, 16, data.length);

        Cipher cipher =
                Cipher.getInstance("AES/GCM/NoPadding");

        cipher.init(
                Cipher.DECRYPT_MODE,
                new SecretKeySpec(buildKey(), "AES"),
                new GCMParameterSpec(128, iv)
        );

        // doFinal verifies the tag and throws AEADBadTagException, a GeneralSecurityException,
        // when the data and key do not match.
        return cipher.doFinal(cipherWithTag);
    }

    public final byte[] buildKey() {
        String hex = String.join("", keyParts);
        // Every two hex characters become one byte; for example "0aff" gives {0x0a, (byte)0xff},
        // and the second is -1. AES init rejects keys that are not 16, 24 or 32 bytes, and a
        // non-hex pair throws NumberFormatException.
        byte[] output = new byte[hex.length() / 2];

        for (int i = 0; i < output.length; i++) {
            String value = hex.substring(i * 2, i * 2 + 2);

            output[i] = (byte) Integer.parseInt(value, 16);
        }

        return output;
    }
}
