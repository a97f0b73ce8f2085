/*
 * Runs one resource download job as an Android foreground service and mirrors the job's status
 * into a progress notification until the job leaves the active states. onStartCommand accepts only
 * the job that the shared ResourceDownloadJobs engine currently reports, enters the foreground,
 * then either cancels that job or hands a queued job to a single-thread executor. Progress comes
 * from the worker through posts to the main looper and from a one-second heartbeat, and both go
 * through render. render throttles updates and, once the job is inactive, stops the foreground,
 * releases the wake lock and stops the service. Static helpers let other code prepare, launch,
 * cancel and acknowledge jobs through the same lazily created engine.
 */
package org.dorvalix.sermode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground owner for resource downloads.
 */
public final class ResourceDownloadService extends Service {
  static final String START = "org.dorvalix.sermode.DOWNLOAD_RESOURCE";

  static final String CANCEL = "org.dorvalix.sermode.CANCEL_RESOURCE";

  private static final String CHANNEL = "resource-downloads";

  private static final int NOTIFICATION = 7301;

  /**
   * A single thread, so downloads run one at a time in submission order.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

  /**
   * Kept apart from WORK so that closing a connection is not queued behind a download still
   * running there.
   */
  private static final ExecutorService CLOSE = Executors.newSingleThreadExecutor();

  /**
   * Created once by jobs() under the class lock and shared by every service instance and the
   * static helpers.
   */
  private static volatile ResourceDownloadJobs engine;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private PowerManager.WakeLock wakeLock;

  /**
   * elapsedRealtime deadline of the current timed wake lock; it starts at zero, so the first
   * renewWakeLock call acquires.
   */
  private long wakeUntil;

  /**
   * elapsedRealtime of the last progress notification, used by the one-second throttle in render.
   */
  private long notified;

  /**
   * Set once teardown begins, after which render and heartbeat do nothing; it is cleared again
   * when a start is accepted.
   */
  private boolean ending;

  /**
   * Stays empty until a start is accepted; render ignores the status of any other job.
   */
  private String ownedJob = "";

  private String lastPhase = "";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL, "자료 다운로드", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("자료를 내려받는 진행 상황과 취소");
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sermode:resource-download");
    // Not reference counted, so a single release drops every acquire made by renewWakeLock.
    wakeLock.setReferenceCounted(false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      // A null intent yields an empty id, which is then passed to validJob.
      String job = intent == null ? "" : intent.getStringExtra("jobId");
      if (!ResourceDownloadJobs.validJob(job)) {
        stopSelf(startId);
        return START_NOT_STICKY;
      }
      JSONObject current = jobs(this).status();
      // A job other than the engine's current one is stale; the service stops only if it owns
      // nothing, so a running job keeps its service.
      if (!job.equals(current.optString("jobId"))) {
        if (ownedJob.isEmpty()) {
          stopSelf(startId);
        }
        return START_NOT_STICKY;
      }
      ownedJob = job;
      ending = false;
      // Entering the foreground before branching means even a cancel request satisfies the
      // startForegroundService contract.
      Notification starting = notification(current, true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION, starting, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(NOTIFICATION, starting);
      }
      if (CANCEL.equals(intent.getAction())) {
        cancel(this, job);
        render(jobs(this).status());
      } else if (job.equals(current.optString("jobId")) && current.optString("state").equals("queued")) {
        renewWakeLock();
        ResourceDownloadJobs runner = jobs(this);
        WORK.execute(
            () -> {
              // Progress callbacks arrive on the worker thread and are posted to the main looper,
              // so render and the fields are only touched there.
              runner.run(job, snapshot -> handler.post(() -> render(snapshot)));
              // Once run returns, a final render sees the end state; if reading the status throws,
              // the service stops.
              handler.post(
                  () -> {
                    try {
                      render(runner.status());
                    } catch (Exception ignored) {
                      stopSelf();
                    }
                  });
            });
      } else {
        render(current);
      }
      // Removing before posting keeps exactly one heartbeat loop, however many starts arrive.
      handler.removeCallbacks(heartbeat);
      handler.post(heartbeat);
    } catch (Exception ignored) {
      try {
        // ownedJob may still be empty if the failure came before it was assigned.
        jobs(this).startFailed(ownedJob);
      } catch (Exception alsoIgnored) {
      }
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  private void renewWakeLock() {
    // Renews when fewer than 30 seconds remain; e.g. with wakeUntil 300000 at time 271000, 271000
    // > 270000, so it acquires again until 571000.
    if (SystemClock.elapsedRealtime() > wakeUntil - 30_000) {
      wakeLock.acquire(300_000L);
      wakeUntil = SystemClock.elapsedRealtime() + 300_000L;
    }
  }

  /**
   * The snapshot argument is not read; the engine's status is fetched fresh instead.
   */
  private void render(JSONObject snapshot) {
    if (ending) {
      return;
    }
    JSONObject current;
    try {
      current = jobs(this).status();
    } catch (Exception ignored) {
      return;
    }
    if (!ownedJob.equals(current.optString("jobId"))) {
      return;
    }
    String state = current.optString("state");
    if (!ResourceDownloadJobs.active(state)) {
      if (ending) {
        return;
      }
      // Teardown runs once: stop the heartbeat, drop the foreground, release the lock, and for
      // ready, failed or interrupted post a final dismissible notification under the same id.
      ending = true;
      handler.removeCallbacks(heartbeat);
      stopForeground(STOP_FOREGROUND_REMOVE);
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
      if (state.equals("ready") || state.equals("failed") || state.equals("interrupted")) {
        try {
          getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(current, false));
        } catch (SecurityException ignored) {
        }
      }
      stopSelf();
      return;
    }
    long at = SystemClock.elapsedRealtime();
    String phase = current.optString("phase");
    // Skips updates less than one second apart unless the phase changed, so a phase change always
    // shows at once.
    if (at - notified < 1_000 && phase.equals(lastPhase)) {
      return;
    }
    notified = at;
    lastPhase = phase;
    try {
      getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(current, true));
    } catch (SecurityException ignored) {
    }
  }

  private Notification notification(JSONObject current, boolean active) {
    String job = current.optString("jobId", ownedJob);
    String state = current.optString("phase");
    String name = current.optString("title", "자료 다운로드");
    long done = current.optLong("doneBytes");
    long total = current.optLong("totalBytes");
    // The body text is chosen by phase; failed and interrupted show the job's error when one is
    // present.
    String text = switch (state) {
      case "connecting" -> "서버에 연결하는 중";
      case "downloading" -> {
        String value = size(done) + " / " + size(total);
        if (current.optDouble("speedBps") > 0) {
          value += " · " + size((long) current.optDouble("speedBps")) + "/초";
        }
        yield value;
      }
      case "verifying" -> "내려받은 내용 확인 중";
      case "retrying" -> "연결을 다시 시도하는 중";
      case "processing" -> "자료 설치 중";
      case "cancelling" -> "다운로드를 취소하는 중";
      case "saving" -> "내려받기 완료 · 앱에서 확인하세요";
      case "failed", "interrupted" ->
          current.optString("error", "다운로드를 마치지 못했습니다.");
      default -> "자료를 준비하는 중";
    };
    PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_download)
        .setContentTitle(name)
        .setContentText(text)
        .setContentIntent(open)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setOngoing(active)
        .setAutoCancel(!active)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    if (active) {
      boolean determinate = state.equals("downloading") && total > 0;
      // Scaled to 0..1000; e.g. 250 MB done of 1000 MB gives 250, and Math.min caps the value if
      // done exceeds total.
      int progress = determinate ? (int) Math.min(1000, done * 1000 / total) : 0;
      builder.setProgress(1000, progress, !determinate);
      if (current.optBoolean("canCancel")) {
        Intent cancel = new Intent(this, ResourceDownloadService.class)
            .setAction(CANCEL)
            .setData(Uri.parse("sermode://download/" + job))
            .putExtra("jobId", job);
        // The job's hashCode as the request code, plus the job URI, gives each job its own cancel
        // intent.
        PendingIntent action = PendingIntent.getService(this, job.hashCode(), cancel,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(new Notification.Action.Builder(Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel), "취소", action).build());
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
    return builder.build();
  }

  /**
   * Decimal units: 999999 gives "999 KB", 1500000 gives "1.5 MB", and negatives show as 0 KB.
   */
  private static String size(long bytes) {
    return bytes < 1_000_000 ? String.format(Locale.KOREAN, "%,d KB", Math.max(0, bytes) / 1_000)
        : String.format(Locale.KOREAN, "%.1f MB", bytes / 1_000_000d);
  }

  /**
   * Each tick renders, then reschedules itself one second later only while not ending; a status
   * failure tears the service down.
   */
  private final Runnable heartbeat = new Runnable() {
    @Override
    public void run() {
      if (ending) {
        return;
      }
      try {
        render(jobs(ResourceDownloadService.this).status());
        if (!ending) {
          renewWakeLock();
          handler.postDelayed(this, 1_000L);
        }
      } catch (Exception ignored) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
    }
  };

  @Override
  public void onTimeout(int startId, int foregroundServiceType) {
    try {
      BuiltinDownload.Control control = jobs(this).interrupt(ownedJob);
      if (control != null) {
        CLOSE.execute(control::closeConnection);
      }
    } catch (Exception ignored) {
    }
    ending = true;
    handler.removeCallbacks(heartbeat);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Setting ending first makes any render or heartbeat still queued on the handler return at
    // once.
    ending = true;
    handler.removeCallbacks(heartbeat);
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
    try {
      // The owned job is interrupted on every destroy; a null control means there is no connection
      // to close.
      BuiltinDownload.Control control = jobs(this).interrupt(ownedJob);
      if (control != null) {
        CLOSE.execute(control::closeConnection);
      }
    } catch (Exception ignored) {
    }
    super.onDestroy();
  }

  static JSONObject prepare(Context context, String jobId, String id, String hash) throws Exception {
    // Resolves the entry by id, then registers it with the engine under jobId and hash.
    return jobs(context).prepare(jobId, BuiltinDownload.entry(context, id), hash);
  }

  static void launch(Context context, String job) {
    // Its intent carries the jobId extra that onStartCommand checks against the engine's current
    // job.
    context.startForegroundService(new Intent(context, ResourceDownloadService.class)
        .setAction(START)
        .putExtra("jobId", job));
  }

  static JSONObject cancel(Context context, String job) throws Exception {
    ResourceDownloadJobs jobs = jobs(context);
    BuiltinDownload.Control control = jobs.cancel(job);
    // Closing on CLOSE keeps the caller from blocking on the network shutdown.
    if (control != null) CLOSE.execute(control::closeConnection);
    return jobs.status();
  }

  static JSONObject acknowledge(Context context, String job) throws Exception {
    JSONObject value = jobs(context).acknowledge(job);
    // The notification is cleared only when the acknowledged state is complete.
    if (value.optString("state").equals("complete")) {
      context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    }
    return value;
  }

  static synchronized ResourceDownloadJobs jobs(Context context) throws Exception {
    if (engine == null) {
      // The application context is used, so the shared engine and its download function hold no
      // service or activity.
      Context app = context.getApplicationContext();
      engine = new ResourceDownloadJobs(
          new File(app.getFilesDir(), "resource-downloads"),
          (entry, token, progress, control) -> BuiltinDownload.downloadEntry(app, entry, token, progress, control));
    }
    return engine;
  }
}
