/*
 * Keeps a directory-backed queue of pending crash reports, one JSON file per report named by its
 * UUID. save writes to a temporary file and renames it into place. pending lists reports oldest
 * first, read loads and validates one, and acknowledge deletes it once it has been handled. All
 * instance methods lock on the store.
 */
package com.pelvomex.yidengtv.handler;

import com.google.gson.Gson;
import com.pelvomex.yidengtv.request.CrashReportRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class CrashLogStore {
  public static final int MAX_CHARS = 65_536;

  private final File directory;
  private final Gson gson = new Gson();

  public CrashLogStore(File directory) {
    this.directory = directory;
  }

  public synchronized void save(CrashReportRequest request) throws IOException {
    // An id that is not a UUID throws IllegalArgumentException before the id becomes part of a
    // file path.
    UUID.fromString(request.ReportId);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建日志队列");
    request.LogContent = sanitize(request.LogContent);
    File target = new File(directory, request.ReportId + ".json");
    // A report whose id is already saved is skipped silently, never overwritten.
    if (target.exists()) return;
    // At 50 pending files, new reports are refused.
    if (pending().length >= 50) throw new IOException("待传日志已达50条，请先连接NAS补传");
    File temporary = new File(directory, request.ReportId + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
      // The data is flushed to disk before the rename, so any file named .json is complete.
      output.getFD().sync();
    }
    // If the rename fails, the .tmp file stays, but pending never lists it because it does not end
    // in .json.
    if (!temporary.renameTo(target)) throw new IOException("日志保存未完成");
  }

  public synchronized File[] pending() {
    // 36 characters of hex digits or dashes matches the length of a UUID string.
    File[] files = directory.listFiles((dir, name) -> name.matches("[a-fA-F0-9-]{36}\\.json"));
    if (files == null) return new File[0];
    // Equal modification times are ordered by name, so the order stays stable.
    Arrays.sort(files, (left, right) -> {
      int result = Long.compare(left.lastModified(), right.lastModified());
      return result == 0 ? left.getName().compareTo(right.getName()) : result;
    });
    return files;
  }

  public synchronized CrashReportRequest read(File file) throws IOException {
    // The limit is 512 × 1024 = 524288 bytes.
    if (file.length() > 512 * 1024) throw new IOException("日志文件超过限制");
    try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
      CrashReportRequest request = gson.fromJson(reader, CrashReportRequest.class);
      if (request == null || request.LogContent == null
          || !file.getName().equals(request.ReportId + ".json")) {
        throw new IOException("日志文件内容不完整");
      }
      UUID.fromString(request.ReportId);
      return request;
    }
  }

  public synchronized void acknowledge(File file) throws IOException {
    // A delete that fails but leaves no file behind counts as success.
    if (!file.delete() && file.exists()) throw new IOException("已上传日志本地清理失败");
  }

  public static String sanitize(String value) {
    if (value == null) return "";
    // Input longer than 65536 characters is cut to 65516 plus a marker before masking, so the
    // regexes run on bounded text.
    String safe = value.length() > MAX_CHARS
        ? value.substring(0, MAX_CHARS - 20) + "\n[日志已截断]" : value;
    safe = safe.replaceAll("(?i)https?://[^\\s]+", "[URL已隐藏]");
    safe = safe.replaceAll("(?i)Bearer\\s+[A-Za-z0-9._~+/=-]+", "Bearer [已隐藏]");
    // $1 keeps the key and its separator, so "token=abc" becomes "token=[已隐藏]".
    safe = safe.replaceAll(
        "(?i)((?:token|password|pwd|cookie|authorization|X-YiDeng-TV-Session)"
            + "[\\\"']?\\s*[:=]\\s*)[^\\s,;]+", "$1[已隐藏]");
    // Masking can make the text longer, so the length is checked again after the replacements.
    return safe.length() > MAX_CHARS ? safe.substring(0, MAX_CHARS - 20) + "\n[日志已截断]" : safe;
  }
}
