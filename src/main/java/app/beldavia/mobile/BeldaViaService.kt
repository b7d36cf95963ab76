/*
 * Runs a foreground service that keeps feeding one chosen latitude and longitude to the GPS and
 * network test providers and to the fused location client in mock mode. A start or update intent
 * sets the point, or on a sticky restart with a null intent the point is read from the saved
 * session. startSimulation registers the providers and enables mock mode, and its success triggers
 * publish, which reschedules itself one second after each confirmed fused update. A generation
 * counter tags each run so callbacks from an earlier run are ignored, and every shutdown path ends
 * in cleanup.
 */
package app.beldavia.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.google.android.gms.location.LocationServices

class BeldaViaService : Service() {
  private var cpuLock: PowerManager.WakeLock? = null
  /**
   * Bumped on every start and cleanup; async callbacks capture it and act only while it still
   * matches, so a late result from a stopped run cannot restart publishing.
   */
  private var generation = 0
  private var lastLockRenewal = 0L
  private val handler = Handler(Looper.getMainLooper())
  private val manager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
  private val session by lazy { getSharedPreferences("beldavia.session", Context.MODE_PRIVATE) }
  /**
   * Only test providers that were successfully added in this run; publish feeds exactly these and
   * cleanup removes them.
   */
  private val providers = mutableListOf<String>()
  private var lat = 0.0
  private var lon = 0.0
  /**
   * requested marks a run in progress, mockReady marks fused mock mode as confirmed, and
   * publishing marks a fused update in flight so that publish calls cannot overlap.
   */
  private var requested = false
  private var mockReady = false
  private var publishing = false

  private val tick = Runnable { publish() }
  /**
   * Startup watchdog posted 12 seconds after start; active turns true only in publish's success
   * listener, so a run with no confirmed fused update by then fails.
   */
  private val timeout = Runnable {
    if (requested && !active) fail(IllegalStateException("Google location provider did not confirm startup. Check Google Play services and mock location setup."))
  }
  /**
   * Armed for 10 seconds by each publish and cancelled when that fused update succeeds, so a hung
   * update ends the run.
   */
  private val publishTimeout = Runnable {
    if (requested && publishing) {
      fail(IllegalStateException("Location updates stopped responding. Reopen Pin Shift and start again."))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == "stop") {
      stopSimulation()
      return START_NOT_STICKY
    }
    // The system passes a null intent when it restarts a START_STICKY service; the run resumes
    // only if the saved session still says requested, and a missing or unparsable coordinate
    // becomes NaN so the range check below rejects it.
    if (intent == null) {
      if (!session.getBoolean("requested", false)) {
        stopSelf()
        return START_NOT_STICKY
      }
      lat = session.getString("latitude", null)?.toDoubleOrNull() ?: Double.NaN
      lon = session.getString("longitude", null)?.toDoubleOrNull() ?: Double.NaN
    } else {
      if (intent.action != "start" && intent.action != "update") return START_NOT_STICKY
      lat = intent.getDoubleExtra("lat", Double.NaN)
      lon = intent.getDoubleExtra("lon", Double.NaN)
    }
    // Rejects NaN and infinities as well as out-of-range values, for example a latitude of 91.0 or
    // a longitude of -180.5.
    if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
      fail(IllegalArgumentException("The selected coordinates are invalid."))
      return START_NOT_STICKY
    }
    // While running, the new point is saved and published at once if nothing is pending; if an
    // update is in flight, its success listener reposts tick, so the next fix uses the new lat and
    // lon.
    if (requested) {
      saveSession()
      handler.removeCallbacks(tick)
      if (mockReady && !publishing) {
        publish()
      }
    } else {
      // An update that arrives with no run in progress stops the service instead of starting one.
      if (intent == null || intent.action == "start") startSimulation() else {
        stopSelf()
        return START_NOT_STICKY
      }
    }
    // Sticky only while a run is active, so a failed start is not restarted by the system.
    return if (requested) START_STICKY else START_NOT_STICKY
  }

  /**
   * commit writes synchronously, so the saved state is on disk before any process kill and
   * null-intent restart.
   */
  private fun saveSession() {
    session.edit()
      .putBoolean("requested", true)
      .putString("latitude", lat.toString())
      .putString("longitude", lon.toString())
      .commit()
  }

  /**
   * Uses a non-reference-counted partial wake lock with a 10-minute timeout that is renewed once 5
   * minutes have passed. For example, a lock acquired at t=0 is renewed by the first publish after
   * t=300000 ms, so it lapses only if publishing stops.
   */
  private fun keepCpuAwake() {
    val now = SystemClock.elapsedRealtime()
    val lock = cpuLock ?: (getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BeldaVia:LocationSimulation")
      .apply { setReferenceCounted(false); cpuLock = this }
    if (!lock.isHeld || now - lastLockRenewal >= 300_000L) {
      if (lock.isHeld) lock.release()
      lock.acquire(600_000L)
      lastLockRenewal = now
    }
  }

  /**
   * Request codes 1 and 2 keep the stop and open PendingIntents distinct. open is null when the
   * package has no launch intent.
   */
  private fun notification(starting: Boolean): Notification {
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, BeldaViaService::class.java).setAction("stop"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(
        this,
        2,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
      } else {
        Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT)
      }
    builder.setSmallIcon(R.drawable.ic_beldavia_status)
      .setContentTitle(if (starting) "Pin Shift: starting simulation" else "Pin Shift is running")
      .setContentText(
        if (starting) "Waiting for the location provider"
        else "Location simulation continues in the background. Tap Stop to finish."
      )
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setContentIntent(open)
      .addAction(Notification.Action.Builder(null, "Stop", stop).build())
    // On Android 12 and later, the notification is shown immediately instead of after the system's
    // possible delay for foreground services.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
  }

  /**
   * requested and the new generation are set before any async work so that every callback can
   * check them.
   */
  private fun startSimulation() {
    lastError = null
    active = false
    requested = true
    val current = ++generation
    try {
      val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val channel = NotificationChannel(
          CHANNEL_ID,
          "Running location simulation",
          NotificationManager.IMPORTANCE_DEFAULT,
        )
        channel.description = "Shows the Pin Shift running icon and a Stop action while simulation is active."
        channel.setShowBadge(true)
        notificationManager.createNotificationChannel(channel)
      }
      // The notification id 101 is reused by publish to swap in the running text after the first
      // confirmed fix.
      startForeground(101, notification(true))
      saveSession()
      keepCpuAwake()
      // A SecurityException is rethrown to the outer catch and fails the run; an
      // IllegalArgumentException only skips that provider, which then stays out of providers.
      for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        try {
          manager.addTestProvider(
            provider,
            false,
            false,
            false,
            false,
            true,
            true,
            true,
            Criteria.POWER_LOW,
            Criteria.ACCURACY_FINE,
          )
          providers.add(provider)
          manager.setTestProviderEnabled(provider, true)
        } catch (error: SecurityException) {
          throw error
        } catch (_: IllegalArgumentException) {
        }
      }
      handler.postDelayed(timeout, 12_000L)
      // If the run ended before mock mode was confirmed, mock mode is turned back off. A newer run
      // with a different generation makes this callback do nothing.
      fused.setMockMode(true).addOnSuccessListener {
        if (requested && generation == current) {
          mockReady = true
          publish()
        } else if (!requested) {
          fused.setMockMode(false).addOnFailureListener {}
        }
      }.addOnFailureListener {
        if (requested && generation == current) fail(it)
      }
    } catch (error: Exception) {
      fail(error)
    }
  }

  @Suppress("DEPRECATION")
  private fun location(provider: String) = Location(provider).apply {
    latitude = lat
    longitude = lon
    accuracy = 3f
    altitude = 0.0
    speed = 0f
    bearing = 0f
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
  }

  private fun publish() {
    // The loop continues only from the success listener, which clears publishing and posts tick
    // one second later, so the period is one second plus the fused latency.
    if (!requested || !mockReady || publishing) return
    val current = generation
    publishing = true
    try {
      keepCpuAwake()
      handler.postDelayed(publishTimeout, 10_000L)
      for (provider in providers) manager.setTestProviderLocation(provider, location(provider))
      fused.setMockLocation(location(LocationManager.FUSED_PROVIDER))
        .addOnSuccessListener {
          if (requested && generation == current) {
            publishing = false
            handler.removeCallbacks(publishTimeout)
            // The first success marks the run active, cancels the startup watchdog and changes the
            // notification to its running text.
            if (!active) {
              active = true
              handler.removeCallbacks(timeout)
              (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(101, notification(false))
            }
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, 1_000L)
          }
        }
        .addOnFailureListener {
          if (requested && generation == current) fail(it)
        }
    } catch (error: Exception) {
      fail(error)
    }
  }

  private fun fail(error: Exception) {
    // Falls back to the exception's class name when there is no message.
    lastError = error.message ?: error.javaClass.simpleName
    stopSimulation()
  }

  private fun cleanup() {
    // The bumped generation invalidates in-flight callbacks, and removeCallbacksAndMessages(null)
    // drops tick and both watchdogs. Each teardown step swallows its own exception so the rest
    // still runs. A second call from onDestroy finds providers empty and cpuLock null.
    generation += 1
    requested = false
    active = false
    mockReady = false
    publishing = false
    handler.removeCallbacksAndMessages(null)
    try { fused.setMockMode(false).addOnFailureListener {} } catch (_: Exception) {}
    for (provider in providers) {
      try { manager.removeTestProvider(provider) } catch (_: Exception) {}
    }
    providers.clear()
    cpuLock?.takeIf { it.isHeld }?.release()
    cpuLock = null
  }

  private fun stopSimulation() {
    // The flag is cleared on disk first, so a later null-intent restart stops instead of resuming.
    session.edit().putBoolean("requested", false).commit()
    cleanup()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    cleanup()
    super.onDestroy()
  }

  companion object {
    const val CHANNEL_ID = "beldavia_running_v3"
    /**
     * Volatile so that readers on other threads see the status written on the main thread.
     */
    @Volatile var active = false
    @Volatile var lastError: String? = null
  }
}
