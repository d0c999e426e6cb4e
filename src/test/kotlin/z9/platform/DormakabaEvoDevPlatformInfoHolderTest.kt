/*
 * Checks that registering the holder by class name makes DORMAKABA_EVO known and gives it both the
 * door and the API controller creation templates, each built by the same factory class.
 */
package z9.platform

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import z9.brand.z9security.DevCreationTemplateData_DORMAKABA_EVO
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

class DormakabaEvoDevPlatformInfoHolderTest {
    @Test
    fun `the host registers DORMAKABA_EVO with its two creation templates from the holder's class name`() {
        // The holder is registered by its class name string, which is also the form the daemon
        // config's devPlatformInfoHolders list uses.
        DevPlatformMgr.registerHolders(listOf("z9.platform.DormakabaEvoDevPlatformInfoHolder"))
        DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.DORMAKABA_EVO)
        val factory = DevCreationTemplateData_DORMAKABA_EVO.Factory::class.java
        assertEquals(mapOf(DevCreationTemplateType.DOOR_DORMAKABA_EVO to factory, DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EVO_API to factory),
            DevPlatformMgr.getDevPlatformInfo(DevPlatform.DORMAKABA_EVO)!!.creationTemplates)
    }
}
