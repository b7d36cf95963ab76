// Stand-in for Google Play services' location API (com.google.android.gms.location), whose work is
// done by the Play services app, a host program that cannot run here. It holds only the members
// this project calls and works through Android's LocationManager and its own process-wide mock
// state. Tasks come from the real play-services-tasks, so listeners run on the main looper.
package com.google.android.gms.location

import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
}

// Device location on is all the settings check below asks of a request, so requests keep nothing.
class LocationRequest private constructor() {
  class Builder(priority: Int, intervalMillis: Long) {
    fun build() = LocationRequest()
  }
}

class LocationSettingsRequest private constructor() {
  class Builder {
    fun addLocationRequest(request: LocationRequest) = this
    /**
     * The flag is dropped here, while the real builder keeps it for the resolution dialog.
     */
    fun setAlwaysShow(show: Boolean) = this
    fun build() = LocationSettingsRequest()
  }
}

class LocationSettingsResponse

object LocationServices {
  @JvmStatic fun getSettingsClient(context: Context) = SettingsClient(context)

  @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

private fun locationManager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

class SettingsClient(private val context: Context) {
  /** Succeeds when device location is on; otherwise offers the location settings as the resolution. */
  fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
    if (locationManager(context).isLocationEnabled) return Tasks.forResult(LocationSettingsResponse())
    // The resolution here opens the system location settings screen; the real client's resolution
    // shows Play services' own dialog to turn location on.
    val settings = PendingIntent.getActivity(
      context,
      0,
      Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
      PendingIntent.FLAG_IMMUTABLE,
    )
    return Tasks.forException(
      ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)),
    )
  }
}

class FusedLocationProviderClient(private val context: Context) {
  /** While mock mode is on, the last mock fix; else the newest fix the device's providers hold. */
  val lastLocation: Task<Location?>
    get() = Tasks.forResult(
      if (mockMode) mockFix
      else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { locationManager(context).getLastKnownLocation(it) }
        .maxByOrNull { it.elapsedRealtimeNanos },
    )

  fun setMockMode(on: Boolean): Task<Void?> {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val allowed = appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
    if (allowed != AppOpsManager.MODE_ALLOWED) {
      return Tasks.forException(SecurityException("${context.packageName} is not the mock location app"))
    }
    mockMode = on
    if (!on) mockFix = null
    return Tasks.forResult(null)
  }

  fun setMockLocation(location: Location): Task<Void?> {
    if (!mockMode) return Tasks.forException(SecurityException("Mock mode is not on"))
    mockFix = Location(location).apply { isMock = true }
    return Tasks.forResult(null)
  }

  private companion object {
    @Volatile var mockMode = false
    @Volatile var mockFix: Location? = null
  }
}
