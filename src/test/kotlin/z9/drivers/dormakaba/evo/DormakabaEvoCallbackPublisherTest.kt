/*
 * Checks that the daemon runs the EVO callback publisher only when the platform licence is
 * granted. It also checks that an event posted to the callback becomes one Evt owned by the
 * controller whose door the event names. The post helper sends raw HTTP with an optional X-Api-Key
 * header. The test covers a missing key, a wrong key, a bad body, a valid post and a repeat of
 * that post, then the health check.
 */
package z9.drivers.dormakaba.evo

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.daemon.Z9Daemon
import z9.drivers.dormakaba.evo.Fixture.evoController
import z9.drivers.dormakaba.evo.Fixture.evoDoor
import z9.drivers.dormakaba.evo.Fixture.inSession
import z9.license.LicenseFacade
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.platform.DevPlatformMgr

class DormakabaEvoCallbackPublisherTest {

    private val http = HttpClient.newHttpClient()

    /**
     * Posts the body to the callback path for id 1, adding the key header only when one is given.
     * It returns only the status code and discards the body.
     */
    private fun post(port: Int, body: String, key: String?): Int = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port/dormakabaevo/callback/1"))
            .apply { if (key != null) header("X-Api-Key", key) }
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding()).statusCode()

    @Test
    fun `the host runs the publisher behind the licence and a posted event becomes the owner's Evt`() {
        val port = Fixture.freePort()
        // Globals that run the publisher class on a free port, so the test can reach it directly.
        val globals = Fixture.globals(DormakabaEvoCallbackPublisher::class.java.name, publisherPort = port)
        // The controller's callback key is "cb-key", and its door is lock-1, the deviceId named in
        // the posted event.
        val controller = globals.inSession { s -> s.evoController("cb-key").also { s.evoDoor(it, "lock-1") } }

        // With the licence revoked, start returns no drivers. The platform still reports its two
        // creation templates, door and API controller.
        LicenseFacade.revokeForTest(DevPlatform.DORMAKABA_EVO)
        assertEquals(emptyList<Any>(), Z9Daemon.start(globals))
        assertEquals(setOf(DevCreationTemplateType.DOOR_DORMAKABA_EVO, DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EVO_API),
            DevPlatformMgr.getDevPlatformInfo(DevPlatform.DORMAKABA_EVO)!!.creationTemplates.keys)

        LicenseFacade.grantForTest(DevPlatform.DORMAKABA_EVO)
        val drivers = Z9Daemon.start(globals)
        try {
            val event = """{"id":"e1","origin":"deviceEvent","name":"remoteOpen","date":1733840000000,
                "description":"{\"action\":\"remoteOpen\",\"deviceId\":\"lock-1\",\"timestamp\":1733840000,\"batteryLevel\":\"3.0\"}"}"""
            // A missing key and a wrong key are both refused with 401 before the body is read.
            // With the right key, a body that is not JSON gets 400.
            assertEquals(401, post(port, event, null))
            assertEquals(401, post(port, event, "wrong-key"))
            assertEquals(400, post(port, "not json", "cb-key"))
            assertEquals(200, post(port, event, "cb-key"))
            // The same event id posted twice is accepted both times.
            assertEquals(200, post(port, event, "cb-key"))

            val evts = globals.inSession { s -> s.createQuery("from Evt", Evt::class.java).list() }
            // Only one Evt exists after two accepted posts. It is a MOMENTARY_UNLOCK tied to the
            // controller that owns lock-1.
            assertEquals(listOf(EvtCode.MOMENTARY_UNLOCK to controller.unid), evts.map { it.evtCode to it.evtControllerRef.unid })
            // The health check answers 200 with no key.
            assertEquals(200, http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port/dormakabaevo/health-check")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode())
        } finally {
            drivers.forEach { it.stop() }
        }
    }
}
