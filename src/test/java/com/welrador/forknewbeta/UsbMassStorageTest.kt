/*
 * Exercises MainActivity's handling of USB mass-storage devices, using FakeUsbStick devices and
 * the shadows named in @Config, which record permission requests. Devices are added to the shadow
 * UsbManager with or without permission, and attach events arrive as broadcasts. A grant is
 * replayed by sending the PendingIntent taken from the recorded request. The latest toast is the
 * visible outcome checked once a device has been opened.
 */
package com.welrador.forknewbeta

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsbManager
import stubs.usb.FakeUsbStick
import stubs.usb.ShadowFakeUsbDeviceConnection
import stubs.usb.ShadowRecordingUsbManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFakeUsbDeviceConnection::class, ShadowRecordingUsbManager::class])
class UsbMassStorageTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the current UsbManager service instead of one
     * captured at construction.
     */
    private val usb get() = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)

    @Before
    fun setUp() {
        // Clears devices left behind by an earlier test.
        ShadowUsbManager.reset()
        // Keeps the start-up update check off the network.
        app.getSharedPreferences("apk_update_prefs", Context.MODE_PRIVATE)
            .edit().putLong("snooze_until_ms", Long.MAX_VALUE).commit()
    }

    /** Starts MainActivity; returns the permission requests its UsbManager gets. */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .let { Shadow.extract<ShadowRecordingUsbManager>(it.getSystemService(Context.USB_SERVICE)).permissionRequests }

    /**
     * Delivers the broadcast and then runs the main looper, so receivers have handled it before
     * the test checks.
     */
    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun attachedStickIsAskedForThenOpenedOnGrant() {
        val requests = start()
        val stick = FakeUsbStick("/dev/bus/usb/001/002", listOf(FakeUsbStick.mbrDisk(64, 0x0C, 0x83)))
        // The stick is added without permission, so an attach must lead to a permission request
        // rather than to opening the device.
        usb.addOrUpdateUsbDevice(stick.device, false)
        send(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick.device))
        // single() fails unless exactly one permission request was made.
        val (device, permissionIntent) = requests.single()
        assertEquals(stick.device, device)
        assertNull(ShadowToast.getLatestToast())

        // The system's answer goes through the app's PendingIntent, the device and result filled in.
        usb.addOrUpdateUsbDevice(device, true)
        // Extras added at send time are merged into the PendingIntent's intent, the same way the
        // system fills in its answer.
        permissionIntent.send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        shadowOf(Looper.getMainLooper()).idle()
        // The toast text doubles as the failure message, so a wrong toast shows up in the report.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" 2"))
    }

    @Test
    fun deviceOfAnotherClassIsIgnored() {
        // Same kind of disk, but reported with the HID device class.
        val hid = FakeUsbStick("/dev/bus/usb/001/003", listOf(FakeUsbStick.mbrDisk(64, 0x0C)),
            UsbConstants.USB_CLASS_HID)
        // The device is present before the activity starts, yet neither that nor the attach
        // broadcast may lead to a request or a toast.
        usb.addOrUpdateUsbDevice(hid.device, false)
        val requests = start()
        send(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hid.device))
        assertTrue(requests.isEmpty())
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun grantedReaderSkipsEmptySlotAndExtendedPartition() {
        // Two LUNs (GET MAX LUN answers 1): a card slot without medium, and a disk holding a FAT32,
        // an extended and a Linux partition.
        val reader = FakeUsbStick("/dev/bus/usb/002/002",
            listOf(null, FakeUsbStick.mbrDisk(96, 0x0C, 0x0F, 0x83)))
        // Permission is already held when the activity starts, so the reader is opened during
        // setup and no request is made.
        usb.addOrUpdateUsbDevice(reader.device, true)
        assertTrue(start().isEmpty())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" 2"))
    }
}
