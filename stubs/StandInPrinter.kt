// Stand-in, no part of the module: a USB printer and Android's USB permission dialog on
// Robolectric's USB host, for the example and the tests.
package stubs

import android.app.PendingIntent
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager

object StandInPrinter {
  internal val usbManager: UsbManager
    get() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

  /** A printer-class interface (7) with a bulk OUT and a bulk IN endpoint. */
  fun printer() = device(7, UsbEndpoint(0x01, 2, 64, 0), UsbEndpoint(0x81, 2, 64, 0))

  /** A device whose only endpoint is bulk IN. */
  fun inOnly() = device(255, UsbEndpoint(0x81, 2, 64, 0))

  private fun device(interfaceClass: Int, vararg endpoints: UsbEndpoint): UsbDevice {
    val intf = UsbInterface(0, 0, "printer", interfaceClass, 1, 2)
    intf.setEndpoints(arrayOf(*endpoints))
    val config = UsbConfiguration(1, "default", 0x80, 50)
    config.setInterfaces(arrayOf(intf))
    return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Stand-in", "Printer",
        "1.0", arrayOf(config), "1", false, false, false, false, false).build(IUsbSerialReader.Default())
  }

  /** Every byte that bulk transfers sent to the printer since it was plugged in. */
  val received = ByteArrayOutputStream()

  /** Connections closed since the printer was plugged in. */
  var closed = 0

  /** The permission request that the dialog shows. */
  internal var request: Pair<UsbDevice, PendingIntent>? = null

  fun plugIn(device: UsbDevice, hasPermission: Boolean) {
    received.reset()
    closed = 0
    shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
  }

  fun unplug(device: UsbDevice) = shadowOf(usbManager).removeUsbDevice(device)

  /** Taps Allow or Deny on the open dialog; Android then sends the app's PendingIntent. */
  fun answer(allow: Boolean) {
    val (device, reply) = checkNotNull(request) { "no dialog is open" }
    request = null
    if (allow) usbManager.grantPermission(device)
    reply.send()
    shadowOf(Looper.getMainLooper()).idle()
  }
}

/** Keeps the permission request in place of the system dialog. */
@Implements(UsbManager::class)
class Dialog : ShadowUsbManager() {
  @Implementation
  protected fun requestPermission(device: UsbDevice, reply: PendingIntent) {
    StandInPrinter.request = device to reply
  }
}

@Implements(UsbDeviceConnection::class)
class PrinterConnection : ShadowUsbDeviceConnection() {
  /** Keeps what is sent; fails (-1) once nothing is plugged in. */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    if (StandInPrinter.usbManager.deviceList.isEmpty()) return -1
    StandInPrinter.received.write(buffer, 0, length)
    return length
  }

  @Implementation
  protected fun close() { StandInPrinter.closed++ }
}
