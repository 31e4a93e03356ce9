// Stand-in for a TV device's UiModeManager in Robolectric: reports the UI mode type of the
// configuration the test runs in (e.g. @Config(qualifiers = "television")), as the system does;
// Robolectric's own shadow always reports UI_MODE_TYPE_UNDEFINED. Use it with
// @Config(shadows = [TelevisionUiModeManager::class]).
package stubs.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.content.res.Resources
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUIModeManager

@Implements(UiModeManager::class)
class TelevisionUiModeManager : ShadowUIModeManager() {
    @Implementation
    override fun getCurrentModeType(): Int =
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
}
