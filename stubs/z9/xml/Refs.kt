// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

/** Short log forms of domain objects. */
open class DevRef(dev: Dev) {
    val unid: Int? = dev.unid
    private val text = "${dev.devType}[unid=${dev.unid} name=${dev.name}]"
    override fun toString() = text
}

class ControllerRef(controller: Controller) : DevRef(controller)

class DoorRef(door: Door) : DevRef(door)

class CredRef(cred: Cred) {
    private val text = "Cred[unid=${cred.unid} name=${cred.name}]"
    override fun toString() = text
}

class PrivRef(priv: Priv) {
    private val text = "Priv[unid=${priv.unid} name=${priv.name}]"
    override fun toString() = text
}
