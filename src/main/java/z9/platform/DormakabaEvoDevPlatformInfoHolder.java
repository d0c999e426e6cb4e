/*
 * Builds one platform info object when the class initializes, mapping two creation template types
 * to the same factory class, and hands that shared object to every caller.
 */
package z9.platform;

import z9.brand.z9security.DevCreationTemplateData_DORMAKABA_EVO;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

/**
 * Holds an instance of the {@link DevPlatformInfo} for the
 * {@link DevPlatform#DORMAKABA_EVO} dev platform.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class DormakabaEvoDevPlatformInfoHolder implements DevPlatformInfoHolder {

    /**
     * Both the door and IO controller template types register the same factory class, so either
     * type is created through that factory.
     */
    private static final DevPlatformInfo INSTANCE =
            new DevPlatformInfoBuilder(DevPlatform.DORMAKABA_EVO)
            .add(DevCreationTemplateType.DOOR_DORMAKABA_EVO,
                    DevCreationTemplateData_DORMAKABA_EVO.Factory.class)
            .add(DevCreationTemplateType.IO_CONTROLLER_DORMAKABA_EVO_API,
                    DevCreationTemplateData_DORMAKABA_EVO.Factory.class)
            .build();

    @Override
    public DevPlatformInfo getInstance() {
        // Returns the same object on every call, never a new build.
        return INSTANCE;
    }
}
