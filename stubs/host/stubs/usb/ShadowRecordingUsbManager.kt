package stubs.usb

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/**
 * A stand-in for the system's USB permission dialog (Robolectric's [ShadowUsbManager] drops
 * requestPermission): keeps each request, so a test can answer it through its PendingIntent as
 * the system would.
 */
@Implements(UsbManager::class)
class ShadowRecordingUsbManager : ShadowUsbManager() {

    val permissionRequests = mutableListOf<Pair<UsbDevice, PendingIntent>>()

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        permissionRequests += device to pi
    }
}
