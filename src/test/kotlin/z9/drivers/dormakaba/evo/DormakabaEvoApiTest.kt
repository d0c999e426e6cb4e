/*
 * Exercises the EVO cloud API client end to end against the configured server. The first test
 * creates, reads, lists, updates and deletes sites, locks, credentials, permissions, users and
 * webhooks. It then checks that the resulting events page through cursors and match the unpaged
 * listing. Further tests cover a refused sign-in and a duplicate credential, and a next cursor
 * with reserved URL characters sent back unchanged to a local Javalin server. The last test checks
 * the shared Gson decoding of day names and round-tripping of dates when four threads use it at
 * once.
 */
package z9.drivers.dormakaba.evo

import io.javalin.Javalin
import java.sql.Time
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.evo.api.DormakabaEvoAlreadyExistsException
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialCodeInformation
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionSchedule
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.api.om.UpdateAccessDeviceRequest
import z9.drivers.dormakaba.evo.api.om.UserInviteRequest
import z9.webserver.HttpStatusCodeException

class DormakabaEvoApiTest {

    @Test
    fun `signs in and creates, reads, lists, updates and deletes every resource`() {
        val from = Instant.now()
        // Fixture.api() signs in unless signIn = false is passed, as in the second test.
        val api = Fixture.api()

        val siteId = api.createSite(Site(name = "HQ", country = "USA", state = "CA", postCode = "94000"))
        assertEquals("HQ", api.getSite(siteId)!!.name)
        // The update sends no postCode, and the returned site already carries the new name, so no
        // extra read is needed.
        assertEquals("Annex", api.updateSite(siteId, Site(name = "Annex", country = "USA", state = "CA")).name)
        assertTrue(api.getAllSite().any { it.id == siteId })

        val lockId = api.createAccessDevice(AccessDevice(siteId = siteId, configuration = AccessDeviceConfiguration(name = "Front")))
        // The new lock is the only access device listed in the new site.
        assertEquals(listOf(lockId), api.getAllAccessDeviceSummaryInSite(siteId).map { it.id })
        api.updateAccessDevice(lockId, UpdateAccessDeviceRequest(name = "Front door", autoRelockTime = 7))
        val lock = api.getAccessDevice(lockId)!!
        assertEquals("Front door", lock.configuration.name)
        // The status is read back with connected = true, and the configuration name comes from the
        // update request.
        assertEquals(true, lock.status!!.connected)

        val credentialId = api.createCredential(CredentialCode(CredentialCodeInformation("123456")))
        val permission = Permission(schedule = listOf(PermissionSchedule(listOf(DayOfWeek.MO), Time.valueOf("07:00:00"), Time.valueOf("17:00:00"))))
        api.updatePermission(lockId, credentialId, permission)
        val withPermissions = api.getCredentialWithPermissions(credentialId)!!
        assertEquals("123456", (withPermissions.credential as CredentialCode).information.code)
        // The permission reads back equal to the one written, paired with the lock it was written
        // for.
        assertEquals(listOf(lockId to permission), withPermissions.permissions.map { it.accessDeviceId to it.permission })
        api.deletePermission(lockId, credentialId)
        assertEquals(emptyList<Any>(), api.getPermissions(credentialId))

        val userId = api.inviteUser(UserInviteRequest("ann@example.com", "Ann", "Lee", listOf(siteId)))!!
        assertEquals("ann@example.com", api.getUser(userId)!!.email)
        // Removing the only site leaves the user with an empty site list. Adding it back restores
        // exactly that one id.
        api.removeUserSites(userId, listOf(siteId))
        assertEquals(emptyList<String>(), api.getUserSites(userId))
        api.addUserSites(userId, listOf(siteId))
        assertEquals(listOf(siteId), api.getUserSites(userId))

        val webhookId = api.createWebhook("http://127.0.0.1:9/none", "key")
        assertEquals(listOf(webhookId), api.listWebhooks().map { it.webhookId })
        api.deleteWebhook(webhookId)
        assertEquals(emptyList<Any>(), api.listWebhooks())

        api.deleteUser(userId)
        api.deleteCredential(credentialId)
        // After deletion, getCredential and getSite return null rather than throwing.
        assertNull(api.getCredential(credentialId))
        api.deleteAccessDevice(lockId)
        api.deleteSite(siteId)
        assertNull(api.getSite(siteId))

        // Twelve create-and-delete pairs add 24 writes to the 16 made above, 40 in all. Forty is
        // more than one page of 25, so the loop below must follow at least one cursor.
        repeat(12) { api.deleteSite(api.createSite(Site(name = "Site $it", country = "USA", state = "CA"))) }

        // Every write above is an event: more than one page of 25.
        val filter = "date ge $from and date lt ${Instant.now().plusSeconds(1)}"
        var page = api.getPageEvent(25, null, filter)
        val events = ArrayList(page.items)
        // Pages are fetched with the cursor of the previous page until the server returns no next
        // cursor.
        while (page.next != null) {
            page = api.getPageEvent(25, page.next, filter)
            events.addAll(page.items)
        }
        assertTrue(events.size > 25, "events: ${events.size}")
        // getAllEvent with the same filter must give the same ids in the same order as the manual
        // paging.
        assertEquals(events.map { it.id }, api.getAllEvent(filter).map { it.id })
        // The description of the siteDeleted event contains the id of the deleted site.
        assertNotNull(events.firstOrNull { it.name == "siteDeleted" && it.description.contains(siteId) })
    }

    @Test
    fun `refuses a wrong token and a credential that already exists`() {
        // Without signing in, the first call fails with an HttpStatusCodeException carrying 401.
        val refused = assertThrows(HttpStatusCodeException::class.java) { Fixture.api(signIn = false).getAllSite() }
        assertEquals(401, refused.statusCode)

        val api = Fixture.api()
        val id = api.createCredential(CredentialCode(CredentialCodeInformation("654321")))
        // A second credential with the same code is refused with
        // DormakabaEvoAlreadyExistsException. Its existingId equals the id of the first
        // credential, which lets a caller adopt that credential.
        val exists = assertThrows(DormakabaEvoAlreadyExistsException::class.java) {
            api.createCredential(CredentialCode(CredentialCodeInformation("654321")))
        }
        assertEquals(id, exists.existingId)
    }

    @Test
    fun `asks for the next page with the cursor the server gave`() {
        // Records the "next" query parameter of every request, which is null on the first request.
        val cursors = ArrayList<String?>()
        val server = Javalin.create { jc ->
            jc.routes.get("/v0/sites") { ctx ->
                cursors.add(ctx.queryParam("next"))
                // The first request returns 200 sites and a next cursor, and any later request
                // returns an empty list with no cursor.
                val sites = if (cursors.size == 1) (1..200).joinToString(",") { """{"id":"s$it","name":"S","country":"USA","state":"CA"}""" } else ""
                // The cursor contains '+', '/', '=' and '&'. The server reads it back unchanged
                // only if the client encodes it as a query value and does not alter or split it.
                ctx.result("""{"sites":[$sites]${if (cursors.size == 1) ""","next":"c2l0ZXM+MjAw/YQ==&x"""" else ""}}""")
            }
        }.start(0)
        try {
            // getAllSite gathers both pages: 200 sites plus none. It made exactly the two requests
            // recorded in cursors.
            assertEquals(200, Fixture.api(signIn = false, baseUrl = "http://127.0.0.1:${server.port()}").getAllSite().size)
            assertEquals(listOf(null, "c2l0ZXM+MjAw/YQ==&x"), cursors)
        } finally {
            server.stop()
        }
    }

    @Test
    fun `decodes schedules and dates as the API writes them, on several threads at once`() {
        val gson = DormakabaEvoJson.buildGson()
        // Days arrive as full English names and decode to the two-letter DayOfWeek values in the
        // same order.
        val schedule = gson.fromJson("""{"daysOfWeek":["Monday","Sunday"],"startTime":420,"endTime":1020}""", PermissionSchedule::class.java)
        assertEquals(listOf(DayOfWeek.MO, DayOfWeek.SU), schedule.daysOfWeek)
        // Counts round trips that threw or whose JSON output lost the original date text.
        val wrong = AtomicInteger()
        (1..4).map { t ->
            thread {
                repeat(2000) { i ->
                    val text = "20%02d-07-%02dT%02d:%02d".format(10 + t, i % 28 + 1, i % 24, i % 60)
                    val json = runCatching { gson.toJson(gson.fromJson("""{"validFrom":"$text","schedule":[]}""", Permission::class.java)) }
                    if (json.getOrNull()?.contains(text) != true) wrong.incrementAndGet()
                }
            }
        }.forEach { it.join() }
        // All 8000 round trips through the one Gson instance must give back their own text.
        assertEquals(0, wrong.get())
    }
}
