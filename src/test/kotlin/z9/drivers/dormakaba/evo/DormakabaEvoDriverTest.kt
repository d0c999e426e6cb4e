/*
 * Runs the EVO driver against an EVO cloud server started per test on a free port. Each test
 * checks the result through a separately signed-in client, cloudApi. Tests seed the database
 * through Fixture, grant the licence and start the daemon, then wait with eventually for the first
 * sync. They then change the database and call pass() to run a further sync synchronously. The
 * tests cover pushing creds, schedules, users, sites and doors, adopting and releasing existing
 * cloud objects, and sweeping orphans. They also cover polling events and lock state into Evts and
 * aspects, webhook registration, resolving sign-in values, and unlocking.
 */
package z9.drivers.dormakaba.evo

import evocloud.EvoCloudStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.daemon.Z9Daemon
import z9.drivers.DriverBase
import z9.drivers.dormakaba.evo.Fixture.evoController
import z9.drivers.dormakaba.evo.Fixture.evoDoor
import z9.drivers.dormakaba.evo.Fixture.evoSite
import z9.drivers.dormakaba.evo.Fixture.eventually
import z9.drivers.dormakaba.evo.Fixture.inSession
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialCodeInformation
import z9.drivers.dormakaba.evo.api.om.CredentialRFID
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.drivers.dormakaba.evo.api.om.Site as EvoSite
import z9.license.LicenseFacade
import z9.om.Account
import z9.om.Site
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.dev.ControllerConfig
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.evt.Evt
import java.sql.Time
import org.hibernate.Session

class DormakabaEvoDriverTest {
    /**
     * Port 0 lets the server pick a free port, and the API client is pointed at whatever port it
     * chose.
     */
    private val cloud = EvoCloudStandIn(Fixture.API_KEY, Fixture.TENANT_ID, Fixture.CLIENT_ID, Fixture.CLIENT_SECRET).start(0)
    private val cloudApi = Fixture.api(baseUrl = "http://127.0.0.1:${cloud.port()}")
    /**
     * Filled by start so that stop() can stop every driver the daemon started, before the cloud
     * server goes down.
     */
    private var drivers: List<DriverBase> = emptyList()

    @AfterEach
    fun stop() {
        drivers.forEach { it.stop() }
        cloud.stop()
    }

    private fun start(globals: z9.daemon.Z9DaemonGlobals): DormakabaEvoDriver {
        LicenseFacade.grantForTest(DevPlatform.DORMAKABA_EVO)
        drivers = Z9Daemon.start(globals)
        // The daemon must start exactly one DormakabaEvoDriver, or single() fails the test.
        return drivers.filterIsInstance<DormakabaEvoDriver>().single()
    }

    /**
     * Each element becomes (destId as Int, remoteTag, remoteExtra). destId is the owning
     * controller's unid, remoteTag is the cloud id, and remoteExtra marks an adopted object.
     */
    private fun siteElements(globals: z9.daemon.Z9DaemonGlobals, type: SyncObjType = SyncObjType.SITE) = globals.inSession { s ->
        s.createQuery("from SyncStateElement where objType=:t", SyncStateElement::class.java).setParameter("t", type).list()
            .map { Triple(it.syncState.destId.toInt(), it.remoteTag, it.remoteExtra) }.toSet()
    }

    /** A new EVO controller of [account] with one site and one door: the door. */
    private fun Session.lockOf(account: Account?): Door = evoDoor(evoController(account = account), null, evoSite(account, "Site"))

    /** An enabled cred of [door]'s account granted [door] on weekdays from 07:00 to [stop]. */
    private fun Session.cred(door: Door, pin: String? = null, credNum: Long? = null, stop: String = "17:00:00") = Cred().also { c ->
        c.name = "Cred ${pin ?: credNum}"
        c.enabled = true
        c.account = door.account
        c.pin = pin
        c.pinUnique = true
        // A card number turns the cred into an EVO RFID card. Its template is saved before the
        // cred that refers to it.
        if (credNum != null) {
            c.credTemplate = CredTemplate().apply { cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.DORMAKABA_EVO_RFID } }
            save(c.credTemplate)
            c.cardPin = CardPin().apply { this.credNum = credNum }
        }
        save(c)
        val sched = Sched().apply { name = "Weekdays" }
        sched.elements.add(SchedElement().apply {
            this.sched = sched; schedDays = mutableSetOf(SchedDay.MON, SchedDay.FRI); start = Time.valueOf("07:00:00"); this.stop = Time.valueOf(stop)
        })
        save(sched)
        // The binding grants the door on MON and FRI between 07:00 and the stop time.
        save(PrivBinding().apply { cred = c; devAsDoorAccessPriv = door; this.sched = sched })
    }

    @Test
    fun `pushes creds with their door permissions and schedule, updates a changed schedule and deletes a disabled cred's credentials`() {
        val globals = Fixture.driverGlobals(cloud)
        val (pinCred, cardCred) = globals.inSession { s ->
            val door = s.lockOf(Account().also { s.save(it) })
            // One PIN cred and one card cred on the same door give two cloud credentials.
            s.cred(door, pin = "1234").unid to s.cred(door, credNum = 0xABCL).unid
        }
        val driver = start(globals)
        // Retries until both creds have a CRED sync element, whose remoteTags are the cloud
        // credential ids.
        val ids = eventually { siteElements(globals, SyncObjType.CRED).map { it.second!! }.also { assertEquals(2, it.size) } }
        val lock = cloudApi.getAllAccessDeviceSummary().single().id
        val credentials = ids.map { cloudApi.getCredentialWithPermissions(it)!! }
        // The PIN "1234" is padded to six digits, "001234". Card number 0xABC becomes 20 lowercase
        // hex digits, "00000000000000000abc".
        assertEquals(setOf("001234", "00000000000000000abc"), credentials.map {
            (it.credential as? CredentialCode)?.information?.code ?: (it.credential as CredentialRFID).information.rfidNumber
        }.toSet())
        for (c in credentials) {
            // Each credential holds one permission, on the only lock, with one schedule entry for
            // Monday and Friday ending at 17:00.
            val schedule = c.permissions.single().also { assertEquals(lock, it.accessDeviceId) }.permission.schedule.single()
            assertEquals(setOf(DayOfWeek.MO, DayOfWeek.FR), schedule.daysOfWeek.toSet())
            assertEquals(Time.valueOf("17:00:00").toString(), schedule.endTime.toString())
        }

        // Moves every schedule's end to 18:00. The next pass() must rewrite both permissions
        // before it returns.
        globals.inSession { s -> s.createQuery("from SchedElement", SchedElement::class.java).list().forEach { it.stop = Time.valueOf("18:00:00") } }
        driver.pass()
        for (id in ids) assertEquals(Time.valueOf("18:00:00").toString(),
            cloudApi.getCredentialWithPermissions(id)!!.permissions.single().permission.schedule.single().endTime.toString())

        // Disabling the PIN cred and passing once removes its cloud credential and its sync
        // element. Only the card cred's credential and element remain.
        globals.inSession { s -> s.get(Cred::class.java, pinCred).enabled = false }
        driver.pass()
        val cardId = siteElements(globals, SyncObjType.CRED).single().second
        assertEquals(listOf(cardId), cloudApi.getAllCredentialSummary().map { it.id })
        assertEquals(cardCred, globals.inSession { s -> s.createQuery("select objUnid from SyncStateElement where objType=:t").setParameter("t", SyncObjType.CRED).uniqueResult() })
    }

    @Test
    fun `invites a lock administrator with the controller's sites and deletes the user when no longer an administrator`() {
        val globals = Fixture.driverGlobals(cloud)
        val holder = globals.inSession { s ->
            val account = Account().also { s.save(it) }
            s.lockOf(account)
            CredHolder().apply {
                // The holder is an administrator of the account that owns the lock's controller,
                // so it is synced as a cloud user.
                first = "Ada"; enabled = true; this.account = account; doorAccessModifiers.administrator = true
                emails.add(CredHolderEmail().apply { type = CredHolderEmailType.WORK; emailAddress = "ada@example.com" })
                s.save(this)
            }.unid
        }
        val driver = start(globals)
        val userId = eventually { siteElements(globals, SyncObjType.CRED_HOLDER).single().second!! }
        val user = cloudApi.getUser(userId)!!
        assertEquals("ada@example.com", user.email)
        val siteId = globals.inSession { s -> s.createQuery("from Site", Site::class.java).list().single().externalId }
        // The invited user is given exactly the one site of the controller, identified by the
        // site's externalId.
        assertEquals(listOf(siteId), cloudApi.getUserSites(userId))

        // Clearing administrator makes the next pass delete the cloud user and its sync element.
        globals.inSession { s -> s.get(CredHolder::class.java, holder).doorAccessModifiers.administrator = false }
        driver.pass()
        assertEquals(emptyList<Any>(), cloudApi.getAllUser())
        assertEquals(emptySet<Any>(), siteElements(globals, SyncObjType.CRED_HOLDER))
    }

    @Test
    fun `adopts an existing credential once, skips a second cred holding it, and supersedes it when the pin changes`() {
        // A credential with code "001234" exists before the driver starts. Both creds below have
        // PIN 1234, which pads to that code.
        val existing = cloudApi.createCredential(CredentialCode(CredentialCodeInformation("001234")))
        val globals = Fixture.driverGlobals(cloud)
        globals.inSession { s -> s.lockOf(Account().also { s.save(it) }).also { s.cred(it, pin = "1234"); s.cred(it, pin = "1234") } }
        val driver = start(globals)
        // Only one cred adopts the existing credential. The second cred with the same code gets no
        // element and no new credential.
        eventually { assertEquals(listOf(existing), siteElements(globals, SyncObjType.CRED).map { it.second }) }

        globals.inSession { s ->
            val adopter = s.createQuery("select objUnid from SyncStateElement where objType=:t").setParameter("t", SyncObjType.CRED).uniqueResult()
            // The adopting cred's PIN changes to 5678, and the other cred is disabled.
            s.createQuery("from Cred", Cred::class.java).list().forEach { if (it.unid == adopter) it.pin = "5678" else it.enabled = false }
        }
        driver.pass()
        val replacement = siteElements(globals, SyncObjType.CRED).single()
        // The replacement has no adopted mark in remoteExtra. It is the only credential left in
        // the cloud, so the adopted one was removed, and it holds "005678".
        assertEquals(null, replacement.third)
        assertEquals(listOf(replacement.second), cloudApi.getAllCredentialSummary().map { it.id })
        assertEquals("005678", (cloudApi.getCredential(replacement.second!!) as CredentialCode).information.code)
    }

    @Test
    fun `sweeps an orphan credential at its second sighting, sparing one in flight`() {
        val driver = start(Fixture.driverGlobals(cloud).also { g -> g.inSession { s -> s.lockOf(null) } })
        // Waits for the driver's first sweep of the tenant, so the credentials created next are
        // new to it.
        val tenant = eventually { driver.tenants[Fixture.TENANT_ID]!!.also { assertTrue(it.lastSweepMillis > 0) } }
        val orphan = cloudApi.createCredential(CredentialCode(CredentialCodeInformation("111111")))
        val inFlight = cloudApi.createCredential(CredentialCode(CredentialCodeInformation("222222")))
        tenant.addInFlightCredentialId(inFlight)
        // At the first sweep the orphan is only noted, so both credentials survive.
        driver.sweep(tenant)
        assertEquals(setOf(orphan, inFlight), cloudApi.getAllCredentialSummary().map { it.id }.toSet())
        // The second sweep deletes the orphan. The credential marked in flight is spared.
        driver.sweep(tenant)
        assertEquals(listOf(inFlight), cloudApi.getAllCredentialSummary().map { it.id })
    }

    @Test
    fun `pushes two controllers' sites and doors of one tenant and registers the tenant's webhook`() {
        val globals = Fixture.driverGlobals(cloud, "http://127.0.0.1:1/dormakabaevo/callback/1")
        val (a, b) = globals.inSession { s ->
            val a = s.evoController()
            val b = s.evoController()
            s.evoDoor(a, null, s.evoSite(a.account, "Site A"))
            s.evoDoor(b, null, s.evoSite(b.account, "Site B"))
            a.unid to b.unid
        }
        val driver = start(globals)

        // Waits until the pushed sites and locks are written back. Maps each site name to (site
        // externalId, door externalId).
        val sites = eventually {
            globals.inSession { s ->
                s.createQuery("from Door", Door::class.java).list().associate { it.site.name to (it.site.externalId!! to it.externalId!!) }
            }
        }
        assertEquals(setOf("Site A", "Site B"), cloudApi.getAllSite().map { it.name }.toSet())
        // Each lock was created inside the cloud site of its own door.
        for ((siteId, lockId) in sites.values) assertEquals(siteId, cloudApi.getAccessDevice(lockId)!!.siteId)
        // One SITE element per controller, holding that controller's site id and no adopted mark,
        // since both sites were created.
        assertEquals(setOf(Triple(a, sites["Site A"]!!.first, null), Triple(b, sites["Site B"]!!.first, null)), siteElements(globals))

        // A single webhook exists, registered with the callback URL given to the driver.
        val webhook = cloudApi.listWebhooks().single()
        assertEquals("http://127.0.0.1:1/dormakabaevo/callback/1", webhook.callbackUrl)
        // Both controllers get a key identifier starting with DORMAKABA_EVO_WH_. The single
        // distinct value shows that they share one webhook key.
        val identifiers = eventually {
            globals.inSession { s -> listOf(a, b).map { s.get(Controller::class.java, it).controllerConfig.encryptionKeyRef.keyIdentifier } }
                .also { ids -> assertTrue(ids.all { it != null && it.startsWith("DORMAKABA_EVO_WH_") }, "$ids") }
        }
        assertEquals(1, identifiers.toSet().size)

        // Renaming doors locally and passing once renames the lock's configuration in the cloud.
        globals.inSession { s -> s.createQuery("from Door", Door::class.java).list().forEach { it.name = "Renamed ${it.site.name}" } }
        driver.pass()
        assertEquals("Renamed Site A", cloudApi.getAccessDevice(sites["Site A"]!!.second)!!.configuration.name)
    }

    @Test
    fun `takes sign-in values from the controller's config, else from the driver config`() {
        val driver = start(Fixture.driverGlobals(cloud))
        // The driver is stopped at once, since only credentialsOf is called, with controllers that
        // are not saved.
        driver.stop()
        val own = Controller().apply {
            controllerConfig = ControllerConfig().apply { tenantId = "t2"; clientId = "c2"; clientSecret = "s2"; apiKey = "k2" }
        }
        // When the controller config sets all four values, they are used together and the source
        // is DB.
        assertEquals(DormakabaEvoCredentials("t2", "c2", "s2", "k2", DormakabaEvoCredsSource.DB), driver.credentialsOf(own))
        val partial = Controller().apply { controllerConfig = ControllerConfig().apply { tenantId = "t2" } }
        // With only tenantId set, all four values come from the driver config, including the
        // tenant. Controller values are not mixed with driver values.
        assertEquals(DormakabaEvoCredentials(Fixture.TENANT_ID, Fixture.CLIENT_ID, Fixture.CLIENT_SECRET, Fixture.API_KEY,
            DormakabaEvoCredsSource.DRIVER_CONFIG), driver.credentialsOf(partial))
    }

    @Test
    fun `adopts a named tenant site and creates a new one, then releases the adopted and deletes the created`() {
        // A cloud site that exists before the driver starts. The local site "Existing" carries its
        // id as externalId, while "New" has none.
        val existing = cloudApi.createSite(EvoSite(name = "Existing", country = "USA", state = "CA"))
        val globals = Fixture.driverGlobals(cloud)
        val a = globals.inSession { s ->
            s.evoController().also { s.evoSite(it.account, "Existing", existing); s.evoSite(it.account, "New") }.unid
        }
        val driver = start(globals)
        val created = eventually {
            globals.inSession { s -> s.createQuery("from Site where name='New'", Site::class.java).list().single().externalId!! }
        }
        // The adopted site is marked SITE_ADOPTED in remoteExtra. The created site has no mark,
        // and both belong to controller a.
        eventually { assertEquals(setOf(Triple(a, existing, SITE_ADOPTED), Triple(a, created, null)), siteElements(globals)) }
        assertEquals(setOf(existing, created), cloudApi.getAllSite().map { it.id }.toSet())

        // Deleting both local sites clears their sync elements after one pass. The created cloud
        // site is deleted, while the adopted one is released and still exists.
        globals.inSession { s -> s.createQuery("from Site", Site::class.java).list().forEach { s.delete(it) } }
        driver.pass()
        assertEquals(emptySet<Any>(), siteElements(globals))
        assertEquals(listOf(existing), cloudApi.getAllSite().map { it.id })
        assertNotNull(cloudApi.getSite(existing))
    }

    /** The Evts of [labels] (their external text, else their code) with their controllers. */
    private fun evts(globals: z9.daemon.Z9DaemonGlobals, vararg labels: String) = globals.inSession { s ->
        s.createQuery("from Evt", Evt::class.java).list().map { (it.externalEvtCodeText ?: it.evtCode.name) to it.evtControllerRef.unid }
            .filter { it.first in labels }.sortedBy { it.first }
    }

    @Test
    fun `polls the cloud's events into Evts of the owning controller, once also when the webhook delivered them first`() {
        val port = Fixture.freePort()
        // The webhook points at the publisher the daemon runs on the same free port, so events can
        // arrive both by webhook and by polling.
        val globals = Fixture.driverGlobals(cloud, "http://127.0.0.1:$port/dormakabaevo/callback/1",
            DormakabaEvoCallbackPublisher::class.java.name, publisherPort = port)
        val (controller, account) = globals.inSession { s -> s.lockOf(Account().also { s.save(it) }).let { it.physicalParent.unid to it.account.unid } }
        val driver = start(globals)
        // Waits for the first event poll before any event is made.
        val tenant = eventually { driver.tenants[Fixture.TENANT_ID]!!.also { assertTrue(it.lastPollEvtsMillis > 0) } }
        val lock = cloudApi.getAllAccessDeviceSummary().single().id
        cloudApi.remoteOpen(lock)
        // One remoteOpen yields exactly one MOMENTARY_UNLOCK, although both the webhook and the
        // poll can deliver it.
        eventually { assertEquals(listOf("MOMENTARY_UNLOCK" to controller), evts(globals, "MOMENTARY_UNLOCK")) }

        // With the webhook deleted, the second remoteOpen and the siteCreated event can arrive
        // only by polling. The site "Second" is created in the cloud by the next pass.
        cloudApi.deleteWebhook(cloudApi.listWebhooks().single().webhookId!!)
        cloudApi.remoteOpen(lock)
        globals.inSession { s -> s.evoSite(s.load(Account::class.java, account), "Second") }
        val polled = tenant.lastPollEvtsMillis
        driver.pass()
        // Waits until a poll later than the one recorded before the pass has run.
        eventually { assertTrue(tenant.lastPollEvtsMillis > polled) }
        // Two unlocks and one siteCreated, all tied to the lock's controller. siteCreated is
        // matched by its external text.
        assertEquals(listOf("MOMENTARY_UNLOCK" to controller, "MOMENTARY_UNLOCK" to controller, "siteCreated" to controller),
            evts(globals, "MOMENTARY_UNLOCK", "siteCreated"))
    }

    @Test
    fun `puts a polled lock's battery and connection on its Door's aspect state`() {
        val globals = Fixture.driverGlobals(cloud)
        val door = globals.inSession { s -> s.lockOf(null).unid }
        start(globals)
        // Waits until the polled lock state has produced all four aspects for the door.
        val aspects = eventually {
            globals.inSession { s ->
                s.createQuery("from DevAspectState where dev.unid=:d", DevAspectState::class.java).setParameter("d", door).list()
                    .associate { it.aspect to listOf(it.state, it.cookedValue, it.data) }
            }.also { assertEquals(4, it.size) }
        }
        // Battery state sets state, battery level sets cookedValue, EXTERNAL_0 holds the voltage
        // text in data, and ONLINE sets state.
        assertEquals(mapOf(DevAspect.BATTERY_STATE to listOf("BATTERY_OK", null, null), DevAspect.BATTERY_LEVEL to listOf(null, 90.0, null),
            DevAspect.EXTERNAL_0 to listOf(null, null, "3.0 V"), DevAspect.ONLINE to listOf("ONLINE", null, null)), aspects)
    }

    @Test
    fun `unlocks a door through its controller's lock, the remoteOpen coming back as a MOMENTARY_UNLOCK Evt, and refuses a lock not owned`() {
        val globals = Fixture.driverGlobals(cloud)
        val (door, controller) = globals.inSession { s -> s.lockOf(null).let { it.unid to it.physicalParent.unid } }
        val driver = start(globals)
        eventually { assertTrue(driver.tenants[Fixture.TENANT_ID]!!.lastPollEvtsMillis > 0) }
        // The daemon's "unlock <door unid>" command reaches the driver and reports done.
        assertEquals("unlock $door: done", Z9Daemon.command(drivers, "unlock $door"))
        // The pass polls the remoteOpen the unlock caused, which comes back as a MOMENTARY_UNLOCK
        // of the door's controller.
        driver.pass()
        eventually { assertEquals(listOf("MOMENTARY_UNLOCK" to controller), evts(globals, "MOMENTARY_UNLOCK")) }

        // A disabled door with a lock id unknown to the cloud. momentaryUnlock returns false for
        // it instead of throwing.
        val stranger = globals.inSession { s -> s.evoDoor(s.get(Controller::class.java, controller), "lock-elsewhere").apply { enabled = false }.unid }
        assertFalse(driver.momentaryUnlock(stranger))
    }
}
