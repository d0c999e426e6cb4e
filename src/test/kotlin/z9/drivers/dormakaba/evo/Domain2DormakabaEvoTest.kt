/*
 * Tests the conversion of domain creds to dormakaba EVO credentials and permissions with one
 * shared converter. The first test shows that an expired mobile cred is skipped by throwing, and
 * that the same cred converts once its expiry is cleared. The second test shows that a door whose
 * schedule cannot be converted loses its own grants. The other door in its device group is still
 * granted, both through the group binding and through the privilege element.
 */
package z9.drivers.dormakaba.evo

import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.SkipDomainObjectException
import z9.drivers.dormakaba.evo.api.om.CredentialMobile
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Sched

class Domain2DormakabaEvoTest {
    private val toDomain = Domain2DormakabaEvo(0, "[test] ")

    @Test
    fun `skips an expired mobile cred`() {
        val cred = Cred().apply {
            enabled = true
            expires = Date(System.currentTimeMillis() - 60_000)
            credTemplate = CredTemplate().apply { cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.DORMAKABA_EVO_MOBILE } }
            credHolder = CredHolder().apply { emails.add(CredHolderEmail().apply { type = CredHolderEmailType.HOME; emailAddress = "ann@example.com" }) }
        }
        // An expiry one minute in the past is enough for toCredential to throw
        // SkipDomainObjectException rather than return a credential.
        assertThrows(SkipDomainObjectException::class.java) { toDomain.toCredential(cred) }
        // Only the expiry changes between the two calls, so the expiry alone decides the skip. The
        // technology and the HOME email are enough to produce a CredentialMobile.
        cred.expires = null
        assertTrue(toDomain.toCredential(cred) is CredentialMobile)
    }

    @Test
    fun `grants a group's other doors, by binding and by privilege, when one door's schedule does not convert`() {
        // Door 1 ("lock-1") is the bad door and door 2 ("lock-2") is the good one. Both are
        // enabled EVO doors, and each externalId becomes the accessDeviceId of a permission.
        val (bad, good) = (1..2).map { n ->
            Door().apply { unid = n; devPlatform = DevPlatform.DORMAKABA_EVO; devMod = DevMod.DOOR_DORMAKABA_EVO; enabled = true; externalId = "lock-$n" }
        }
        val group = DevGroup().apply { unid = 3; members = linkedSetOf<Dev>(bad, good) }
        val cred = Cred().apply { enabled = true }
        // The door's own binding comes first and gives it a schedule without elements.
        cred.privBindings.add(PrivBinding().apply { this.cred = cred; devAsDoorAccessPriv = bad; sched = Sched() })
        cred.privBindings.add(PrivBinding().apply { this.cred = cred; devAsDoorAccessPriv = group })
        val priv = DoorAccessPriv().apply { elements.add(DoorAccessPrivElement().apply { devGroup = group }) }
        cred.privBindings.add(PrivBinding().apply { this.cred = cred; this.priv = priv })
        // The cred is given a unique PIN before conversion so that the result has a main
        // credential whose permissions are read.
        val permissions = toDomain.toCredentialsWithUnboundPermissions(cred.apply { pin = "1234"; pinUnique = true }).main.permissions
        // The result holds two entries, both for lock-2: one from the group binding and one from
        // the privilege's group element. lock-1 appears in neither, although both grants cover the
        // group it belongs to.
        assertEquals(listOf("lock-2", "lock-2"), permissions.map { it.accessDeviceId })
    }
}
