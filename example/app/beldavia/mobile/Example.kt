/*
 * Drives the BeldaVia native module under Robolectric without React Native's runtime. Host builds
 * an application, a resumed activity and a bridge context, and takes the package's only module.
 * After each call it feeds every queued service intent to a single BeldaViaService controller,
 * advances the main looper and records the actions of the activities that were started. Answer
 * gives each call a proxy Promise that records how it settled. Example reads semicolon-separated
 * calls from a system property, finds each @ReactMethod by name, invokes it with Double arguments
 * and the Promise, and prints the outcome and the screens opened.
 */
package app.beldavia.mobile

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Does the React Native host's part: a context resumed with an activity, the module that the
 * package gives, and Android's part after each call (service intents, screens, the main looper).
 */
class Host {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * onHostResume makes the activity the context's current one; a context never resumed has none,
   * which ModuleTest uses to get LOCATION_ACTIVITY.
   */
  val context = BridgeReactContext(app).apply { onHostResume(activity) }
  /**
   * single() throws unless the package gives exactly one module.
   */
  val module = BeldaViaPackage().createNativeModules(context).single() as BeldaViaModule
  /**
   * The one live service, or null when no run is up. The first queued intent sets it,
   * destroyStopped clears it once the service stops itself, and the tests' tearDown destroys what
   * is left.
   */
  var service: ServiceController<BeldaViaService>? = null
  val screens = mutableListOf<String>()
  /**
   * The start id counts up across all of this Host's intents, 1, 2, 3…, as the system's start ids
   * do.
   */
  private var startId = 0

  init {
    // As on a device, no mock location app is picked until Developer options pick one.
    select(false)
  }

  /** Picks this app as the mock location app by the app op, or unpicks it, as Developer options do. */
  fun select(picked: Boolean = true) = (app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager).setMode(
    AppOpsManager.OPSTR_MOCK_LOCATION,
    Process.myUid(),
    app.packageName,
    if (picked) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
  )

  fun locationOn(on: Boolean) =
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(on)

  /** Makes a call with a Promise of its own, then does Android's part. */
  fun call(seconds: Long = 2, method: (Promise) -> Unit) = Answer().also {
    // The Promise is handed over before android() runs, so an outcome that only comes from service
    // or looper work is still recorded; a pending Answer is returned as it is.
    method(it.promise)
    android(seconds)
  }

  /** Hands the sent service intents to the service, runs the main looper, and notes the screens opened. */
  fun android(seconds: Long = 2) {
    // Drains every queued startService intent, including those the service sends while it handles
    // an earlier one.
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      // The first intent creates the service; later intents reach that same instance, as on a
      // device.
      val controller = service ?: Robolectric.buildService(BeldaViaService::class.java, intent).create()
      service = controller
      controller.get().onStartCommand(intent, 0, ++startId)
      // Destroying the service right after a stopSelf lets the next intent create a fresh one.
      destroyStopped()
    }
    // Advances the clock by seconds and runs the main-looper tasks due in that time; with 0 it
    // runs only what is due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    destroyStopped()
    // Records the action of each started activity in order; a null action is recorded as "null".
    while (true) screens += (shadowOf(app).nextStartedActivity ?: break).action.toString()
  }

  private fun destroyStopped() {
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
      it.destroy()
      service = null
    }
  }
}

/** React Native's PromiseImpl needs JNI to reject, so each call gets this Promise, which keeps its outcome. */
class Answer {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  /**
   * One handler serves every Promise method: resolve stores its argument, and any other method
   * counts as a reject.
   */
  val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    settled = true
    if (method.name == "resolve") value = args[0]
    else {
      // A reject's first String is its code, and its second String, or else the Throwable's
      // message, is its message; reject("LOCATION_BUSY", "…") gives code LOCATION_BUSY.
      val strings = args.filterIsInstance<String>()
      code = strings.first()
      message = strings.getOrNull(1) ?: args.filterIsInstance<Throwable>().firstOrNull()?.message
    }
    // Promise methods return nothing, so null is what the proxy hands back.
    null
  } as Promise

  override fun toString() = if (!settled) "pending" else if (code == null) "resolved $value" else "rejected $code $message"
}

/** Runs the calls in the system property calls, e.g. -Dcalls="isSelected; start 48.8584 2.2945; stop". */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    // The device as the user has set it up: location on, this app picked as mock location app.
    Settings.Global.putInt(host.app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
    host.locationOn(true)
    host.select()
    // "isSelected; start 48.8584 2.2945; stop" gives three calls; blank pieces are dropped, and
    // without the property nothing runs.
    for (call in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val words = call.split(Regex("\\s+"))
      // first() throws when no @ReactMethod has that name.
      val method = host.module.javaClass.methods.first { it.name == words[0] && it.isAnnotationPresent(ReactMethod::class.java) }
      val opened = host.screens.size
      // Every word after the name is parsed as a Double and the Promise goes last, so "start
      // 48.8584 2.2945" calls start(48.8584, 2.2945, promise); a word that is not a number throws.
      val answer = host.call { method.invoke(host.module, *words.drop(1).map { it.toDouble() }.toTypedArray(), it) }
      println("${words[0]}: $answer")
      // Only the screens opened by this call are printed, counted from the size taken before it.
      host.screens.drop(opened).forEach { println("  opened $it") }
    }
  }
}
