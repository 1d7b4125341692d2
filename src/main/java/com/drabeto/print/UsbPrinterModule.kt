/*
 * Exposes a React Native module that opens an attached USB device and writes raw bytes to it.
 * connect picks a device and, if permission is missing, runs a broadcast round-trip through the
 * system dialog before calling openDevice. openDevice stores a connection and a bulk OUT endpoint
 * in two shared fields. printBytes reads both fields, so it only works after a successful connect,
 * and disconnect clears them. Each method reports its outcome to JS through its promise.
 */
package com.drabeto.print

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

/**
 * Talks to a plugged-in printer over the raw USB interface.
 *
 * Flow:
 *   1. connect()    -> asks Android for USB permission (one system dialog the
 *                      first time) and opens the printer.
 *   2. printBytes() -> writes raw bytes straight to the printer.
 */
class UsbPrinterModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val ACTION_USB_PERMISSION =
        "com.drabeto.print.USB_PERMISSION"
  }

  /**
   * Set together with endpoint only when openDevice finds a bulk OUT endpoint; printBytes rejects
   * unless both are non-null.
   */
  private var connection: UsbDeviceConnection? = null
  private var endpoint: UsbEndpoint? = null

  /**
   * JS code reaches this module under this name.
   */
  override fun getName(): String = "UsbPrinter"

  /**
   * Looked up from the context on every access rather than cached.
   */
  private val usbManager: UsbManager
    get() =
        reactApplicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

  @ReactMethod
  fun connect(promise: Promise) {
    val devices = usbManager.deviceList
    if (devices.isEmpty()) {
      promise.reject("NO_DEVICE", "No USB device found - check the cable")
      return
    }

    // Take the first attached device.
    val device = devices.values.first()

    // With permission already granted the device opens at once and no dialog appears.
    if (usbManager.hasPermission(device)) {
      openDevice(device, promise)
      return
    }

    // Ask for permission - Android shows its own one-time USB dialog.
    val flags =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // From Android S a PendingIntent must state its mutability; mutable lets the system
            // add the device and grant result to the broadcast.
            PendingIntent.FLAG_MUTABLE
        else 0
    // Setting the package makes the intent explicit, so the broadcast is delivered only to this
    // app.
    val intent =
        Intent(ACTION_USB_PERMISSION).setPackage(reactApplicationContext.packageName)
    val permissionIntent = PendingIntent.getBroadcast(reactApplicationContext, 0, intent, flags)

    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, i: Intent) {
        // Other actions are ignored; the receiver then unregisters itself, swallowing the error if
        // it is already gone, so repeated connect calls don't stack receivers.
        if (i.action != ACTION_USB_PERMISSION) return
        try {
          reactApplicationContext.unregisterReceiver(this)
        } catch (_: Exception) {}
        // Permission is queried again rather than read from the intent's extras; a denial rejects
        // with NO_PERMISSION.
        if (usbManager.hasPermission(device)) {
          openDevice(device, promise)
        } else {
          promise.reject("NO_PERMISSION", "USB permission denied - tap Allow when prompted")
        }
      }
    }

    val filter = IntentFilter(ACTION_USB_PERMISSION)
    // From Android 13 a runtime receiver must declare whether it is exported; not exported keeps
    // other apps from sending it this action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactApplicationContext.registerReceiver(
          receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      reactApplicationContext.registerReceiver(receiver, filter)
    }
    // The receiver is registered before this call so the reply cannot arrive unheard; on this path
    // only the receiver settles the promise.
    usbManager.requestPermission(device, permissionIntent)
  }

  private fun openDevice(device: UsbDevice, promise: Promise) {
    // Replaces an open connection.
    connection?.close()
    // endpoint keeps its old value here, but with connection null printBytes still rejects until a
    // new pair is stored.
    connection = null
    val conn = usbManager.openDevice(device)
    // A null connection reuses the NO_PERMISSION code, so JS cannot tell it apart from a denial.
    if (conn == null) {
      promise.reject("NO_PERMISSION", "Could not open USB device")
      return
    }

    // Claim interfaces in turn until one has a bulk OUT endpoint the printer
    // can receive raw bytes on.
    for (i in 0 until device.interfaceCount) {
      val intf = device.getInterface(i)
      // Passing true lets Android detach a kernel driver holding the interface; interfaces that
      // cannot be claimed are skipped.
      if (!conn.claimInterface(intf, true)) continue
      for (j in 0 until intf.endpointCount) {
        val ep = intf.getEndpoint(j)
        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
            ep.direction == UsbConstants.USB_DIR_OUT) {
          // The first match wins: an interface listing bulk IN then bulk OUT stores the OUT one.
          connection = conn
          endpoint = ep
          promise.resolve("connected")
          return
        }
      }
    }

    // Reached when no claimed interface has a bulk OUT endpoint; the connection is closed rather
    // than kept half-open.
    conn.close()
    promise.reject("NO_ENDPOINT", "Printer found but no usable endpoint")
  }

  @ReactMethod
  fun printBytes(data: ReadableArray, promise: Promise) {
    val conn = connection
    val ep = endpoint
    if (conn == null || ep == null) {
      promise.reject("NOT_CONNECTED", "Connect printer first")
      return
    }

    // Each JS number keeps only its low 8 bits: 27 stays 0x1B, 255 becomes 0xFF and 256 becomes 0.
    val bytes = ByteArray(data.size()) { i -> data.getInt(i).toByte() }
    // The whole array goes in one transfer with a 5000 ms timeout; the result is the byte count
    // sent, or negative on failure.
    val sent = conn.bulkTransfer(ep, bytes, bytes.size, 5000)
    // A partial count, such as 40 of 64 bytes, still resolves and is passed back to JS.
    if (sent >= 0) promise.resolve(sent)
    else promise.reject("PRINT_FAILED", "Transfer failed ($sent)")
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    // Resolves even when nothing was open, so a second call also succeeds.
    connection?.close()
    connection = null
    endpoint = null
    promise.resolve("disconnected")
  }
}
