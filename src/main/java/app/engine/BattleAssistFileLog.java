/*
 * Appends timestamped lines to one log file per day in a recognition_logs directory, under the
 * app's external files directory or, failing that, its internal one. initLogDir must run first:
 * before it, logMessage writes nothing and the query methods return null or an empty list. All
 * static state is shared by every caller and changed only under LOCK. On each day change
 * logMessage switches file and deletes the other battle_assist_*.log files; past the size cap it
 * writes one marker line and then stops for that day.
 */
package app.engine;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 写入 `recognition_logs/battle_assist_<日>.log`。首调 `initLogDir(context)` 创建目录 + 清理过期日志（仅保留当天）。
 * 当天日志单文件 [MAX_LOG_BYTES] 硬上限。
 */
public final class BattleAssistFileLog {
    public static final BattleAssistFileLog INSTANCE = new BattleAssistFileLog();

    private BattleAssistFileLog() {
    }

    private static final String TAG = "BattleAssistFileLog";
    static final String LOG_DIR_NAME = "recognition_logs";
    /** 当天日志文件的硬上限（16MB）。超过后不再追加（留 cap 标记）。 */
    private static final long MAX_LOG_BYTES = 16L * 1024 * 1024;

    /**
     * Guards the static fields below; the two SimpleDateFormat objects are not thread-safe and are
     * only used while holding it.
     */
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat DAY_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private static File logDir;
    private static File currentLogFile;
    private static String currentDay;
    /**
     * Once set, later calls that day return before touching the file; only the day-change branch
     * clears it.
     */
    private static boolean sizeCapReached;

    /** 幂等：首调建目录 + 清理昨日及更早（按文件名日期精确删除）。 */
    public void initLogDir(Context context) {
        synchronized (LOCK) {
            // Idempotent: once logDir is set, later calls, even with another Context, change
            // nothing and skip the purge.
            if (logDir != null) return;
            File base = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage is unavailable, so the internal
            // files directory is used instead.
            if (base == null) base = context.getFilesDir();
            File dir = new File(base, LOG_DIR_NAME);
            if (!dir.exists()) dir.mkdirs();
            logDir = dir;
            // 启动清理昨日及更早日志，只保留今天
            purgeOldLogsDefault();
        }
    }

    /** 追加一行：`HH:mm:ss.SSS <message>`。未调 initLogDir 时忽略。 */
    public void logMessage(String message) {
        synchronized (LOCK) {
            File dir = logDir;
            if (dir == null) return;
            String day = DAY_FORMAT.format(new Date());
            // Runs on the first write after initLogDir and whenever the formatted date differs
            // from currentDay, such as the first message after midnight: older files are purged,
            // the new day's file is chosen and the cap flag is reset.
            if (currentLogFile == null || !day.equals(currentDay)) {
                // 跨天清理
                purgeOldLogs(day);
                currentLogFile = new File(dir, "battle_assist_" + day + ".log");
                currentDay = day;
                sizeCapReached = false;
            }
            // 单文件硬上限：超过就不再追加，留一行标记
            if (sizeCapReached) return;
            // File.length() is 0 for a file not yet created, so a new day's file passes. The check
            // runs before the append, so a file at exactly 16,777,216 bytes (16 × 1024 × 1024)
            // still takes one more line, and the file can end past the cap by that line plus the
            // marker.
            if (currentLogFile.length() > MAX_LOG_BYTES) {
                sizeCapReached = true;
                appendLine(currentLogFile, TIME_FORMAT.format(new Date())
                        + " log size cap reached (" + MAX_LOG_BYTES + " bytes), stop writing until next day");
                Log.w(TAG, "log size cap reached: " + currentLogFile.getAbsolutePath());
                return;
            }
            String line = TIME_FORMAT.format(new Date()) + " " + message;
            appendLine(currentLogFile, line);
        }
    }

    /** 设备信息落盘 */
    public void logDeviceInfo(Context context, String action) {
        String versionName = "unknown";
        try {
            android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception ignored) {}
        // Header and device line are two separate logMessage calls, each taking LOCK on its own,
        // so another thread's line can land between them.
        logMessage("==== " + action + " ====");
        logMessage("device=" + Build.MANUFACTURER + "/" + Build.MODEL
                + " sdk=" + Build.VERSION.SDK_INT + " app=" + versionName
                + " thread=" + Thread.currentThread().getName());
    }

    /**
     * Opens the file in append mode on every call, creating it if absent, and closes it before
     * returning; I/O errors become warnings and never reach the caller.
     */
    public void appendLine(File file, String line) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.append(line).append('\n');
        } catch (IOException error) {
            Log.w(TAG, "append log failed: " + error.getMessage());
        }
    }

    /**
     * 启动清理：只保留"今天"的日志文件，其它 `battle_assist_*.log` 一律删。
     * 用文件名里的 `yyyy-MM-dd` 而非 mtime。
     */
    private void purgeOldLogsDefault() {
        purgeOldLogs(DAY_FORMAT.format(new Date()));
    }

    public void purgeOldLogs(String today) {
        File dir = logDir;
        if (dir == null) return;
        // Selection is by file name only: any regular battle_assist_*.log whose name differs from
        // today's is deleted, including names with a later date; files with other names stay.
        File[] staleFiles = dir.listFiles(candidate -> {
            if (!candidate.isFile()) return false;
            String fileName = candidate.getName();
            if (!fileName.startsWith("battle_assist_") || !fileName.endsWith(".log")) return false;
            return !fileName.equals("battle_assist_" + today + ".log");
        });
        if (staleFiles == null) return;
        int purged = 0;
        for (File file : staleFiles) {
            try {
                // File.delete reports failure by returning false, which is ignored, so purged
                // counts attempted deletions rather than successful ones.
                file.delete();
            } catch (Throwable ignored) {
                // 删除失败不中断清理
            }
            // 计数为尝试清理的文件数
            purged++;
        }
        if (purged > 0) {
            Log.d(TAG, "purged " + purged + " expired log file(s), keep=" + today);
        }
    }

    public File getTodayLogFile() {
        synchronized (LOCK) {
            String day = DAY_FORMAT.format(new Date());
            File base = logDir;
            if (base == null) return null;
            File file = new File(base, "battle_assist_" + day + ".log");
            return file.exists() && file.length() > 0 ? file : null;
        }
    }

    /** 只取 battle_assist_*.log 且非空，按 mtime 降序 */
    public List<Map<String, Object>> listLogFiles() {
        synchronized (LOCK) {
            File dir = logDir;
            if (dir == null) return Collections.emptyList();
            File[] files = dir.listFiles(file -> {
                String n = file.getName();
                return file.isFile() && n.startsWith("battle_assist_") && n.endsWith(".log") && file.length() > 0;
            });
            if (files == null) return Collections.emptyList();
            List<Map<String, Object>> list = new ArrayList<>();
            // Each entry maps name, path, size in bytes and mtime in epoch milliseconds, newest
            // modification first.
            for (File f : sortFiles(files, new NewestFirstComparator())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", f.getName());
                m.put("path", f.getAbsolutePath());
                m.put("size", f.length());
                m.put("mtime", f.lastModified());
                list.add(m);
            }
            return list;
        }
    }

    /**
     * Sorts a copy and returns a new array, so the array passed in keeps its order.
     */
    private static File[] sortFiles(File[] arr, Comparator<File> comparator) {
        List<File> list = new ArrayList<>(Arrays.asList(arr));
        Collections.sort(list, comparator);
        return list.toArray(new File[0]);
    }
}
