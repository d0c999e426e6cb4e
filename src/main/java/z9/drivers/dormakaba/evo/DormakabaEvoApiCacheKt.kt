@file:JvmName("DormakabaEvoApiCacheKt")

package z9.drivers.dormakaba.evo

import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceSummary
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.Site

/** Return the cache id of a given object (scanning for first recognizable type). */
fun getId(o: Any): String =
    when (o) {
        is Site -> o.id!!
        is AccessDeviceSummary -> o.id!!
        is AccessDevice -> o.deviceId!!
        is Credential -> o.id!!
        is CredentialWithPermissions -> o.credential.id!!
        else -> throw IllegalArgumentException(o.javaClass.toString())
    }
