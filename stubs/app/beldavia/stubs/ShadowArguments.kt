// Stand-in for the native part of React Native's Arguments: on a device createMap() builds a
// JNI-backed WritableNativeMap, whose libraries exist only for Android. This Robolectric shadow
// returns React Native's own pure-Java JavaOnlyMap instead.
package app.beldavia.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
