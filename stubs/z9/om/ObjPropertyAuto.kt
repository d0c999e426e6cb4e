// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.om

class ObjProperty(val propertyName: String)

/** Property names of the domain classes, for Criteria queries. */
object ObjPropertyAuto {
    object Controller {
        val devPlatform = ObjProperty("devPlatform")
        val devMod = ObjProperty("devMod")
    }

    object Site {
        val externalId = ObjProperty("externalId")
        val devPlatform = ObjProperty("devPlatform")
    }
}
