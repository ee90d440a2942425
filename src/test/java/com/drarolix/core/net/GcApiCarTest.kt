/*
 * Covers garage, fuel, OBD and cockpit flows through GcApi, each test on a fresh account with its
 * own cars. The asserts go through the API's reads, such as activeVehicle, fuelPrices, obdLedger,
 * maintenance and insights, so they check what the stored data yields, not just what was sent.
 */
package com.drarolix.core.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Garage, fuel, OBD and what the cockpit derives, against the stand-in backend. */
class GcApiCarTest {

    @Test
    fun garageActiveCarAndThePlanLimit() = runBlocking {
        val (api, session) = StandIn.account()
        // With no car there is no active vehicle, and the first car created becomes active.
        assertNull(api.activeVehicle())
        val kia = api.createVehicle("Kia", "Ceed", 2019, "AA1234BB")
        val golf = api.createVehicle("Volkswagen", "Golf", 2015, null)
        assertEquals(kia.id, api.activeVehicle()?.id)
        // The unpaid plan holds two cars: the third is a 402 that raises the paywall.
        assertTrue(runCatching { api.createVehicle("Skoda", "Octavia", 2020, null) }.isFailure)
        // The refused create leaves a paywall value on the session.
        assertNotNull(session.paywall.value)

        api.setActiveVehicle(golf.id)
        assertEquals(golf.id, api.activeVehicle()?.id)
        val edited = api.updateVehicle(kia.id, "Kiwi", "AA0001BB", 88_000, "red", "diesel")
        assertEquals("Kiwi" to 88_000L, edited.label to edited.odometerKm)
        api.setVehicleStatus(golf.id, "sold")
        // Marking the active car sold removes it from active-status cars, and the active choice
        // falls back to the remaining one.
        assertEquals(listOf(kia.id), api.vehicles().filter { it.isActiveStatus() }.map { it.id })
        assertEquals(kia.id, api.activeVehicle()?.id)
        assertTrue(api.uploadCarPhoto(kia.id, png(4, 3)).metadata?.containsKey("photo_media_id") == true)
        assertTrue(api.catalogModels(api.catalogBrands().first { it.name == "Kia" }.id).any { it.name == "Ceed" && it.subtitle == "2019–2019" })
    }

    @Test
    fun fuelLogAndPrices() = runBlocking {
        val (api, _) = StandIn.account()
        val car = api.createVehicle("Toyota", "Corolla", 2018, null)
        val first = api.addFuel(car.id, "petrol_95", "l", 40.0, 2100.0, 50_000, "OKKO Kyiv", "UAH")
        // 2100 / 40 gives 52.5 per litre.
        assertEquals(52.5, first.price, 1e-9)
        api.addFuel(car.id, "petrol_95", "l", 20.0, 1100.0, null, null, "UAH")
        // The edited fill is 41 litres at 50.0, a total of 2050, and its odometer becomes the
        // car's.
        val edited = api.updateFuel(first.id, 41.0, 50.0, null, 50_100, "WOG")
        assertEquals(2050.0 to "WOG", edited.total to edited.stationName)
        assertEquals(50_100L, api.activeVehicle()?.odometerKm)
        assertEquals(2, api.fuel(car.id).size)
        // The price is weighted by volume: (2050 + 1100) / (41 + 20) = 3150 / 61.
        assertEquals(3150.0 / 61.0, api.fuelPrices().single().prices["petrol_95"]!!, 1e-9)
        api.deleteFuel(first.id)
        assertEquals(1, api.fuel().size)
    }

    @Test
    fun obdHistoryLedgerRemainingLifeAndTorque() = runBlocking {
        val (api, _) = StandIn.account()
        val car = api.createVehicle("Mercedes-Benz", "CLS", 2006, null)
        api.createObdEvent(car.id, "live_anomaly", "bt_classic", 120_000, listOf("P0301"))
        api.createObdEvent(car.id, "live_anomaly", "bt_classic", 119_500, listOf("P0301", "P0420"))
        val events = api.obdEvents(car.id)
        // Events come newest first, so the one at 119 500 with both codes heads the list. Its
        // codes read error and pending, counted as one error and one warning.
        assertEquals(listOf("P0301", "P0420"), events.first().dtcCodes.map { it.code })
        val full = api.obdEventsFull(car.id).first()
        assertEquals(listOf("error", "pending"), full.dtcCodes.map { it.status })
        assertEquals(1 to 1, full.componentsError to full.componentsWarn)
        // A lower odometer after a higher one is a rollback in the signed ledger.
        val ledger = api.obdLedger(car.id)
        assertTrue(ledger.verified == true && ledger.tampering && "rollback" in ledger.tamperingFlags)
        // Two records give a last sequence of 2.
        assertEquals(2 to 2L, ledger.totalRecords to ledger.lastSequence)
        val plugs = api.obdRul(car.id).first { it.component == "spark_plugs" }
        assertEquals(60.0, plugs.healthPercent, 1e-9)
        assertEquals("watch", plugs.severity)

        // Five rows fall into two groups minutes apart, so the summary counts 2 sessions and 2
        // contacts. The RPM peak is 3100.
        val csv = "Device Time,Engine RPM(rpm),Speed (OBD)(km/h)\n" +
            "18-Jan-2024 10:00:00.000,800,0\n18-Jan-2024 10:00:01.000,2500,12\n18-Jan-2024 10:00:02.000,3100,20\n" +
            "18-Jan-2024 10:05:00.000,0,0\n18-Jan-2024 10:05:01.000,900,3\n"
        val t = api.torqueSummary(csv)
        assertEquals(5L, t.rows)
        assertEquals(2 to 2, t.totalSessions to t.totalContacts)
        assertEquals(3100.0, t.pids.first { it.name.startsWith("Engine RPM") }.max, 1e-9)
        assertEquals("Фонтан", t.accelRating)
        // Importing the same CSV gives the summary's score and records a torque_import event as
        // the car's newest.
        assertEquals(t.overallScore, api.importTorqueCsv(csv).overallScore)
        assertEquals("torque_import", api.obdEventsFull(car.id).first().kind)
    }

    @Test
    fun cockpitIsDerivedFromStoredData() = runBlocking {
        val (api, _) = StandIn.account()
        val car = api.createVehicle("Skoda", "Octavia", 2017, "KA7777AA")
        api.updateVehicle(car.id, null, null, 101_000, null, null)
        // The act is dated 30 days back, in the dd.MM.yyyy form the text uses. It lists 900 + 350
        // = 1250 at 95 000 km.
        val day = java.time.LocalDate.now().minusDays(30).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        val act = "СТО Мотор\nАкт виконаних робіт № 15\nДата: $day\nПробіг: 95 000 км\n" +
            "Заміна оливи 1 x 900.00\nФільтр масляний 1 x 350.00\nРазом: 1250.00 грн\n"
        val doc = api.scanReceipt(act.toByteArray(), sha256(act.toByteArray()), "act.txt", "text/plain", car.id)
        assertEquals("service_act" to 1250.0, doc.documentKind to doc.total)

        val oil = api.maintenance().predictions.first { it.category == "oil" }
        // The odometer is at 101 000, so 4 000 km remaining puts the next oil change at 105 000,
        // 10 000 after the act.
        assertEquals("ok" to 4_000L, oil.status to oil.remainingKm)
        assertEquals(1250.0, api.spending().totals.single().amount, 1e-9)
        assertEquals("oil", api.serviceLog(car.id).single().title)
        // There are no deadlines until registry consent is granted. After that, insurance and tax
        // deadlines appear.
        assertTrue(api.deadlines(car.id).isEmpty())
        api.grantConsent("registry", listOf("insurance"))
        assertEquals(setOf("insurance", "tax"), api.deadlines(car.id).map { it.deadlineType }.toSet())
        assertEquals("granted", api.consents().single().status)
        api.createObdEvent(car.id, "scan", "bt_classic", null, listOf("P0171"))
        // A scan event with a fault code shows up as an obd_faults insight that carries the code.
        assertTrue(api.insights().any { it.kind == "obd_faults" && it.paramString("code") == "P0171" })
        assertFalse(api.b2bLeads().isEmpty())
        // The act's shop becomes the only B2B partner and leads exist, while there is no license.
        assertEquals("СТО Мотор", api.b2bPartners().single().name)
        assertNull(api.b2bLicense())
    }
}
