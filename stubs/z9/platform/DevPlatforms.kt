// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.platform

import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import java.util.concurrent.ConcurrentHashMap

class DevPlatformInfo(val devPlatform: DevPlatform, val creationTemplates: Map<DevCreationTemplateType, Class<*>>)

class DevPlatformInfoBuilder(private val devPlatform: DevPlatform) {
    private val templates = LinkedHashMap<DevCreationTemplateType, Class<*>>()

    fun add(type: DevCreationTemplateType, factory: Class<*>): DevPlatformInfoBuilder = apply { templates[type] = factory }

    fun build() = DevPlatformInfo(devPlatform, templates)
}

interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}

/** The registered dev platforms, from the DevPlatformInfoHolder classes the daemon config names. */
object DevPlatformMgr {
    private val platforms = ConcurrentHashMap<DevPlatform, DevPlatformInfo>()

    fun registerHolders(classNames: List<String>) {
        for (name in classNames) {
            val info = (Class.forName(name).getDeclaredConstructor().newInstance() as DevPlatformInfoHolder).getInstance()
            platforms[info.devPlatform] = info
        }
    }

    fun getDevPlatformInfo(platform: DevPlatform): DevPlatformInfo? = platforms[platform]

    fun verifyDevPlatformsContains(platform: DevPlatform) {
        if (!platforms.containsKey(platform)) throw IllegalStateException("dev platform $platform is not registered")
    }
}
