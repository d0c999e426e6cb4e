/*
 * Seeds two EVO controllers with sites that are linked by sync state, known by account only,
 * recorded in both accounts, or not recorded at all, then checks which controller each site id is
 * expected to belong to.
 */
package z9.drivers.dormakaba.evo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.evo.Fixture.evoController
import z9.drivers.dormakaba.evo.Fixture.evoSite
import z9.drivers.dormakaba.evo.Fixture.inSession
import z9.drivers.dormakaba.evo.Fixture.link
import z9.om.sync.SyncObjType

class DormakabaEvoOwnershipTest {
    @Test
    fun `gives a site to the controller of its sync state, else of its Site record's account, and none when ambiguous`() {
        val globals = Fixture.globals()
        val (a, b) = globals.inSession { s ->
            val a = s.evoController()
            val b = s.evoController()
            // site-1's record is in b's account, yet a's sync-state link to it is expected to make
            // a the owner.
            s.link(a, SyncObjType.SITE, s.evoSite(b.account, "Claimed", "site-1").unid, "site-1")
            s.evoSite(b.account, "By account", "site-2")
            s.evoSite(a.account, "Twice A", "site-3")
            // A second site-3 record in b's account makes site-3 ambiguous, so it and the
            // unrecorded site-4 are left out of the map.
            s.evoSite(b.account, "Twice B", "site-3")
            a.unid to b.unid
        }
        val owners = globals.inSession { s -> DormakabaEvoOwnership.siteOwners(s, listOf("site-1", "site-2", "site-3", "site-4")) }
        assertEquals(mapOf("site-1" to a, "site-2" to b), owners)
        assertEquals(setOf("site-2"), globals.inSession { s -> DormakabaEvoOwnership.ownedSiteIds(s, b, listOf("site-1", "site-2", "site-3")) })
    }
}
