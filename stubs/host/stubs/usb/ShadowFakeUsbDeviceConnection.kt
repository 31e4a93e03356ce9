/*
 * Routes a connection's control and bulk transfers to the FakeUsbStick registered under its
 * device's name, ignoring timeouts and control value and index; interface claims and releases
 * always succeed.
 */
package stubs.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * A stand-in for the kernel's USB device file behind a [UsbDeviceConnection] (Robolectric's own
 * shadow only collects bulk out data): routes the connection's transfers to the [FakeUsbStick]
 * of its device. Tests use it through `@Config(shadows = [...])`.
 */
@Implements(UsbDeviceConnection::class)
class ShadowFakeUsbDeviceConnection {

    @RealObject
    private lateinit var connection: UsbDeviceConnection

    private val stick: FakeUsbStick
        get() = FakeUsbStick.of(ReflectionHelpers.getField<UsbDevice>(connection, "mDevice"))

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface): Boolean = true

    @Implementation
    protected fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int,
                                  buffer: ByteArray?, length: Int, timeout: Int): Int =
        stick.controlTransfer(requestType, request, buffer, length)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int,
                               timeout: Int): Int {
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) stick.bulkIn(buffer, offset, length)
        else stick.bulkOut(buffer, offset, length)
    }

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}
