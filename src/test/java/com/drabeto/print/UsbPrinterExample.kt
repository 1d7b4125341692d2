package com.drabeto.print

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInPrinter

/** The README's example: React Native's part, on the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
class UsbPrinterExample {
  @Test
  fun run() {
    StandInPrinter.plugIn(StandInPrinter.printer(), hasPermission = false)
    val module = usbPrinter()
    var connected = false
    module.connect(promise { println(it); connected = it == "connected" })
    StandInPrinter.answer(allow = System.getProperty("allow") != "false")
    if (!connected) return
    val text = System.getProperty("text") ?: "Hello, printer"
    module.printBytes(JavaOnlyArray.from(text.toByteArray().map { it.toInt() }), promise(::println))
    println("printer received: " + StandInPrinter.received)
    module.disconnect(promise(::println))
  }
}

/** As React Native does: the module named "UsbPrinter" that UsbPrinterPackage gives. */
fun usbPrinter(): UsbPrinterModule =
    UsbPrinterPackage()
        .createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))
        .single { it.name == "UsbPrinter" } as UsbPrinterModule

/** A JavaScript Promise: hands on each resolve as "value" and each reject as "CODE: message". */
fun promise(settle: (String) -> Unit): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
      settle(if (m.name == "resolve") "${args[0]}" else "${args[0]}: ${args.getOrNull(1)}")
      null
    } as Promise
