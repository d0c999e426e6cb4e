// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.drivers.access

import org.joda.time.DateTime
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.DoorAccessModifiers
import z9.om.dev.Dev
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.sched.Sched
import java.util.Date

enum class AccessDeniedReason { CRED_DISABLED, NO_PRIV }

/** The schedule a door access is restricted to; a null [sched] is always. */
class SchedRestriction(val sched: Sched? = null, val invert: Boolean? = null, val isNever: Boolean = false)

class DerivedDoorAccessRestrictions {
    enum class EffectiveExpiresApplication { EXPIRES_ONLY, BOTH }

    var schedRestriction = SchedRestriction(isNever = true)
}

object AccessTransaction {
    @JvmStatic
    fun getEffective(cred: Cred): Date? = cred.effective

    @JvmStatic
    fun getExpires(cred: Cred): Date? = cred.expires

    @JvmStatic
    fun getDoorAccessModifiers(cred: Cred): DoorAccessModifiers = cred.credHolder?.doorAccessModifiers ?: DoorAccessModifiers()
}

object DoorAccessTransaction {
    /**
     * Finds the cred's grant of [door] (a priv binding's door or door group, or an element of its door access
     * priv) and sets its schedule restriction; false with the reasons when there is none.
     */
    @JvmStatic
    fun computeDerivedDoorAccessRestrictions(
        cred: Cred, door: Door, derived: DerivedDoorAccessRestrictions, now: DateTime,
        application: DerivedDoorAccessRestrictions.EffectiveExpiresApplication, reasons: MutableList<AccessDeniedReason>,
    ): Boolean {
        if (!cred.enabled) return false.also { reasons.add(AccessDeniedReason.CRED_DISABLED) }
        for (pb in cred.privBindings) {
            if (covers(pb.devAsDoorAccessPriv, door)) return true.also { derived.schedRestriction = SchedRestriction(pb.sched) }
            val priv = pb.priv?.let { ObjectModel.proxySafeCast(it, Any::class.java) as? DoorAccessPriv }
            for (e in priv?.elements ?: emptyList()) {
                if (covers(e.door, door) || covers(e.devGroup, door)) return true.also { derived.schedRestriction = SchedRestriction(e.sched) }
            }
        }
        reasons.add(AccessDeniedReason.NO_PRIV)
        return false
    }

    private fun covers(dev: Dev?, door: Door): Boolean {
        if (dev == null) return false
        if (dev.unid == door.unid) return true
        val group = ObjectModel.proxySafeCast(dev, Any::class.java) as? DevGroup ?: return false
        return group.members.any { covers(it, door) }
    }
}
