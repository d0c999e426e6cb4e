// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.license

import z9.om.dev.DevPlatform
import java.util.concurrent.ConcurrentHashMap

class LicenseException(message: String) : RuntimeException(message)

/** The licence check: every platform is refused unless a test's own call has granted it. */
object LicenseFacade {
    private val granted: MutableSet<DevPlatform> = ConcurrentHashMap.newKeySet()

    /** For tests only; nothing in the host calls them. */
    fun grantForTest(platform: DevPlatform) {
        granted.add(platform)
    }

    fun revokeForTest(platform: DevPlatform) {
        granted.remove(platform)
    }

    fun verifyDevPlatformForDriver(platform: DevPlatform) {
        if (platform !in granted) throw LicenseException("not licensed for dev platform $platform")
    }
}
