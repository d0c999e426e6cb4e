// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** Casts [o] to [clazz], unwrapping a Hibernate lazy proxy first. */
    @JvmStatic
    fun <T> proxySafeCast(o: Any?, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(o))
}
