package z9.drivers.dormakaba.evo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.dormakaba.evo.api.om.Site
import z9.webserver.HttpStatusCodeException

class DormakabaEvoTenantTest {
    @Test
    fun `refreshes its view of sites and locks when due, and signs in again after a credential change`() {
        val credentials = DormakabaEvoCredentials(Fixture.TENANT_ID, Fixture.CLIENT_ID, Fixture.CLIENT_SECRET, Fixture.API_KEY,
            DormakabaEvoCredsSource.DRIVER_CONFIG)
        // With signIn = false the API client is not signed in, so the tenant's own
        // ensureAuthenticated does the sign-in.
        val tenant = DormakabaEvoTenant(Fixture.TENANT_ID, credentials, Fixture.api(signIn = false))
        tenant.ensureAuthenticated()
        val siteId = Fixture.api().createSite(Site(name = "Tenant view", country = "USA", state = "CA"))
        tenant.refreshOrAwaitFirst(60_000, 1_000)
        assertEquals("Tenant view", tenant.getSite(siteId)!!.name)
        // The tenant has just refreshed, so a 60-second interval is not yet due, while an interval
        // of 0 is due at once.
        assertFalse(tenant.refreshIfDue(60_000))
        assertTrue(tenant.refreshIfDue(0))

        tenant.ensureAuthenticated()
        tenant.updateCredentials(credentials.copy(clientSecret = "changed"))
        assertEquals(401, assertThrows<HttpStatusCodeException> { tenant.ensureAuthenticated() }.statusCode)
    }
}
