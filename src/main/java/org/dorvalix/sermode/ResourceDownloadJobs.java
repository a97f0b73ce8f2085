/*
 * Tracks one resource download job at a time and keeps its record in state.json so it survives
 * restarts. prepare validates a catalog entry and queues the job. run claims it under the lock,
 * calls Work.install outside the lock with progress and cancel hooks, and writes the returned JSON
 * to result.json before marking the job ready. result verifies and returns that file, and
 * acknowledge marks the job complete and deletes it; cancel, interrupt and startFailed move the
 * job to end states instead. Each persist bumps a revision counter that status exposes.
 */
package org.dorvalix.sermode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResourceDownloadJobs {
    interface Work {
        JSONObject install(JSONObject entry, String hash,
                BuiltinDownload.Progress progress,
                BuiltinDownload.Control control) throws Exception;
    }
    interface Listener { void changed(JSONObject status); }

    /**
     * Byte caps for state.json and result.json; read and write throw IOException past them.
     */
    private static final int STATE_LIMIT = 300000;
    private static final int RESULT_LIMIT = 32000000;
    /**
     * Minimum gap between progress-driven persists when the phase has not changed.
     */
    private static final long WRITE_MS = 1000;
    private final File directory, stateFile, resultFile;
    private final Work work;
    /**
     * The single job record; an object without jobId means idle.
     */
    private JSONObject state = new JSONObject();
    /**
     * Replaced in each prepare so a cancel request from an earlier job does not carry over.
     */
    private BuiltinDownload.Control control = new BuiltinDownload.Control();
    private boolean running;
    /**
     * Smoothed download speed in bytes per second, with the time and byte count of the last sample
     * in rateAt and rateBytes; persisted holds the time of the last state write.
     */
    private double rate;
    private long rateAt, rateBytes, persisted;

    /**
     * Recovers the record from disk and falls back to idle if the file is oversized, unparsable or
     * has a malformed jobId or entry id. A job found queued, running or cancelling has no worker
     * after a restart, so it is saved as interrupted.
     */
    ResourceDownloadJobs(File directory, Work work) throws Exception {
        this.directory = directory;
        this.work = work;
        stateFile = new File(directory, "state.json");
        resultFile = new File(directory, "result.json");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        if (stateFile.isFile()) {
            try {
                state = read(stateFile, STATE_LIMIT);
                if (!validJob(state.optString("jobId"))
                        || !state.getJSONObject("entry").getString("id")
                            .matches("[A-Za-z0-9_-]{1,90}"))
                    throw new IOException();
                if (active(state.optString("state"))) {
                    state.put("state", "interrupted").put("phase", "interrupted")
                        .put("error", "다운로드가 중단되었습니다. 다시 내려받아 주세요. [자료:INTERRUPTED]");
                    persist();
                }
            } catch (Exception ignored) { state = new JSONObject(); }
        }
    }

    /**
     * Accepts any 36 characters drawn from hex digits and hyphens; hyphen positions are not
     * checked.
     */
    static boolean validJob(String id) {
        return id != null && id.matches("[a-fA-F0-9-]{36}");
    }
    /**
     * cancelling counts as active, so prepare refuses a new job until the worker has finished.
     */
    static boolean active(String value) {
        return value.equals("queued") || value.equals("running")
            || value.equals("cancelling");
    }

    /**
     * Repeating the current jobId returns its status instead of failing. A new job is refused
     * while one is active or while a ready result has not been acknowledged.
     */
    synchronized JSONObject prepare(String jobId, JSONObject source, String hash) throws Exception {
        if (!validJob(jobId) || !hash.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("다운로드 요청을 확인해 주세요.");
        if (jobId.equals(state.optString("jobId"))) return status();
        if (running || active(state.optString("state")) || state.optString("state").equals("ready"))
            throw new IllegalArgumentException("진행 중인 자료를 먼저 마치거나 취소해 주세요.");
        // The string round trip gives a separate copy, which is checked as a one-entry catalog.
        JSONObject entry = new JSONObject(source.toString());
        BuiltinDownload.validateCatalog(new JSONObject().put("schema", 1).put("revision", 1)
            .put("downloadOnly", true).put("entries", new JSONArray().put(entry)));
        // installAllowed counts as true when absent, and the first download's sha256 must equal
        // the requested hash.
        if (!entry.optBoolean("installAllowed", true)
                || !entry.getJSONArray("downloads").getJSONObject(0)
                    .getString("sha256").equals(hash))
            throw new IllegalArgumentException("자료 목록이 바뀌었거나 설치할 수 없는 자료입니다. 목록을 새로고침해 주세요.");
        long now = System.currentTimeMillis();
        control = new BuiltinDownload.Control();
        rate = 0; rateAt = rateBytes = 0;
        // Restored if the save fails, so memory keeps matching the file on disk.
        JSONObject previous = state;
        state = new JSONObject().put("jobId", jobId).put("entry", entry).put("hash", hash)
            .put("state", "queued").put("phase", "preparing").put("doneBytes", 0)
            .put("totalBytes", entry.getJSONArray("downloads").getJSONObject(0).getLong("bytes"))
            .put("startedAt", now).put("updatedAt", now).put("lastByteAt", 0).put("error", "");
        try { persist(); } catch (Exception error) {
            state = previous; throw error;
        }
        // A leftover result from the previous job is deleted only after the new record is saved.
        resultFile.delete();
        return status();
    }

    /**
     * Builds the outward view from whitelisted keys plus entry fields. Speed reads as 0 when no
     * byte arrived in the last 10 seconds; for example, lastByteAt 12000 ms ago gives speedBps 0.
     * canCancel is false while cancelling.
     */
    synchronized JSONObject status() throws Exception {
        if (!state.has("jobId")) return new JSONObject().put("state", "idle");
        JSONObject entry = state.getJSONObject("entry");
        JSONObject out = new JSONObject();
        String[] keys = {"jobId", "state", "phase", "doneBytes", "totalBytes",
            "startedAt", "updatedAt", "lastByteAt", "error", "unitDone",
            "unitTotal", "revision"};
        for (String key : keys) if (state.has(key)) out.put(key, state.get(key));
        long now = System.currentTimeMillis();
        double reported = now - state.optLong("lastByteAt") < 10000 ? rate : 0;
        return out.put("id", entry.getString("id"))
            .put("title", entry.getString("title"))
            .put("kind", entry.getString("kind"))
            .put("hash", state.getString("hash"))
            .put("speedBps", Math.max(0, reported))
            .put("canCancel", state.optString("state").equals("queued")
                || state.optString("state").equals("running"));
    }

    synchronized boolean isRunning() { return running; }

    synchronized BuiltinDownload.Control cancel(String jobId) throws Exception {
        return stop(jobId, false);
    }

    synchronized BuiltinDownload.Control interrupt(String jobId) throws Exception {
        return stop(jobId, true);
    }

    /**
     * Returns null for another job or an inactive one. With a live worker the state only becomes
     * cancelling, and run's cancellation handler chooses the final state. Otherwise it goes
     * straight to interrupted or cancelled. The INTERRUPTED tag written into error is what run
     * later reads to tell the two apart.
     */
    private BuiltinDownload.Control stop(String jobId, boolean interrupted)
            throws Exception {
        if (!jobId.equals(state.optString("jobId")) || !active(state.optString("state")))
            return null;
        String next = running ? "cancelling"
            : interrupted ? "interrupted" : "cancelled";
        control.requestCancel();
        state.put("state", next).put("phase", next)
            .put("error", interrupted
                ? "다운로드가 중단되었습니다. 다시 내려받아 주세요. [자료:INTERRUPTED]" : "")
            .put("updatedAt", System.currentTimeMillis());
        persist();
        return control;
    }

    /**
     * For a queued job whose worker never started; it does nothing once the job runs or has moved
     * on.
     */
    synchronized void startFailed(String jobId) throws Exception {
        if (jobId.equals(state.optString("jobId")) && !running
                && state.optString("state").equals("queued")) {
            state.put("state", "failed").put("phase", "failed")
                .put("error", "다운로드를 시작하지 못했습니다. 앱 화면에서 다시 시도해 주세요. [자료:START]");
            persist();
        }
    }

    /**
     * Returns false without work if another job is running or this job is not queued, and true
     * once install was attempted, whatever the outcome.
     */
    boolean run(String jobId, Listener listener) {
        final BuiltinDownload.Control taskControl;
        final JSONObject entry;
        final String hash;
        synchronized (this) {
            if (running || !jobId.equals(state.optString("jobId"))
                    || !state.optString("state").equals("queued")) return false;
            // Control and entry are captured under the lock, and the entry is copied so install
            // cannot alter the stored record.
            running = true; taskControl = control;
            try {
                entry = new JSONObject(state.getJSONObject("entry").toString());
                hash = state.getString("hash");
                state.put("state", "running"); persist();
            } catch (Exception error) {
                // If saving the running state fails, the job is recorded as failed and never
                // reaches install.
                running = false;
                finish("failed", "다운로드 상태를 저장하지 못했습니다. [자료:SAVE]", true);
                emit(listener); return false;
            }
        }
        try {
            emit(listener);
            JSONObject result = work.install(entry, hash, new BuiltinDownload.Progress() {
                public void update(int done, int total) {
                    // Item counts are reported as the processing phase.
                    transfer("processing", done, total);
                }
                public void transfer(String phase, long done, long total) {
                    // Control is checked before each update, so a requested cancel stops the
                    // install at its next progress report.
                    taskControl.check(); advance(phase, done, total, listener);
                }
            }, taskControl);
            taskControl.check();
            // The result is written before the state becomes "ready". Its length and SHA-256 are
            // recorded so result() can detect a truncated or altered file.
            // The last check is made under the lock, so a cancel recorded before it is not
            // overwritten with "ready".
            write(resultFile, result, RESULT_LIMIT);
            synchronized (this) {
                taskControl.check();
                state.put("resultBytes", resultFile.length())
                    .put("resultHash", fileHash(resultFile)).put("state", "ready")
                    .put("phase", "saving").put("doneBytes", state.getLong("totalBytes"))
                    .put("updatedAt", System.currentTimeMillis()); persist();
            }
        } catch (CancellationException error) {
            String message;
            synchronized (this) { message = state.optString("error"); }
            finish(message.contains("[자료:INTERRUPTED]") ? "interrupted"
                : "cancelled", message, true);
        } catch (Exception error) {
            // A TransferFailure message is shown as-is, an IOException becomes the storage
            // message, and anything else, including advance's IllegalStateException, becomes the
            // install message. Each failure path deletes the result file.
            finish("failed", error instanceof BuiltinDownload.TransferFailure
                ? error.getMessage()
                : error instanceof IOException
                ? "자료의 다운로드 상태를 저장하지 못했습니다. 저장 공간을 확인해 주세요. [자료:SAVE]"
                : "자료 설치를 마치지 못했습니다. 다시 시도해 주세요. [자료:INSTALL]", true);
        } finally {
            // Cleared only after the outcome is recorded, so prepare cannot start a new job over a
            // half-finished one.
            synchronized (this) { running = false; }
            emit(listener);
        }
        return true;
    }

    /**
     * Entering downloading, or seeing done go backwards, restarts the speed sample. Each later
     * sample takes bytes gained per elapsed millisecond, with at least 1 ms and at most 1e9 B/s,
     * and blends 35 percent new with 65 percent old. Example: 500000 bytes in 250 ms gives
     * 2000000; a next sample of 1000000 gives 0.35*1000000 + 0.65*2000000 = 1650000.
     */
    private void advance(String phase, long done, long total, Listener listener) {
        try {
            synchronized (this) {
                long now = System.currentTimeMillis(); String old = state.optString("phase");
                state.put("phase", phase).put("updatedAt", now);
                if (phase.equals("downloading")) {
                    if (!old.equals(phase) || done < rateBytes) {
                        rate = 0; rateAt = now; rateBytes = done;
                    } else if (done > rateBytes) {
                        double sample = Math.min(1000000000.0,
                            (done - rateBytes) * 1000.0
                                / Math.max(1, now - rateAt));
                        rate = rate > 0 ? sample * 0.35 + rate * 0.65 : sample;
                        rateAt = now; rateBytes = done; state.put("lastByteAt", now);
                    }
                    // Clamped to the range 0 to totalBytes, so an overshooting transfer never
                    // shows more than 100 percent.
                    state.put("doneBytes", Math.max(0,
                        Math.min(done, state.getLong("totalBytes"))));
                } else if (phase.equals("retrying") || phase.equals("connecting")) {
                    // A reconnect starts the transfer over, so progress and speed drop to zero.
                    rate = 0; rateAt = now; rateBytes = 0; state.put("doneBytes", 0);
                } else if (phase.equals("processing")) {
                    state.put("doneBytes", state.getLong("totalBytes"))
                        .put("unitDone", Math.max(0, done))
                        .put("unitTotal", Math.max(0, total));
                }
                // A phase change is saved at once; other updates only reach disk once WRITE_MS has
                // passed since the last write.
                if (!old.equals(phase) || now - persisted >= WRITE_MS) persist();
            }
            emit(listener);
        } catch (Exception error) {
            // Thrown from inside the progress callback, this aborts install and is reported by run
            // as an install failure.
            throw new IllegalStateException("자료 상태를 저장하지 못했습니다.");
        }
    }

    private void emit(Listener listener) {
        // Listener errors are swallowed so reporting never breaks the job.
        if (listener != null) try { listener.changed(status()); } catch (Exception ignored) {}
    }

    /**
     * Best effort: errors are ignored because it runs on failure paths that are already handling
     * an exception.
     */
    private synchronized void finish(String next, String message, boolean removeResult) {
        try {
            state.put("state", next).put("phase", next).put("error", message)
                .put("updatedAt", System.currentTimeMillis());
            if (removeResult) resultFile.delete();
            persist();
        } catch (Exception ignored) {}
    }

    /**
     * Checks the file's length and SHA-256 against the values recorded at ready. On a mismatch the
     * job is marked failed and the file is deleted. The entry is returned in its public catalog
     * form.
     */
    synchronized JSONObject result(String expectedJob) throws Exception {
        if (!expectedJob.equals(state.optString("jobId"))
                || !state.optString("state").equals("ready"))
            throw new IllegalArgumentException("완료된 다운로드를 확인해 주세요.");
        if (!resultFile.isFile() || resultFile.length() != state.getLong("resultBytes")
                || !fileHash(resultFile).equals(state.getString("resultHash"))) {
            finish("failed", "내려받은 자료를 확인하지 못했습니다. 다시 내려받아 주세요. [자료:RESULT]", true);
            throw new IllegalArgumentException("내려받은 자료를 확인하지 못했습니다. 다시 내려받아 주세요. [자료:RESULT]");
        }
        JSONObject catalog = new JSONObject().put("schema", 1).put("revision", 1)
            .put("entries", new JSONArray().put(state.getJSONObject("entry")));
        return new JSONObject()
            .put("entry", BuiltinDownload.publicCatalog(catalog)
                .getJSONArray("entries").getJSONObject(0))
            .put("result", read(resultFile, RESULT_LIMIT));
    }

    synchronized JSONObject acknowledge(String jobId) throws Exception {
        if (!jobId.equals(state.optString("jobId")))
            throw new IllegalArgumentException("다운로드 요청을 확인해 주세요.");
        if (state.optString("state").equals("ready")) {
            // Deep copy restored if the save fails, leaving the job ready so acknowledge can be
            // retried.
            JSONObject backup = new JSONObject(state.toString());
            state.put("state", "complete").put("phase", "complete").put("error", "");
            try { persist(); } catch (Exception error) {
                state = backup; throw error;
            }
            // Deleted only after complete is saved, so a failed save never leaves a ready job
            // without its result.
            resultFile.delete();
        }
        return status();
    }

    private void persist() throws Exception {
        state.put("revision", state.optLong("revision") + 1);
        write(stateFile, state, STATE_LIMIT); persisted = System.currentTimeMillis();
    }

    private static JSONObject read(File file, int limit) throws Exception {
        // Under 2 bytes cannot hold even an empty JSON object.
        if (file.length() < 2 || file.length() > limit) throw new IOException();
        byte[] data = new byte[(int)file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
        }
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private static void write(File file, JSONObject document, int limit) throws Exception {
        byte[] data = document.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > limit) throw new IOException();
        // The temporary file sits in the target's directory and is synced before the rename
        // replaces the target. The finally delete only matters when the rename did not happen.
        File temporary = File.createTempFile("job-", ".tmp", file.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(data); output.getFD().sync();
            }
            if (!temporary.renameTo(file)) throw new IOException();
        } finally { temporary.delete(); }
    }

    /**
     * Streams the file in 32 KiB chunks and returns lowercase hex, matching the form stored in
     * resultHash.
     */
    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int count;
            while ((count = input.read(buffer)) != -1)
                digest.update(buffer, 0, count);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest())
            result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }
}
