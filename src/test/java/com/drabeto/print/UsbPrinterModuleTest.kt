package com.drabeto.print

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInPrinter

@RunWith(RobolectricTestRunner::class)
class UsbPrinterModuleTest {
  private val settled = mutableListOf<String>()
  private val promise = promise { settled += it.substringBefore(':') }
  private val module = usbPrinter()

  @Test
  fun printsToAPrinterWithPermission() {
    StandInPrinter.plugIn(StandInPrinter.printer(), hasPermission = true)
    module.connect(promise)
    module.connect(promise)
    // The 256 is expected to arrive as 0x00 and the 255 as 0xFF, keeping each value's low eight
    // bits, and the resolve gives the count, 5.
    module.printBytes(JavaOnlyArray.of(27, 64, 72, 256, 255), promise)
    module.disconnect(promise)
    module.printBytes(JavaOnlyArray.of(27), promise)
    assertEquals(listOf("connected", "connected", "5", "disconnected", "NOT_CONNECTED"), settled)
    assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x48, 0x00, 0xFF.toByte()), StandInPrinter.received.toByteArray())
    assertEquals(2, StandInPrinter.closed)
  }

  @Test
  fun connectRejectsWithoutAUsableDevice() {
    module.connect(promise)
    StandInPrinter.plugIn(StandInPrinter.inOnly(), hasPermission = true)
    module.connect(promise)
    assertEquals(listOf("NO_DEVICE", "NO_ENDPOINT"), settled)
    assertEquals(1, StandInPrinter.closed)
  }

  @Test
  fun connectWaitsForTheUsersAnswer() {
    StandInPrinter.plugIn(StandInPrinter.printer(), hasPermission = false)
    module.connect(promise)
    // Without permission, connect settles nothing until the dialog is answered.
    assertEquals(listOf<String>(), settled)
    StandInPrinter.answer(allow = false)
    module.connect(promise)
    StandInPrinter.answer(allow = true)
    assertEquals(listOf("NO_PERMISSION", "connected"), settled)
  }

  @Test
  fun printRejectsWhenTheTransferFails() {
    val printer = StandInPrinter.printer()
    StandInPrinter.plugIn(printer, hasPermission = true)
    module.connect(promise)
    StandInPrinter.unplug(printer)
    module.printBytes(JavaOnlyArray.of(27), promise)
    assertEquals(listOf("connected", "PRINT_FAILED"), settled)
  }
}
