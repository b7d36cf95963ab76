/*
 * Exposes to React Native JavaScript a set of promise-based calls about device location, mock
 * location selection, background and notification state, VPN state, and shortcuts into system
 * settings screens. Starting, moving and stopping the simulated position is handed to
 * BeldaViaService through intents that carry "lat"/"lon" extras and an action string, and the
 * service's static lastError and active fields are read back. Turning location on is the one
 * asynchronous flow with shared state. enableLocation stores its promise in locationPromise, and
 * whichever of the settings success, failure, activity result or invalidate paths runs first takes
 * and clears it. Most other calls settle their promise once, synchronously.
 */
package app.beldavia.mobile

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority

class BeldaViaModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Holds the promise of the single open enableLocation request; non-null means a request is in
   * flight, so further enableLocation calls are rejected with LOCATION_BUSY. Every completion path
   * copies it into a local and nulls the field before settling, so the promise is settled once
   * even if two paths fire.
   */
  private var locationPromise: Promise? = null
  /**
   * Passed to startResolutionForResult so the activity listener can tell the settings dialog's
   * result apart from other activity results.
   */
  private val locationRequestCode = 7419
  /**
   * Receives the result of the location settings dialog. It resolves true only when the user
   * accepted and location is actually on afterwards, and false otherwise; it never rejects.
   */
  private val locationListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      if (requestCode != locationRequestCode) return
      val promise = locationPromise
      locationPromise = null
      promise?.resolve(resultCode == Activity.RESULT_OK && locationOn())
    }
  }

  /**
   * Stays registered for the module's whole life and is removed in invalidate; without it, the
   * resolution dialog's result would never settle locationPromise.
   */
  init {
    context.addActivityEventListener(locationListener)
  }

  /**
   * On API 28 and later this reads the system's master location switch; older versions count
   * location as on if either the GPS or the network provider is enabled.
   */
  private fun locationOn(): Boolean {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
    else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
      manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
  }

  @ReactMethod
  fun locationEnabled(promise: Promise) {
    try {
      // Any failure reading the location service becomes a LOCATION_STATUS rejection instead of an
      // uncaught error on the bridge.
      promise.resolve(locationOn())
    } catch (error: Exception) {
      promise.reject("LOCATION_STATUS", error)
    }
  }

  /**
   * Resolves true at once if location is already on, without touching locationPromise. Otherwise
   * it asks Play services whether a high-accuracy request can be met. On success it resolves the
   * current state. On a resolvable failure it shows the system dialog, whose outcome arrives
   * through locationListener. On any other failure it rejects.
   */
  @ReactMethod
  fun enableLocation(promise: Promise) {
    if (locationOn()) {
      promise.resolve(true)
      return
    }
    if (locationPromise != null) {
      promise.reject("LOCATION_BUSY", "A location request is already open.")
      return
    }
    val activity = context.currentActivity
    if (activity == null) {
      promise.reject("LOCATION_ACTIVITY", "Reopen Pin Shift to enable location.")
      return
    }
    // Stored before the settings check starts so every later callback, including the activity
    // result, can find it.
    locationPromise = promise
    // This request only describes the accuracy to check settings against (high accuracy, 1000 ms
    // interval); no location updates are requested here.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L).build()
    val settings = LocationSettingsRequest.Builder()
      .addLocationRequest(request)
      .setAlwaysShow(true)
      .build()
    LocationServices.getSettingsClient(context).checkLocationSettings(settings)
      .addOnSuccessListener {
        // Success means the settings already satisfy the request, but it still rereads
        // locationOn() rather than assuming true.
        val pending = locationPromise
        locationPromise = null
        pending?.resolve(locationOn())
      }
      .addOnFailureListener { error ->
        if (error !is ResolvableApiException) {
          val pending = locationPromise
          locationPromise = null
          pending?.reject("LOCATION_SETTINGS_UNAVAILABLE", error)
          return@addOnFailureListener
        }
        // The dialog is launched on the activity's UI thread. If launching throws, no activity
        // result will follow, so the pending promise is rejected here.
        activity.runOnUiThread {
          try {
            error.startResolutionForResult(activity, locationRequestCode)
          } catch (resolveError: Exception) {
            val pending = locationPromise
            locationPromise = null
            pending?.reject("LOCATION_SETTINGS_UNAVAILABLE", resolveError)
          }
        }
      }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not an
   * Activity. The promise resolves once the screen is launched, not when the user returns.
   */
  @ReactMethod
  fun openLocationSettings(promise: Promise) {
    try {
      context.startActivity(
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("LOCATION_SETTINGS", error)
    }
  }

  /**
   * Rejects any still-open enableLocation promise so JavaScript is not left waiting after the
   * bridge is torn down.
   */
  override fun invalidate() {
    context.removeActivityEventListener(locationListener)
    locationPromise?.reject("LOCATION_CLOSED", "Pin Shift closed before location setup finished.")
    locationPromise = null
    super.invalidate()
  }

  /**
   * JavaScript looks the module up under this name, not the class name.
   */
  override fun getName() = "BeldaViaSimulation"

  // This app counts as the mock location app if the legacy setting names it or the app op allows it.
  private fun selected(): Boolean {
    if (Settings.Secure.getString(context.contentResolver, "mock_location") == context.packageName) {
      return true
    }
    // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so default,
    // ignored or errored modes all give false.
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    return appOps.checkOpNoThrow(
      AppOpsManager.OPSTR_MOCK_LOCATION,
      Process.myUid(),
      context.packageName,
    ) == AppOpsManager.MODE_ALLOWED
  }

  @ReactMethod fun isSelected(promise: Promise) = promise.resolve(selected())

  /**
   * Reads the global developer options flag and treats a missing value as off (0).
   */
  @ReactMethod
  fun developerOptionsEnabled(promise: Promise) =
    promise.resolve(
      Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    )

  /**
   * Reads the service's static field; start clears it before each launch.
   */
  @ReactMethod fun lastError(promise: Promise) = promise.resolve(BeldaViaService.lastError)

  /**
   * Builds a text report of how far each location source's last known fix is from (lat, lon) and
   * whether that fix is flagged as mock. GPS and network are queried synchronously, each in its
   * own try, so one failure (for example a missing permission) only adds an error line. The fused
   * provider answers asynchronously, so the promise resolves from its listeners with all lines
   * joined by newlines.
   */
  @ReactMethod
  fun check(lat: Double, lon: Double, promise: Promise) {
    try {
      val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val lines = mutableListOf<String>()
      for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
        try {
          describeLocation(lines, lat, lon, provider, manager.getLastKnownLocation(provider))
        } catch (error: Exception) {
          lines.add("$provider: ${error.javaClass.simpleName}")
        }
      }
      // This catch covers a synchronous failure while setting up the fused client, so the report
      // still resolves instead of rejecting.
      try {
        LocationServices.getFusedLocationProviderClient(context)
          .lastLocation
          .addOnSuccessListener { location ->
            describeLocation(lines, lat, lon, "google", location)
            promise.resolve(lines.joinToString("\n"))
          }
          .addOnFailureListener { error ->
            lines.add("google: ${error.message}")
            promise.resolve(lines.joinToString("\n"))
          }
      } catch (error: Exception) {
        lines.add("google: ${error.javaClass.simpleName}")
        promise.resolve(lines.joinToString("\n"))
      }
    } catch (error: Exception) {
      // Only errors outside the per-provider guards, such as getting the LocationManager, reject
      // with CHECK.
      promise.reject("CHECK", error)
    }
  }

  /**
   * Appends one line per provider. The distance from Location.distanceBetween is in metres and is
   * truncated, so 12.9 m prints as 12 m. API 31 and later use isMock; earlier versions use
   * isFromMockProvider.
   */
  private fun describeLocation(
    lines: MutableList<String>,
    lat: Double,
    lon: Double,
    provider: String,
    location: Location?,
  ) {
    if (location == null) {
      lines.add("$provider: no location")
      return
    }
    val result = FloatArray(1)
    Location.distanceBetween(lat, lon, location.latitude, location.longitude, result)
    val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
    lines.add("$provider: ${result[0].toInt()} m from chosen place, mock=$mock")
  }

  @ReactMethod fun isActive(promise: Promise) = promise.resolve(BeldaViaService.active)

  /**
   * Gathers background-related states into one map. batteryUnrestricted and notificationPosted
   * fall back to false if their system call throws. notificationsEnabled needs app notifications
   * on and, on API 26 and later, the service channel not set to IMPORTANCE_NONE.
   * notificationMinimized compares the channel importance with IMPORTANCE_DEFAULT: a missing
   * channel or a pre-26 device counts as default and gives false, while IMPORTANCE_LOW gives true.
   */
  @ReactMethod
  fun backgroundStatus(promise: Promise) {
    try {
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channelBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        notifications.getNotificationChannel(BeldaViaService.CHANNEL_ID)?.importance == NotificationManager.IMPORTANCE_NONE
      promise.resolve(Arguments.createMap().apply {
        putBoolean("batteryUnrestricted", runCatching { power.isIgnoringBatteryOptimizations(context.packageName) }.getOrDefault(false))
        putBoolean("notificationsEnabled", notifications.areNotificationsEnabled() && !channelBlocked)
        putBoolean(
          "notificationMinimized",
          (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notifications.getNotificationChannel(BeldaViaService.CHANNEL_ID)?.importance ?: NotificationManager.IMPORTANCE_DEFAULT
          else NotificationManager.IMPORTANCE_DEFAULT) < NotificationManager.IMPORTANCE_DEFAULT,
        )
        // Looks for a posted notification with id 101 among this app's active notifications.
        putBoolean("notificationPosted", runCatching { notifications.activeNotifications.any { it.id == 101 } }.getOrDefault(false))
        putString("manufacturer", Build.MANUFACTURER)
      })
    } catch (error: Exception) {
      promise.reject("BACKGROUND_STATUS", error)
    }
  }

  /**
   * Opens this app's details page rather than a battery-specific screen; the package URI selects
   * the app.
   */
  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    try {
      context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("BATTERY_SETTINGS", error)
    }
  }

  /**
   * Falls back to the main settings screen only when no activity handles notification settings;
   * any other failure rejects.
   */
  @ReactMethod
  fun openStatusBarSettings(promise: Promise) {
    try {
      val notificationIntent = Intent(Settings.ACTION_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        context.startActivity(notificationIntent)
      } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("STATUS_BAR_SETTINGS", error)
    }
  }

  /**
   * Tries screens from most to least specific and resolves on the first that launches. On API 26
   * and later, when app notifications are on but the service channel is blocked, the channel's own
   * page comes first, then the app notification page. The app details page is always last. If
   * every launch throws, it rejects with a message for the user.
   */
  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
    val appUri = Uri.parse("package:${context.packageName}")
    val destinations = mutableListOf<Intent>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // runCatching treats any failure as not blocked, so the channel page is simply skipped.
      val channelBlocked = runCatching {
        notifications.areNotificationsEnabled() &&
          notifications.getNotificationChannel(BeldaViaService.CHANNEL_ID)?.importance == NotificationManager.IMPORTANCE_NONE
      }.getOrDefault(false)
      if (channelBlocked) {
        destinations += Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .putExtra(Settings.EXTRA_CHANNEL_ID, BeldaViaService.CHANNEL_ID)
      }
      destinations += Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    }
    destinations += Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appUri)
    for (destination in destinations) {
      try {
        context.startActivity(destination.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(null)
        return
      } catch (_: Exception) {
      }
    }
    promise.reject("NOTIFICATION_SETTINGS", "Open phone Settings, Apps, Pin Shift, Notifications and allow notifications.")
  }

  /**
   * Reports "connected" only when the active network has VPN transport. With no active network the
   * capabilities are null and the result is "disconnected". Any exception resolves "unknown"
   * rather than rejecting.
   */
  @ReactMethod
  fun vpnStatus(promise: Promise) {
    try {
      val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
      promise.resolve(
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) "connected"
        else "disconnected"
      )
    } catch (_: Exception) {
      promise.resolve("unknown")
    }
  }

  @ReactMethod
  fun openVpnSettings(promise: Promise) {
    try {
      try {
        context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("VPN_SETTINGS", error)
    }
  }

  /**
   * Opens developer options with extras that ask the settings app to focus the mock_location_app
   * entry. Falls back to the main settings screen if no activity handles developer settings.
   */
  @ReactMethod
  fun openDeveloperSettings(promise: Promise) {
    try {
      val focus = "mock_location_app"
      val fragmentArgs = Bundle().apply {
        putString(":settings:fragment_args_key", focus)
      }
      val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(":settings:fragment_args_key", focus)
        .putExtra(":settings:show_fragment_args", fragmentArgs)
      try {
        context.startActivity(intent)
      } catch (_: ActivityNotFoundException) {
        context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("SETTINGS", error)
    }
  }

  @ReactMethod
  fun openAboutPhone(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("SETTINGS", error)
    }
  }

  /**
   * Refuses to start unless this app is the selected mock location app, clears the service's
   * previous error, then sends a "start" intent, as a foreground service on API 26 and later.
   * Resolving only means the intent was sent, not that the service is running; isActive and
   * lastError report that.
   */
  @ReactMethod
  fun start(lat: Double, lon: Double, promise: Promise) {
    try {
      if (!selected()) throw SecurityException("Select Pin Shift as mock location app")
      BeldaViaService.lastError = null
      val intent = Intent(context, BeldaViaService::class.java)
        .putExtra("lat", lat)
        .putExtra("lon", lon)
        .setAction("start")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      else context.startService(intent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("START", error)
    }
  }

  /**
   * Sends new coordinates with action "update" through plain startService, unlike start, which
   * uses the foreground variant on API 26 and later.
   */
  @ReactMethod
  fun update(lat: Double, lon: Double, promise: Promise) {
    try {
      context.startService(
        Intent(context, BeldaViaService::class.java)
          .putExtra("lat", lat)
          .putExtra("lon", lon)
          .setAction("update")
      )
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("UPDATE", error)
    }
  }

  /**
   * Sends the "stop" action; the promise resolves once the intent is handed to the system.
   */
  @ReactMethod
  fun stop(promise: Promise) {
    try {
      context.startService(Intent(context, BeldaViaService::class.java).setAction("stop"))
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("STOP", error)
    }
  }
}
