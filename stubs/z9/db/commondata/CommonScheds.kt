// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.db.commondata

import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import java.sql.Time

object CommonScheds {
    /** Every day, all day (00:00 to 23:59). */
    @JvmStatic
    fun EXPLICIT_24_7(): Sched = Sched().also { s ->
        s.name = "24/7"
        s.elements.add(SchedElement().also {
            it.sched = s
            it.schedDays = SchedDay.values().toMutableSet()
            it.start = Time.valueOf("00:00:00")
            it.stop = Time.valueOf("23:59:00")
        })
    }
}
