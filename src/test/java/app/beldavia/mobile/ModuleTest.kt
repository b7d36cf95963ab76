/*
 * Tests each promise-based method of the module through Host: what the package gives, the location
 * switch and the settings dialog flow with its rejection codes, the mock-app and developer-option
 * checks, the settings screens and their fallbacks, the per-provider report, the background status
 * and the VPN status. JUnit makes a new instance for each test, so each test gets a fresh Host.
 * Calls that settle at once pass 0 seconds. Those that wait on Tasks or start a service keep
 * Host's default of 2.
 */
package app.beldavia.mobile

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val host = Host()
  private val module = host.module

  // A run left up, also by a failed assertion, would keep the fused mock state for the next test.
  @After
  fun tearDown() {
    // The safe call skips this when no run is up.
    host.service?.destroy()
  }

  @Test
  fun packageGivesOneModuleAndNoViews() {
    val modules = BeldaViaPackage().createNativeModules(host.context)
    // The module's name must be exactly BeldaViaSimulation.
    assertEquals(listOf("BeldaViaSimulation"), modules.map { it.name })
    assertTrue(BeldaViaPackage().createViewManagers(host.context).isEmpty())
  }

  @Test
  fun locationEnabledFollowsTheSwitch() {
    host.locationOn(false)
    assertEquals(false, host.call(0) { module.locationEnabled(it) }.value)
    host.locationOn(true)
    assertEquals(true, host.call(0) { module.locationEnabled(it) }.value)
  }

  @Test
  fun enableLocationResolvesWithTheDialogOutcome() {
    host.locationOn(true)
    // With location already on, the call resolves true at once.
    assertEquals(true, host.call(0) { module.enableLocation(it) }.value)
    // The dialog's outcome counts only when it returned OK and location is on now.
    for ((result, on) in listOf(Activity.RESULT_OK to true, Activity.RESULT_CANCELED to true, Activity.RESULT_OK to false)) {
      host.locationOn(false)
      host.screens.clear()
      val answer = host.call { module.enableLocation(it) }
      // With location off, the settings check fails with a resolution that opens the location
      // source settings, so that action is the screen recorded.
      assertEquals(listOf(Settings.ACTION_LOCATION_SOURCE_SETTINGS), host.screens)
      // The promise waits for the activity result.
      assertFalse(answer.settled)
      host.locationOn(on)
      // The result comes with 7419, the request code the module handles; each case also switches
      // location first, because the outcome reads it again.
      host.context.onActivityResult(host.activity, 7419, result, null)
      // OK and on gives true; CANCELED and on gives false; OK and off gives false.
      assertEquals(result == Activity.RESULT_OK && on, answer.value)
    }
  }

  @Test
  fun enableLocationRejects() {
    host.locationOn(false)
    // Left pending because location is off.
    val pending = host.call { module.enableLocation(it) }
    // A second request while one is pending rejects at once.
    assertEquals("LOCATION_BUSY", host.call { module.enableLocation(it) }.code)
    // invalidate rejects the pending request.
    module.invalidate()
    assertEquals("LOCATION_CLOSED", pending.code)
    // A context that was never resumed has no current activity.
    val detached = BeldaViaPackage().createNativeModules(BridgeReactContext(host.app)).single() as BeldaViaModule
    assertEquals("LOCATION_ACTIVITY", host.call { detached.enableLocation(it) }.code)
    // Both Hosts share the one application, so location is still off; only this Host's activity
    // throws when the resolution is started.
    val other = Host()
    shadowOf(other.activity).setThrowIntentSenderException(true)
    assertEquals("LOCATION_SETTINGS_UNAVAILABLE", other.call { other.module.enableLocation(it) }.code)
  }

  @Test
  fun setupChecks() {
    // Host starts with the app op errored and no legacy setting.
    assertEquals(false, host.call(0) { module.isSelected(it) }.value)
    // The legacy secure mock_location setting naming this package counts as selected.
    Settings.Secure.putString(host.app.contentResolver, "mock_location", host.app.packageName)
    assertEquals(true, host.call(0) { module.isSelected(it) }.value)
    Settings.Secure.putString(host.app.contentResolver, "mock_location", null)
    // With the legacy setting cleared, the app op at MODE_ALLOWED is enough on its own.
    host.select()
    assertEquals(true, host.call(0) { module.isSelected(it) }.value)
    for (enabled in listOf(0, 1)) {
      Settings.Global.putInt(host.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, enabled)
      assertEquals(enabled == 1, host.call(0) { module.developerOptionsEnabled(it) }.value)
    }
  }

  @Test
  fun settingsScreensOpen() {
    // The order matters: battery opens app details, the status bar opens notification settings,
    // and notifications open the app's notification settings.
    host.call(0) { module.openLocationSettings(it) }
    host.call(0) { module.openBatterySettings(it) }
    host.call(0) { module.openStatusBarSettings(it) }
    host.call(0) { module.openNotificationSettings(it) }
    host.call(0) { module.openVpnSettings(it) }
    host.call(0) { module.openDeveloperSettings(it) }
    host.call(0) { module.openAboutPhone(it) }
    assertEquals(
      listOf(
        Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Settings.ACTION_NOTIFICATION_SETTINGS,
        Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        Settings.ACTION_VPN_SETTINGS,
        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        Settings.ACTION_DEVICE_INFO_SETTINGS,
      ),
      host.screens,
    )
  }

  @Test
  fun settingsScreensFallBack() {
    // Intents that no activity resolves now throw when started; notification settings has no
    // fallback and rejects.
    shadowOf(host.app).checkActivities(true)
    assertEquals("NOTIFICATION_SETTINGS", host.call(0) { module.openNotificationSettings(it) }.code)
    for (action in listOf(Settings.ACTION_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS)) {
      // Only these two actions resolve, so the status bar and developer settings fall back to
      // ACTION_SETTINGS, and VPN falls back to wireless settings.
      shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(action), ResolveInfo())
    }
    host.call(0) { module.openStatusBarSettings(it) }
    host.call(0) { module.openVpnSettings(it) }
    host.call(0) { module.openDeveloperSettings(it) }
    assertEquals(listOf(Settings.ACTION_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS), host.screens)
  }

  @Test
  fun notificationSettingsOfferTheSwitchedOffChannelFirst() {
    val notifications = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // IMPORTANCE_NONE is a channel that has been switched off, so its own settings screen opens
    // instead of the app's.
    notifications.createNotificationChannel(
      NotificationChannel(BeldaViaService.CHANNEL_ID, "Running", NotificationManager.IMPORTANCE_NONE),
    )
    host.call(0) { module.openNotificationSettings(it) }
    assertEquals(listOf(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), host.screens)
  }

  @Test
  fun checkReportsEachProvider() {
    val manager = host.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // 0.0015° of latitude north of 48.0, 2.0 is about 166 m; network holds no fix, and the fused
    // line shows the newest fix, this GPS fix, with mock mode off.
    shadowOf(manager).setLastKnownLocation(
      LocationManager.GPS_PROVIDER,
      Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.0015; longitude = 2.0 },
    )
    assertEquals(
      "gps: 166 m from chosen place, mock=false\nnetwork: no location\ngoogle: 166 m from chosen place, mock=false",
      host.call { module.check(48.0, 2.0, it) }.value,
    )
  }

  @Test
  fun backgroundStatusReadsTheDevice() {
    val status = host.call { module.backgroundStatus(it) }.value as ReadableMap
    assertEquals(
      setOf("batteryUnrestricted", "notificationsEnabled", "notificationMinimized", "notificationPosted", "manufacturer"),
      status.toHashMap().keys,
    )
    // No run has posted a notification yet.
    assertFalse(status.getBoolean("notificationPosted"))
    assertTrue(status.getBoolean("notificationsEnabled"))
    // The app must be picked before start, and the run it starts posts the notification.
    host.select()
    host.call { module.start(48.0, 2.0, it) }
    assertTrue((host.call { module.backgroundStatus(it) }.value as ReadableMap).getBoolean("notificationPosted"))
    shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
    assertFalse((host.call { module.backgroundStatus(it) }.value as ReadableMap).getBoolean("notificationsEnabled"))
  }

  @Test
  fun vpnStatusFollowsTheTransport() {
    // The default active network has no VPN transport.
    assertEquals("disconnected", host.call(0) { module.vpnStatus(it) }.value)
    val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // Giving the active network a VPN transport makes the status connected.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
    assertEquals("connected", host.call(0) { module.vpnStatus(it) }.value)
  }
}
