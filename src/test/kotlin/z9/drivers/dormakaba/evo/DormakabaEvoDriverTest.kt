package z9.drivers.dormakaba.evo

import evocloud.EvoCloudStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.daemon.Z9Daemon
import z9.drivers.DriverBase
import z9.drivers.dormakaba.evo.Fixture.evoController
import z9.drivers.dormakaba.evo.Fixture.evoDoor
import z9.drivers.dormakaba.evo.Fixture.evoSite
import z9.drivers.dormakaba.evo.Fixture.eventually
import z9.drivers.dormakaba.evo.Fixture.inSession
import z9.drivers.dormakaba.evo.api.om.Site as EvoSite
import z9.license.LicenseFacade
import z9.om.Site
import z9.om.dev.ControllerConfig
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

class DormakabaEvoDriverTest {
    private val cloud = EvoCloudStandIn(Fixture.API_KEY, Fixture.TENANT_ID, Fixture.CLIENT_ID, Fixture.CLIENT_SECRET).start(0)
    private val cloudApi = Fixture.api(baseUrl = "http://127.0.0.1:${cloud.port()}")
    private var drivers: List<DriverBase> = emptyList()

    @AfterEach
    fun stop() {
        drivers.forEach { it.stop() }
        cloud.stop()
    }

    private fun start(globals: z9.daemon.Z9DaemonGlobals): DormakabaEvoDriver {
        LicenseFacade.grantForTest(DevPlatform.DORMAKABA_EVO)
        drivers = Z9Daemon.start(globals)
        return drivers.single() as DormakabaEvoDriver
    }

    private fun siteElements(globals: z9.daemon.Z9DaemonGlobals) = globals.inSession { s ->
        s.createQuery("from SyncStateElement where objType=:t", SyncStateElement::class.java).setParameter("t", SyncObjType.SITE).list()
            .map { Triple(it.syncState.destId.toInt(), it.remoteTag, it.remoteExtra) }.toSet()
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

        val sites = eventually {
            globals.inSession { s ->
                s.createQuery("from Door", Door::class.java).list().associate { it.site.name to (it.site.externalId!! to it.externalId!!) }
            }
        }
        assertEquals(setOf("Site A", "Site B"), cloudApi.getAllSite().map { it.name }.toSet())
        for ((siteId, lockId) in sites.values) assertEquals(siteId, cloudApi.getAccessDevice(lockId)!!.siteId)
        assertEquals(setOf(Triple(a, sites["Site A"]!!.first, null), Triple(b, sites["Site B"]!!.first, null)), siteElements(globals))

        val webhook = cloudApi.listWebhooks().single()
        assertEquals("http://127.0.0.1:1/dormakabaevo/callback/1", webhook.callbackUrl)
        val identifiers = eventually {
            globals.inSession { s -> listOf(a, b).map { s.get(Controller::class.java, it).controllerConfig.encryptionKeyRef.keyIdentifier } }
                .also { ids -> assertTrue(ids.all { it != null && it.startsWith("DORMAKABA_EVO_WH_") }, "$ids") }
        }
        assertEquals(1, identifiers.toSet().size)

        globals.inSession { s -> s.createQuery("from Door", Door::class.java).list().forEach { it.name = "Renamed ${it.site.name}" } }
        driver.pass()
        assertEquals("Renamed Site A", cloudApi.getAccessDevice(sites["Site A"]!!.second)!!.configuration.name)
    }

    @Test
    fun `takes sign-in values from the controller's config, else from the driver config`() {
        val driver = start(Fixture.driverGlobals(cloud))
        driver.stop()
        val own = Controller().apply {
            controllerConfig = ControllerConfig().apply { tenantId = "t2"; clientId = "c2"; clientSecret = "s2"; apiKey = "k2" }
        }
        assertEquals(DormakabaEvoCredentials("t2", "c2", "s2", "k2", DormakabaEvoCredsSource.DB), driver.credentialsOf(own))
        val partial = Controller().apply { controllerConfig = ControllerConfig().apply { tenantId = "t2" } }
        assertEquals(DormakabaEvoCredentials(Fixture.TENANT_ID, Fixture.CLIENT_ID, Fixture.CLIENT_SECRET, Fixture.API_KEY,
            DormakabaEvoCredsSource.DRIVER_CONFIG), driver.credentialsOf(partial))
    }

    @Test
    fun `adopts a named tenant site and creates a new one, then releases the adopted and deletes the created`() {
        val existing = cloudApi.createSite(EvoSite(name = "Existing", country = "USA", state = "CA"))
        val globals = Fixture.driverGlobals(cloud)
        val a = globals.inSession { s ->
            s.evoController().also { s.evoSite(it.account, "Existing", existing); s.evoSite(it.account, "New") }.unid
        }
        val driver = start(globals)
        val created = eventually {
            globals.inSession { s -> s.createQuery("from Site where name='New'", Site::class.java).list().single().externalId!! }
        }
        eventually { assertEquals(setOf(Triple(a, existing, SITE_ADOPTED), Triple(a, created, null)), siteElements(globals)) }
        assertEquals(setOf(existing, created), cloudApi.getAllSite().map { it.id }.toSet())

        globals.inSession { s -> s.createQuery("from Site", Site::class.java).list().forEach { s.delete(it) } }
        driver.pass()
        assertEquals(emptySet<Any>(), siteElements(globals))
        assertEquals(listOf(existing), cloudApi.getAllSite().map { it.id })
        assertNotNull(cloudApi.getSite(existing))
    }
}
