// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.db

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import java.math.BigDecimal

/** Builds an [Evt] field by field. */
class EvtBuilder {
    val evt = Evt()

    fun evtCodeAndSubCode(c: EvtCodeAndSubCode) = apply { evt.evtCode = c.evtCode; evt.evtSubCode = c.evtSubCode }
    fun evtSubCode(c: EvtSubCode) = apply { evt.evtSubCode = c }
    fun evtModifier(m: EvtModifier) = apply { evt.evtModifier = m }
    fun dev(dev: Dev) = apply { evt.evtDevRef = EvtDevRef(dev) }
    fun evtDevRef(ref: EvtDevRef) = apply { evt.evtDevRef = ref }
    fun evtControllerRef(ref: EvtDevRef) = apply { evt.evtControllerRef = ref }
    fun evtAccountRef(ref: EvtAccountRef) = apply { evt.evtAccountRef = ref }
    fun hwDateTime(t: DateTime) = apply { evt.hwDateTime = t.toDate() }
    fun hwTimeZone(tz: String?) = apply { evt.hwTimeZone = tz }
    fun externalId(id: String) = apply { evt.externalId = id }
    fun externalEvtCodeText(s: String) = apply { evt.externalEvtCodeText = s }
    fun externalSubCodeText(s: String) = apply { evt.externalSubCodeText = s }
    fun devAspect(a: DevAspect) = apply { evt.devAspect = a }
    fun rawValue(v: BigDecimal) = apply { evt.rawValue = v }
    fun cookedValue(v: BigDecimal) = apply { evt.cookedValue = v }
    fun credAndCredHolder(cred: Cred) = apply { evt.credUnid = cred.unid; evt.credHolderUnid = cred.credHolder?.unid }
}
