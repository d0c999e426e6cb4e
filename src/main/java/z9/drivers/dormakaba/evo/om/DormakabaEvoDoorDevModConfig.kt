/*
 * JPA entity extending DevModConfig, saved under the discriminator value DOOR_DORMAKABA_EVO and
 * built with that config type, which adds four nullable lock settings.
 */
package z9.drivers.dormakaba.evo.om

import javax.persistence.DiscriminatorValue
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import z9.om.dev.DevModConfig
import z9.om.dev.DevModConfigType

/** A dormakaba EVO door's dev-mod config, the lock settings that toAccessDevice sends. */
@Entity
@DiscriminatorValue("DOOR_DORMAKABA_EVO")
open class DormakabaEvoDoorDevModConfig : DevModConfig(DevModConfigType.DOOR_DORMAKABA_EVO) {
    open var keyCodeEnabled: Boolean? = null
    open var oneTouchRelock: Boolean? = null
    /**
     * EnumType.STRING saves the constant's name rather than its position, so reordering the
     * constants is harmless but renaming one orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    open var volume: DormakabaEvoAccessDeviceVolume? = null
    @Enumerated(EnumType.STRING)
    open var credentialOperationMode: DormakabaEvoCredentialOperationMode? = null
}
