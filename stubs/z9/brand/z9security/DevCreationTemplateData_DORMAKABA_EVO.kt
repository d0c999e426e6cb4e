// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.brand.z9security

/** The creation template data of DORMAKABA_EVO devs; the host's dev-creation UI is not rebuilt. */
class DevCreationTemplateData_DORMAKABA_EVO {
    class Factory {
        fun create() = DevCreationTemplateData_DORMAKABA_EVO()
    }
}
