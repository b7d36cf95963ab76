/*
 * Tests runs of BeldaViaService driven by the module's start, update and stop calls and by the
 * notification's Stop action, with Host delivering the service intents and the fused client
 * holding the mock state. The tests cover the foreground notifications, the wake lock and the fix
 * sent again each second. They also check that a start is refused without the mock location app,
 * that bad coordinates end the run, that an update alone starts nothing and that a sticky restart
 * resumes. google() keeps only the last line of check's report, the fused provider line.
 */
package app.beldavia.mobile

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.provider.Settings
import com.google.android.gms.location.LocationServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
  private val host = Host()
  private val module = host.module
  private val notifications = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun google(lat: Double, lon: Double) = (host.call { module.check(lat, lon, it) }.value as String).lines().last()
  private fun active() = host.call(0) { module.isActive(it) }.value
  private fun lastError() = host.call(0) { module.lastError(it) }.value

  @After
  fun tearDown() {
    host.service?.destroy()
  }

  @Test
  fun startRunsUntilStopped() {
    host.select()
    assertNull(host.call { module.start(48.8584, 2.2945, it) }.code)
    val service = host.service!!.get()
    // The foreground notification first reads "…starting simulation"; the run then posts
    // notification 101 as "…is running".
    assertTrue(shadowOf(service).lastForegroundNotification.extras.getString("android.title")!!.endsWith("starting simulation"))
    assertEquals(true, active())
    assertTrue(shadowOf(notifications).getNotification(101).extras.getString("android.title")!!.endsWith("is running"))
    assertEquals("google: 0 m from chosen place, mock=true", google(48.8584, 2.2945))
    // The run holds a wake lock until it stops.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // The point goes out again every second.
    val fused = LocationServices.getFusedLocationProviderClient(host.app)
    // The send time of the current mock fix; host.android() idles for 2 s, so a repeat must set a
    // newer one.
    val sent = fused.lastLocation.result!!.elapsedRealtimeNanos
    host.android()
    assertTrue(fused.lastLocation.result!!.elapsedRealtimeNanos > sent)

    host.call { module.update(48.86, 2.35, it) }
    assertEquals("google: 0 m from chosen place, mock=true", google(48.86, 2.35))

    host.call { module.stop(it) }
    assertEquals(false, active())
    // Stopping makes the service stop itself, so Host destroys it and clears the field.
    assertNull(host.service)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(notifications.activeNotifications.isEmpty())
  }

  @Test
  fun notificationStopActionEndsTheRun() {
    host.select()
    host.call { module.start(48.0, 2.0, it) }
    // Sending the Stop action queues a service intent, and host.android() delivers it.
    shadowOf(notifications).getNotification(101).actions.single { it.title == "Stop" }.actionIntent.send()
    host.android()
    assertEquals(false, active())
    assertNull(host.service)
  }

  @Test
  fun startNeedsTheMockLocationApp() {
    // With the app op errored, start rejects and no service is created.
    assertEquals("START", host.call { module.start(48.0, 2.0, it) }.code)
    assertNull(host.service)
    // Picked by the legacy setting only: the fused provider refuses mock mode, and the run stops.
    Settings.Secure.putString(host.app.contentResolver, "mock_location", host.app.packageName)
    host.call { module.start(48.0, 2.0, it) }
    assertEquals(false, active())
    // The message is the SecurityException that setMockMode gives when the app op is not allowed.
    assertEquals("app.beldavia.mobile is not the mock location app", lastError())
    assertNull(host.service)
  }

  @Test
  fun invalidCoordinatesStopTheRun() {
    host.select()
    // NaN, a latitude above 90 and a longitude below -180 each end the run with the same message.
    for (point in listOf(doubleArrayOf(Double.NaN, 2.0), doubleArrayOf(91.0, 2.0), doubleArrayOf(48.0, -181.0))) {
      host.call { module.start(point[0], point[1], it) }
      assertEquals("The selected coordinates are invalid.", lastError())
      assertEquals(false, active())
      assertNull(host.service)
    }
  }

  @Test
  fun updateBeforeStartStartsNothing() {
    host.select()
    // An update with no run must not start a service or post a notification.
    host.call { module.update(48.0, 2.0, it) }
    assertEquals(false, active())
    assertNull(host.service)
    assertTrue(notifications.activeNotifications.isEmpty())
  }

  @Test
  fun stickyRestartResumesARequestedRun() {
    host.select()
    host.call { module.start(48.0, 2.0, it) }
    // The process dies with the run requested; the system restarts the sticky service with no intent.
    host.service!!.destroy()
    val restarted = Robolectric.buildService(BeldaViaService::class.java).create()
    host.service = restarted
    // A null intent while a run is requested returns START_STICKY and resumes at the point given
    // to start.
    assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1))
    host.android()
    assertEquals(true, active())
    assertEquals("google: 0 m from chosen place, mock=true", google(48.0, 2.0))

    host.call { module.stop(it) }
    val idle = Robolectric.buildService(BeldaViaService::class.java).create()
    // With no run requested, it returns START_NOT_STICKY and stops itself.
    assertEquals(Service.START_NOT_STICKY, idle.get().onStartCommand(null, 0, 1))
    assertTrue(shadowOf(idle.get()).isStoppedBySelf)
  }
}
