/*
 * Tests DormakabaEvoEventIngest, which turns EVO device and cloud events into Evts and door aspect
 * states. Each test seeds controllers, doors, sites and linked creds through Fixture. It builds
 * events whose description is a JSON object, ingests each one in its own session, and reads the
 * result back by the event id. The tests cover owner resolution order and conversion of device and
 * cloud actions. They also cover battery values, duplicates and skipped actions, and the extra
 * BATTERY_OK after a restart.
 */
package z9.drivers.dormakaba.evo

import java.util.Date
import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.drivers.dormakaba.evo.DormakabaEvoEventIngest.Result
import z9.drivers.dormakaba.evo.Fixture.evoController
import z9.drivers.dormakaba.evo.Fixture.evoDoor
import z9.drivers.dormakaba.evo.Fixture.inSession
import z9.drivers.dormakaba.evo.Fixture.link
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.EventOrigin
import z9.om.Account
import z9.om.Site
import z9.om.cred.Cred
import z9.om.dev.DevPlatform
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncState
import z9.om.sync.SyncStateElement

class DormakabaEvoEventIngestTest {
    private val globals = Fixture.globals()
    private val dbFacade = DbFacade(LogManager.getLogger("test"), globals)
    /**
     * Numbers event ids e1, e2 and so on, so every event built in one test has a distinct id.
     */
    private var n = 0

    /**
     * The description text is wrapped in braces, so callers pass only the inner key-value pairs.
     */
    private fun event(origin: EventOrigin, description: String, name: String = "evt") =
        Event(origin, Date(), "{$description}", "e${++n}", name)

    /**
     * Each ingest gets its own session, which is closed afterwards. The tenant is optional, and
     * the last argument is always null here.
     */
    private fun ingest(event: Event, tenant: DormakabaEvoTenant? = null): Result =
        dbFacade.openSession().use { DormakabaEvoEventIngest.ingest(dbFacade, it, event, tenant, null) }

    private fun evt(externalId: String): Evt? = globals.inSession { s ->
        s.createQuery("from Evt where externalId=:x", Evt::class.java).setParameter("x", externalId).uniqueResult()
    }

    /** Records [remoteTag] as the remote id of [objUnid] in [controller]'s sync state. */
    @Test
    fun `resolves the owner by door, then the tenant's lock, then site, then credential`() {
        val (a, b, c) = globals.inSession { s ->
            val a = s.evoController().also { s.evoDoor(it, "lock-A") }
            val b = s.evoController()
            s.save(Site().apply { externalId = "site-B"; devPlatform = DevPlatform.DORMAKABA_EVO; account = b.account })
            val c = s.evoController()
            s.link(c, SyncObjType.CRED, 1, "cred-C")
            val foreign = Controller().apply { name = "other"; account = s.load(Account::class.java, a.account.unid) }.also { s.save(it) }
            // lock-X is moved under a controller that is not an EVO controller, so a door match
            // can still have no EVO owner.
            s.evoDoor(a, "lock-X").physicalParent = foreign
            Triple(a.unid, b.unid, c.unid)
        }
        val tenant = DormakabaEvoTenant("t", DormakabaEvoCredentials("t", "c", "s", "k", DormakabaEvoCredsSource.DRIVER_CONFIG), Fixture.api(false))
        // lock-T is known only to the tenant. It has no local door, and its site is site-B.
        tenant.putAccessDevice(AccessDevice("lock-T", "site-B", configuration = AccessDeviceConfiguration(name = "T")))

        fun owner(description: String) = globals.sessionFactory.openSession().use { s ->
            DormakabaEvoEventIngest.resolveOwner(s, event(EventOrigin.CLOUD_EVENT, description), tenant)?.controller?.unid
        }
        // A matching door wins even when the site and credential would name other owners.
        assertEquals(a, owner(""""deviceId":"lock-A","siteId":"site-B","credentialId":"cred-C""""))
        // A lock known to the tenant resolves through that lock's site, site-B, to b.
        assertEquals(b, owner(""""deviceId":"lock-T","credentialId":"cred-C""""))
        // An unknown device falls through to the siteId.
        assertEquals(b, owner(""""deviceId":"unknown","siteId":"site-B","credentialId":"cred-C""""))
        // With no device and an unknown site, the credential link decides.
        assertEquals(c, owner(""""siteId":"site-unknown","credentialId":"cred-C""""))
        // lock-X matches a door whose controller is not EVO. The result is null, although site-B
        // alone would give b, so a door match ends the search.
        assertNull(owner(""""deviceId":"lock-X","siteId":"site-B""""))
        assertNull(owner(""""credentialId":"cred-unknown""""))

        tenant.putAccessDevice(AccessDevice("lock-U", "site-B", configuration = AccessDeviceConfiguration()))
        // A lock first seen through the tenant, with an empty configuration, still yields a saved
        // deviceConnected Evt.
        assertEquals(Result.SAVED, ingest(event(EventOrigin.CLOUD_EVENT, """"action":"deviceConnected","deviceId":"lock-U""""), tenant))
    }

    @Test
    fun `converts device events with their credential, construction mode and battery values`() {
        val (door, cred) = globals.inSession { s ->
            val controller = s.evoController()
            val cred = Cred().apply { name = "PIN"; enabled = true; account = controller.account }.also { s.save(it) }
            s.link(controller, SyncObjType.CRED, cred.unid, "cred-1")
            s.evoDoor(controller, "lock-1").unid to cred.unid
        }
        val accepted = event(EventOrigin.DEVICE_EVENT,
            """"action":"presentsCredentialAccepted","deviceId":"lock-1","timestamp":1,"batteryLevel":"3","identifierType":"Code","credentialId":"cred-1"""")
        assertEquals(Result.SAVED, ingest(accepted))
        evt(accepted.id)!!.let {
            assertEquals(listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtModifier.USED_PIN, cred, door), listOf(it.evtCode, it.evtModifier, it.credUnid, it.evtDevRef.unid))
        }

        val construction = event(EventOrigin.DEVICE_EVENT,
            """"action":"presentsCredentialAccepted","deviceId":"lock-1","timestamp":1,"batteryLevel":"3","identifierType":"Card"""")
        assertEquals(Result.SAVED, ingest(construction))
        evt(construction.id)!!.let {
            assertEquals(listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtSubCode.EXTERNAL, "Construction Mode", null),
                listOf(it.evtCode, it.evtSubCode, it.externalSubCodeText, it.evtModifier))
        }

        val threshold = event(EventOrigin.DEVICE_EVENT,
            """"action":"batteryThreshold","deviceId":"lock-1","timestamp":1,"batteryLevel":"2.6","batteryPercentage":"<15%"""")
        assertEquals(Result.SAVED, ingest(threshold))
        evt(threshold.id)!!.let {
            assertEquals(listOf(EvtCode.BATTERY_LOW, 2.6, 15.0, DevAspect.BATTERY_LEVEL),
                listOf(it.evtCode, it.rawValue.toDouble(), it.cookedValue.toDouble(), it.devAspect))
        }
        // Ingesting the same event id again reports DUPLICATE.
        assertEquals(Result.DUPLICATE, ingest(threshold))
    }

    @Test
    fun `converts cloud events, skipping the ignored and unknown actions`() {
        globals.inSession { s -> s.evoDoor(s.evoController(), "lock-1") }
        val connected = event(EventOrigin.CLOUD_EVENT, """"action":"deviceConnected","deviceId":"lock-1"""")
        assertEquals(Result.SAVED, ingest(connected))
        // deviceConnected maps to DOOR_ONLINE.
        assertEquals(EvtCode.DOOR_ONLINE, evt(connected.id)!!.evtCode)

        val updated = event(EventOrigin.CLOUD_EVENT, """"action":"accessDeviceUpdated","deviceId":"lock-1"""", "Access device updated")
        assertEquals(Result.SAVED, ingest(updated))
        // An action without its own code becomes EXTERNAL, with the event name as its text.
        assertEquals(EvtCode.EXTERNAL to "Access device updated", evt(updated.id)!!.let { it.evtCode to it.externalEvtCodeText })

        // An ignored action and an unknown action are both SKIPPED rather than saved.
        assertEquals(Result.SKIPPED, ingest(event(EventOrigin.CLOUD_EVENT, """"action":"credentialDevicesListFetched","deviceId":"lock-1"""")))
        assertEquals(Result.SKIPPED, ingest(event(EventOrigin.CLOUD_EVENT, """"action":"somethingNew","deviceId":"lock-1"""")))
    }

    @Test
    fun `updates the door's battery state and adds BATTERY_OK after a restart with a good battery`() {
        val door = globals.inSession { s -> s.evoDoor(s.evoController(), "lock-1").unid }
        // Every call builds a new event with a new id, differing only in batteryStateEx.
        fun restart(stateEx: String) = event(EventOrigin.DEVICE_EVENT,
            """"action":"deviceRestarted","deviceId":"lock-1","timestamp":1,"batteryLevel":"3.1","batteryPercentage":"80%","batteryStateEx":"$stateEx"""")
        fun aspects() = globals.inSession { s ->
            s.createQuery("from DevAspectState where dev.unid=:d", DevAspectState::class.java).setParameter("d", door).list()
                .associate { it.aspect to (it.state ?: it.cookedValue ?: it.data) }
        }

        val critical = restart("Critical")
        assertEquals(Result.SAVED, ingest(critical))
        // A Critical restart sets BATTERY_LOW. It stores 80.0 from "80%" as the level and "3.1 V"
        // as external text, and adds no BATTERY_OK Evt.
        assertEquals(mapOf(DevAspect.BATTERY_STATE to "BATTERY_LOW", DevAspect.BATTERY_LEVEL to 80.0, DevAspect.EXTERNAL_0 to "3.1 V"), aspects())
        assertNull(evt(critical.id + "_battery_ok"))

        val good = restart("Good")
        assertEquals(Result.SAVED, ingest(good))
        // A Good restart saves LOCK_STARTUP under the event id plus a BATTERY_OK Evt under that id
        // with "_battery_ok" appended. It also sets the door's battery state back to BATTERY_OK.
        assertEquals(EvtCode.LOCK_STARTUP, evt(good.id)!!.evtCode)
        assertEquals(EvtCode.BATTERY_OK, evt(good.id + "_battery_ok")!!.evtCode)
        assertEquals("BATTERY_OK", aspects()[DevAspect.BATTERY_STATE])
    }
}
