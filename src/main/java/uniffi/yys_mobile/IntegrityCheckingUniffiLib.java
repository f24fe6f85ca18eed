/*
 * JNA library binding to native symbols of the same names: each short method returns the checksum
 * the native library reports for one exported constructor, function or method, and the int method
 * returns its contract version.
 */
package uniffi.yys_mobile;

import com.sun.jna.Library;

public interface IntegrityCheckingUniffiLib extends Library {
    short uniffi_yys_mobile_checksum_constructor_yysengine_new();

    short uniffi_yys_mobile_checksum_func_init_engine_file_logging();

    short uniffi_yys_mobile_checksum_method_livesession_process_frame_jpeg();

    short uniffi_yys_mobile_checksum_method_livesession_stop();

    short uniffi_yys_mobile_checksum_method_yysengine_describe();

    short uniffi_yys_mobile_checksum_method_yysengine_det_predict_jpeg();

    short uniffi_yys_mobile_checksum_method_yysengine_start_session();

    int ffi_yys_mobile_uniffi_contract_version();
}
