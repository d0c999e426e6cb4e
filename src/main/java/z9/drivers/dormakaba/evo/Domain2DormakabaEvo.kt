/*
 * Converts domain objects (credential holders, sites, doors, creds and their privilege bindings)
 * into dormakaba evo API objects, and turns evo event log entries back into EvtBuilder events and
 * door battery state changes. Outbound conversions signal "does not apply" with
 * SkipDomainObjectException and "cannot be represented" with UnconvertableDomainObjectException.
 * The methods that loop over several items catch these for each item, log them and carry on. A
 * cred is tried as a mobile, then an RFID, then a PIN credential. Its permissions are built for
 * each door by intersecting the validity windows of the cred, the binding and the privilege, with
 * device groups expanded into their doors. Event conversion parses the JSON description with one
 * shared Gson instance, maps the action to an event code, and resolves the door and cred through
 * the database, the sync state tracker and the API cache.
 */
package z9.drivers.dormakaba.evo

import com.google.gson.Gson
import java.math.BigDecimal
import java.sql.Time
import java.util.Date
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonScheds
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.AccessTransaction
import z9.drivers.access.DerivedDoorAccessRestrictions
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.AccessDeviceConfiguration
import z9.drivers.dormakaba.evo.api.om.AccessDeviceVolume
import z9.drivers.dormakaba.evo.api.om.AppUser
import z9.drivers.dormakaba.evo.api.om.CloudEventAction
import z9.drivers.dormakaba.evo.api.om.CloudEventDescription
import z9.drivers.dormakaba.evo.api.om.Credential
import z9.drivers.dormakaba.evo.api.om.CredentialCode
import z9.drivers.dormakaba.evo.api.om.CredentialCodeInformation
import z9.drivers.dormakaba.evo.api.om.CredentialConfiguration
import z9.drivers.dormakaba.evo.api.om.CredentialIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialMobile
import z9.drivers.dormakaba.evo.api.om.CredentialMobileIdentifierType
import z9.drivers.dormakaba.evo.api.om.CredentialMobileInformation
import z9.drivers.dormakaba.evo.api.om.CredentialOperationMode
import z9.drivers.dormakaba.evo.api.om.CredentialRFID
import z9.drivers.dormakaba.evo.api.om.CredentialRFIDInformation
import z9.drivers.dormakaba.evo.api.om.CredentialWithPermissions
import z9.drivers.dormakaba.evo.api.om.CredentialsOfCred
import z9.drivers.dormakaba.evo.api.om.DayOfWeek
import z9.drivers.dormakaba.evo.api.om.DeviceEventAction
import z9.drivers.dormakaba.evo.api.om.DeviceEventDescription
import z9.drivers.dormakaba.evo.api.om.DormakabaEvoJson
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.dormakaba.evo.api.om.EventOrigin
import z9.drivers.dormakaba.evo.api.om.OneTouchRelock
import z9.drivers.dormakaba.evo.api.om.Permission
import z9.drivers.dormakaba.evo.api.om.PermissionSchedule
import z9.drivers.dormakaba.evo.api.om.PermissionWithAccessDeviceId
import z9.drivers.dormakaba.evo.api.om.Site
import z9.drivers.dormakaba.evo.om.DormakabaEvoAccessDeviceVolume
import z9.drivers.dormakaba.evo.om.DormakabaEvoCredentialOperationMode
import z9.drivers.dormakaba.evo.om.DormakabaEvoDoorDevModConfig
import z9.drivers.sync.SyncStateTracker
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhoneType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModConfigType
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType
import z9.util.NullSafe
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.PrivRef

/**
 * mobileAppId is copied into the information block of every mobile credential this instance
 * builds; logPrefix is prepended to every log message it writes.
 */
class Domain2DormakabaEvo(
        private val mobileAppId: Int,
        private val logPrefix: String
) {

    private val logger = domain2EvoLogger

    /**
     * Shared parser for both DeviceEventDescription and CloudEventDescription payloads; every
     * event-handling method below parses event.description through this one instance.
     */
    val gson_EventDescription: Gson = DormakabaEvoJson.buildGson_EventDescription()

    /**
     * @throws SkipDomainObjectException
     */
    fun toAppUser(
            credHolder: CredHolder,
            siteIds: Set<String>
    ) : AppUser {
        // Skip reasons are checked in order: a disabled holder, then a non-administrator, then a
        // missing email. A null doorAccessModifiers or a null administrator flag counts as not an
        // administrator.
        if (!credHolder.enabled) {
            throw SkipDomainObjectException("CredHolder not enabled")
        }
        if (credHolder.doorAccessModifiers?.administrator != true) {
            throw SkipDomainObjectException("CredHolder is not a Lock Administrator")
        }
        // Among the non-blank addresses it takes the first WORK one, else the first HOME one, else
        // whichever comes first, and trims it. A holder with no non-blank address at all is
        // skipped.
        val email = credHolder.emails.filter {
            !it.emailAddress.isNullOrBlank()
        }.run {
            this.find { it.type == CredHolderEmailType.WORK }
                    ?: this.find { it.type == CredHolderEmailType.HOME }
                    ?: this.firstOrNull()
        }?.emailAddress?.trim() ?: throw SkipDomainObjectException(
                "CredHolder has no email address"
        )
        // The first name falls back to the holder's full name and then to the text before '@' in
        // the email; substringBefore returns the whole email when it has no '@'. A missing or
        // blank last name is sent as "-", so neither name is ever empty.
        val first = credHolder.first?.trim()?.takeIf { it.isNotEmpty() }
                ?: credHolder.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: email.substringBefore('@')
        val last = credHolder.last?.trim()?.takeIf { it.isNotEmpty() }
                ?: "-"
        return AppUser(
                email = email,
                firstName = first,
                lastName = last,
                siteIds = siteIds
        )
    }

    /**
     * @throws SkipDomainObjectException
     */
    fun toSite(site: z9.om.Site) : Site {
        // Only sites whose devPlatform is DORMAKABA_EVO are converted; any other site is skipped
        // rather than reported as an error.
        if (site.devPlatform != DevPlatform.DORMAKABA_EVO) {
            throw SkipDomainObjectException(
                    "Site devPlatform " + site.devPlatform + " is not " +
                            DevPlatform.DORMAKABA_EVO
            )
        }
        // Blank or missing address parts fall back: country to "USA" and state to "Unknown". A
        // blank postal code is sent as null instead.
        return Site(
                name = site.name,
                country = site.streetAddr?.country?.trim()?.takeIf { it.isNotEmpty() }
                        ?: "USA",
                state = site.streetAddr?.stateProvince?.trim()?.takeIf { it.isNotEmpty() }
                        ?: "Unknown",
                postCode = site.streetAddr?.postalCode?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * @throws UnconvertableDomainObjectException
     */
    fun toAccessDevice(
            door: Door
    ) : AccessDevice {
        // Unlike the credential conversions, problems here raise
        // UnconvertableDomainObjectException. A door on another platform, a door without a site,
        // or a site without an externalId is therefore reported as an error, not skipped.
        if (door.devPlatform != DevPlatform.DORMAKABA_EVO) {
            throw UnconvertableDomainObjectException(
                    "Door does not have devPlatform " + DevPlatform.DORMAKABA_EVO +
                            ": " + door.devPlatform
            )
        }
        val site = door.site
                ?: throw UnconvertableDomainObjectException("Door does not have a site")
        val siteExternalId = site.externalId
                ?: throw UnconvertableDomainObjectException("Site does not have an externalId")
        // The door's zone comes from DbFacade, with the JVM default zone id passed as the
        // fallback. When ignoreDaylightSavings is true, the zone is replaced by the result of
        // convertToTimeZoneWithoutDST.
        var timeZone = DbFacade.getTimeZone(
                door,
                DateTimeZone.getDefault().id
        )
        if (NullSafe.equals(door.ignoreDaylightSavings, true)) {
            timeZone = convertToTimeZoneWithoutDST(timeZone)
        }
        // strikeTime is in milliseconds while autoRelockTime is in whole seconds. The info log
        // fires only when the converted seconds, multiplied back by 1000, differ from the
        // original. For example, 2500 ms can never equal a whole number of seconds times 1000, so
        // such a value is always logged.
        val autoRelockSecs = door.doorConfig.strikeTime.toAutoRelockTimeSecs()
        if (door.doorConfig.strikeTime != null) {
            if (door.doorConfig.strikeTime == null
                    || autoRelockSecs * 1000 != door.doorConfig.strikeTime) {
                logger.info(
                        "$logPrefix: toAccessDevice: ${DoorRef(door)} strike time " +
                                "${door.doorConfig.strikeTime} ms sent as autoRelockTime " +
                                "$autoRelockSecs s (dormakaba takes whole seconds, " +
                                "5..60)"
                )
            }
        }
        // Evo-specific settings are read only from a devModConfig of type DOOR_DORMAKABA_EVO. A
        // missing config or one of any other type logs a warning. In that case keyCodeEnabled,
        // oneTouchRelock, volume and credentialOperationMode are left null, while name,
        // autoRelockTime and timeZone are still sent.
        val evoDoorCfg = door.devModConfig?.let {
            if (it.type == DevModConfigType.DOOR_DORMAKABA_EVO) {
                ObjectModel.proxySafeCast(
                        it,
                        DormakabaEvoDoorDevModConfig::class.java
                )
            } else null
        } ?: run {
            logger.warn(
                    "$logPrefix: toAccessDevice: ${DoorRef(door)} does not have " +
                            "a ${DormakabaEvoDoorDevModConfig::class.java.simpleName}"
            )
            null
        }
        // The positional arguments on either side of siteExternalId are passed as null, so only
        // the site externalId and the configuration are filled in.
        return AccessDevice(
                null,
                siteExternalId,
                null,
                configuration = AccessDeviceConfiguration(
                        name = door.name,
                        keyCodeEnabled = evoDoorCfg?.keyCodeEnabled,
                        oneTouchRelock = evoDoorCfg?.let {
                            toOneTouchRelock(it.oneTouchRelock)
                        },
                        volume = evoDoorCfg?.let {
                            toAccessDeviceVolume(it.volume)
                        },
                        autoRelockTime = autoRelockSecs,
                        timeZone = timeZone,
                        credentialOperationMode = evoDoorCfg?.let {
                            toCredentialOperationMode(it.credentialOperationMode)
                        }
                )
        )
    }

    /**
     * A null flag stays null rather than becoming OFF, so an unset value is left out instead of
     * switching the feature off.
     */
    fun toOneTouchRelock(
            b: Boolean?
    ) : OneTouchRelock? {
        return when (b) {
            null -> null
            true -> OneTouchRelock.ON
            false -> OneTouchRelock.OFF
        }
    }

    /**
     * One-to-one mapping of the domain volume enum onto the API enum; null passes through.
     */
    fun toAccessDeviceVolume(
            e: DormakabaEvoAccessDeviceVolume?
    ) : AccessDeviceVolume? {
        return when (e) {
            null -> null
            DormakabaEvoAccessDeviceVolume.LOW -> AccessDeviceVolume.LOW
            DormakabaEvoAccessDeviceVolume.MEDIUM -> AccessDeviceVolume.MEDIUM
            DormakabaEvoAccessDeviceVolume.HIGH -> AccessDeviceVolume.HIGH
        }
    }

    /**
     * One-to-one mapping of online/offline operation mode; null passes through.
     */
    fun toCredentialOperationMode(
            e: DormakabaEvoCredentialOperationMode?
    ) : CredentialOperationMode? {
        return when (e) {
            null -> null
            DormakabaEvoCredentialOperationMode.ONLINE -> CredentialOperationMode.ONLINE
            DormakabaEvoCredentialOperationMode.OFFLINE -> CredentialOperationMode.OFFLINE
        }
    }

    /**
     * Only the cred's name is carried into the credential configuration; the other two fields are
     * left null.
     */
    fun toCredentialConfiguration(
            cred: Cred
    ) : CredentialConfiguration {
        return CredentialConfiguration(cred.name, null, null)
    }

    /**
     * Validate that a Cred is enabled and not yet expired.
     *
     * @throws SkipDomainObjectException
     */
    private fun checkCredValidity(
            cred: Cred
    ) {
        // A cred with no expiry date passes. One whose expiry equals the current instant also
        // passes, because only a date strictly before now counts as expired.
        if (!cred.enabled) {
            throw SkipDomainObjectException("Cred is not enabled")
        }
        val expires = AccessTransaction.getExpires(cred)
        if (expires != null && expires.before(Date())) {
            throw SkipDomainObjectException("Cred is expired")
        }
    }

    /**
     * @throws SkipDomainObjectException
     */
    fun toCredentialCode(
            cred: Cred
    ) : CredentialCode {
        // Validity is checked before the PIN, so a disabled or expired cred is reported as such
        // even when it also lacks a PIN.
        checkCredValidity(cred)
        var pin = DbFacade.getPin(cred)
        if (pin.isNullOrBlank()) {
            throw SkipDomainObjectException("Cred does not have a pin")
        }
        // getPinUnique must return exactly true; both false and null skip the cred.
        DbFacade.getPinUnique(cred).let {
            if (it != true) {
                throw SkipDomainObjectException("Cred is not pinUnique")
            }
        }
        // padStart only lengthens. A PIN shorter than REQUIRED_PIN_DIGITS gets leading zeros,
        // while a longer one is sent unchanged because padStart never truncates.
        if (pin.length != REQUIRED_PIN_DIGITS) {
            pin = pin.padStart(REQUIRED_PIN_DIGITS, '0')
        }
        return CredentialCode(
                information = CredentialCodeInformation(code = pin)
        ).apply {
            configuration = toCredentialConfiguration(cred)
        }
    }

    /**
     * Returns a CredentialRFID; conventionally, the result should be
     * converted to an instance of Credential as follows:
     *
     *      toCredentialRFID(cred) as Credential
     *
     * @throws SkipDomainObjectException
     */
    fun toCredentialRFID(
            cred: Cred
    ) : CredentialRFID {
        // The template chain must be complete and name DORMAKABA_EVO_RFID. A missing credTemplate,
        // cardPinTemplate or credTechnology, or any other technology, skips the cred. These checks
        // run before the enabled and expiry checks, so a wrong technology is the reason reported
        // first.
        val credTemplate = cred.credTemplate
                ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        credTemplate
                .cardPinTemplate
                ?.let { cardPinTemplate ->
                    cardPinTemplate.credTechnology?.let { credTechnology ->
                        if (credTechnology != CredTechnology.DORMAKABA_EVO_RFID) {
                            throw SkipDomainObjectException(
                                    "CredTechnology is not " +
                                            CredTechnology.DORMAKABA_EVO_RFID +
                                            ": " + credTechnology
                            )
                        }
                    } ?: run {
                        throw SkipDomainObjectException(
                                "CardPinTemplate does not have a credTechnology"
                        )
                    }
                }
                ?: run {
                    throw SkipDomainObjectException(
                            "CredTemplate does not have a cardPinTemplate"
                    )
                }
        checkCredValidity(cred)
        // credNum is written in lowercase hexadecimal and left-padded to 20 characters; for
        // example, 255 becomes eighteen zeros followed by "ff". A longer value is not truncated. A
        // missing cardPin or credNum falls through to the skip below.
        cred.cardPin?.credNum?.let { credNum ->
            val credNumHex = credNum.toString(16).padStart(20, '0')
            return CredentialRFID(
                    information = CredentialRFIDInformation(
                            rfidNumber = credNumHex
                    )
            ).apply {
                configuration = toCredentialConfiguration(cred)
            }
        }
        // Reached only when cardPin or credNum is null, because the let block above returns in
        // every other case.
        throw SkipDomainObjectException("Cred does not have a credNum")
    }

    /**
     * Returns a CredentialMobile; conventionally, the result should be
     * converted to an instance of Credential as follows:
     *
     *      toCredentialMobile(cred) as Credential
     *
     * @throws SkipDomainObjectException
     */
    fun toCredentialMobile(
            cred: Cred
    ) : CredentialMobile {
        // Same template checks as the RFID conversion, but requiring DORMAKABA_EVO_MOBILE.
        val credTemplate = cred.credTemplate
                ?: throw SkipDomainObjectException("Cred does not have a credTemplate")
        credTemplate
                .cardPinTemplate
                ?.let { cardPinTemplate ->
                    cardPinTemplate.credTechnology?.let { credTechnology ->
                        if (credTechnology != CredTechnology.DORMAKABA_EVO_MOBILE) {
                            throw SkipDomainObjectException(
                                    "CredTechnology is not " +
                                            CredTechnology.DORMAKABA_EVO_MOBILE +
                                            ": " + credTechnology
                            )
                        }
                    } ?: run {
                        throw SkipDomainObjectException(
                                "CardPinTemplate does not have a credTechnology"
                        )
                    }
                }
                ?: run {
                    throw SkipDomainObjectException(
                            "CredTemplate does not have a cardPinTemplate"
                    )
                }
        checkCredValidity(cred)
        // The identifier is the holder's mobile phone number if there is one, otherwise a HOME
        // email address. A cred with no holder, or a holder with neither, is skipped. Both vals
        // are assigned exactly once on every path that does not throw.
        val identData: String
        val identType: CredentialMobileIdentifierType
        getPhoneNumber(cred).let { phoneNumber ->
            if (phoneNumber != null) {
                identData = phoneNumber
                identType = CredentialMobileIdentifierType.PHONE
            }
            else {
                val emailAddress = getEmailAddress(cred)
                if (emailAddress != null) {
                    identData = emailAddress
                    identType = CredentialMobileIdentifierType.EMAIL
                } else {
                    throw SkipDomainObjectException(
                            "CredHolder has no mobile phone number or email address"
                    )
                }
            }
        }
        // mobileAppId comes from the constructor, so every mobile credential from this instance
        // carries the same app id.
        return CredentialMobile(
                information = CredentialMobileInformation(
                        identifier = identData,
                        identifierType = identType,
                        mobileAppId = mobileAppId
                )
        ).apply {
            configuration = toCredentialConfiguration(cred)
        }
    }

    /**
     * @throws SkipDomainObjectException
     */
    fun toCredential(cred: Cred) : Credential {
        // COMMAND_CODE creds are rejected before any of the three conversions is tried.
        if (cred.lifecycle == CredLifecycle.COMMAND_CODE) {
            throw SkipDomainObjectException(
                    "PIN-only command cred (COMMAND_CODE) not supported"
            )
        }
        // Try, in descending order of desirability, to convert the Cred to
        // one of the concrete subclasses of Credential; for each of the
        // subclasses, the conversions both (a) validate that the Cred is
        // compatible with the desired Credential type, and (b) extract any
        // necessary values from the Cred in order to construct the Credential.
        // If the conversion fails to validate compatibility, it may throw
        // SkipDomainObjectException (e.g., "Cred does not have a pin"), in
        // which case the driver will silently skip to the next conversion
        // attempt.
        try {
            return toCredentialMobile(cred)
        }
        catch (e: SkipDomainObjectException) {
            // Skips are expected while probing and are logged at debug. An Unconvertable failure
            // is logged at warn, but it also falls through to the next conversion instead of
            // aborting.
            logger.debug("$logPrefix: toCredentialMobile: $e")
        }
        catch (e: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialMobile: $e")
        }
        try {
            return toCredentialRFID(cred)
        }
        catch (e: SkipDomainObjectException) {
            logger.debug("$logPrefix: toCredentialRFID: $e")
        }
        catch (e: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialRFID: $e")
        }
        try {
            return toCredentialCode(cred)
        }
        catch (e: SkipDomainObjectException) {
            logger.debug("$logPrefix: toCredentialCode: $e")
        }
        catch (e: UnconvertableDomainObjectException) {
            logger.warn("$logPrefix: toCredentialCode: $e")
        }
        // Reached only after all three conversions have been skipped or have failed; the reason
        // for each attempt is in the logs above.
        throw SkipDomainObjectException(
                "Unable to convert Cred to Credential: " + CredRef(cred)
        )
    }

    /**
     * Adds a PIN credential alongside a mobile or RFID main credential when the same cred also
     * qualifies for one. Only SkipDomainObjectException is turned into null; any other exception
     * propagates to the caller.
     */
    fun toAdditionalCredentialCode(
            cred: Cred,
            main: Credential
    ) : CredentialCode? {
        if (main is CredentialCode) {
            // Don't create an additional duplicate code credential
            return null
        }
        return try {
            toCredentialCode(cred)
        }
        catch (e: SkipDomainObjectException) {
            logger.debug("$logPrefix" + "toAdditionalCredentialCode: $e")
            null
        }
    }

    /**
     * Convert a z9 Cred into its Evo credentials (the main credential plus, if
     * possible, an additional code credential), each carrying permissions that
     * are not yet bound to AccessDevices.
     */
    fun toCredentialsWithUnboundPermissions(
            src: Cred
    ) : CredentialsOfCred {
        // toCredential throws when no credential type fits, so permissions are only computed for
        // creds that converted. The additional code credential gets the same permissions list
        // instance as the main one, so both grant the same doors and windows.
        val cred = toCredential(src)
        val credCode = toAdditionalCredentialCode(src, cred)
        val permissions = toUnboundPermissionWithAccessDeviceIds(src)
        val credw = CredentialWithPermissions(
                credential = cred,
                permissions = permissions
        )
        val credcodew = credCode?.let {
            CredentialWithPermissions(
                    credential = it,
                    permissions = permissions
            )
        }
        return CredentialsOfCred(
                credw,
                credcodew
        ).also {
            // The guard means the result's string form is only built when debug logging is on.
            if (logger.isDebugEnabled) {
                logger.debug(
                        "$logPrefix" + "toCredentialsWithUnboundPermissions: " +
                                "${CredRef(src)}: returning $it"
                )
            }
        }
    }

    /**
     * Each PrivBinding is converted on its own, so a skip or failure on one binding is logged and
     * the others still contribute permissions. With no bindings, the result is an empty list
     * rather than an error.
     */
    private fun toUnboundPermissionWithAccessDeviceIds(
            src: Cred
    ) : List<PermissionWithAccessDeviceId> {
        val result = mutableListOf<PermissionWithAccessDeviceId>()
        val privBindings = DbFacade.getPrivBindings(src)
        logger.info(
                "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                        "${CredRef(src)}: privBindings.size=${privBindings.size}"
        )
        privBindings.forEach { pb ->
            try {
                result.addAll(toUnboundPermissionWithAccessDeviceIds(src, pb))
            }
            catch (e: SkipDomainObjectException) {
                logger.info(
                        "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                "${CredRef(src)}: pb.unid=${pb.unid}: $e"
                )
            }
            catch (e: UnconvertableDomainObjectException) {
                logger.info(
                        "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                "${CredRef(src)}: pb.unid=${pb.unid}: $e"
                )
            }
        }
        return result
    }

    /**
     * A binding that names a device directly is handled first; only a binding without
     * devAsDoorAccessPriv falls through to its priv.
     */
    private fun toUnboundPermissionWithAccessDeviceIds(
            src: Cred,
            pb: PrivBinding
    ) : List<PermissionWithAccessDeviceId> {
        logger.info(
                "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                        "${CredRef(src)}: pb.unid=${pb.unid}" +
                        ", pb.devAsDoorAccessPriv=${pb.devAsDoorAccessPriv != null}" +
                        ", pb.priv=${pb.priv != null}"
        )
        // The window is the intersection of the cred's window and the binding's: the later of the
        // two effective dates and the earlier of the two expiry dates, with null meaning unbounded
        // on that side. For example, a cred effective at T1 and a binding effective at a later T2
        // give T2.
        pb.devAsDoorAccessPriv?.let { ddap ->
            var effective = AccessTransaction.getEffective(src)
            var expires = AccessTransaction.getExpires(src)
            pb.effective?.let {
                if (effective == null || it.after(effective)) {
                    effective = it
                }
            }
            pb.expires?.let {
                if (expires == null || it.before(expires)) {
                    expires = it
                }
            }
            // When isEffectiveOutsideBackdateWindow reports true for the merged start date,
            // validFrom is sent as null instead of that date. The expiry is never cleared this
            // way.
            effective?.let {
                if (isEffectiveOutsideBackdateWindow(it)) {
                    effective = null
                }
            }
            // A device group is expanded into its doors. Each door is checked and converted in its
            // own try block, so an unsuitable member is logged and left out without dropping the
            // other doors.
            if (ddap.devType == DevType.DEV_GROUP) {
                val devGroup = ObjectModel.proxySafeCast(
                        ddap,
                        DevGroup::class.java
                )
                val result = mutableListOf<PermissionWithAccessDeviceId>()
                flattenDevGroupToDoors(devGroup).forEach { door ->
                    try {
                        checkDormakabaEvoDoor(door, true)
                        result.add(
                                toPermissionWithAccessDeviceId(
                                        src,
                                        door,
                                        effective,
                                        expires
                                )
                        )
                    }
                    catch (e: SkipDomainObjectException) {
                        logger.info(
                                "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                        "${CredRef(src)}: pb.unid=${pb.unid}: " +
                                        "DevGroup member: $e"
                        )
                    }
                    catch (e: UnconvertableDomainObjectException) {
                        logger.info(
                                "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                        "${CredRef(src)}: pb.unid=${pb.unid}: " +
                                        "DevGroup member: $e"
                        )
                    }
                }
                return result
            }
            // A device bound directly must pass the door checks itself; a device that is not a
            // door, or not on evo, skips the whole binding.
            checkDormakabaEvoDoor(ddap, true)
            val door = ObjectModel.proxySafeCast(ddap, Door::class.java)
            return listOf(toPermissionWithAccessDeviceId(src, door, effective, expires))
        }
        // Reached only when the binding has no devAsDoorAccessPriv. A binding with neither field
        // is skipped below.
        pb.priv?.let { priv ->
            return toUnboundPermissionWithAccessDeviceIds(src, pb, priv)
        }
        throw SkipDomainObjectException("no devAsDoorAccessPriv or priv")
    }

    private fun toUnboundPermissionWithAccessDeviceIds(
            src: Cred,
            pb: PrivBinding,
            priv: Priv
    ) : List<PermissionWithAccessDeviceId> {
        // Only DOOR privileges produce permissions; any other privType skips this binding.
        if (priv.privType != PrivType.DOOR) {
            throw SkipDomainObjectException("PrivType ${priv.privType}")
        }
        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
        val result = mutableListOf<PermissionWithAccessDeviceId>()
        // Each privilege element is handled in its own try block, so one bad element does not stop
        // the rest from being converted.
        doorAccessPriv.elements.forEach { dape ->
            try {
                if (dape.devGroup != null) {
                    val devGroup = ObjectModel.proxySafeCast(
                            dape.devGroup,
                            DevGroup::class.java
                    )
                    // For group elements the window is narrowed across three sources (the cred,
                    // the binding and the privilege itself), again taking the latest effective
                    // date and the earliest expiry.
                    var effective = AccessTransaction.getEffective(src)
                    var expires = AccessTransaction.getExpires(src)
                    pb.effective?.let {
                        if (effective == null || it.after(effective)) {
                            effective = it
                        }
                    }
                    pb.expires?.let {
                        if (expires == null || it.before(expires)) {
                            expires = it
                        }
                    }
                    doorAccessPriv.effective?.let {
                        if (effective == null || it.after(effective)) {
                            effective = it
                        }
                    }
                    doorAccessPriv.expires?.let {
                        if (expires == null || it.before(expires)) {
                            expires = it
                        }
                    }
                    effective?.let {
                        if (isEffectiveOutsideBackdateWindow(it)) {
                            effective = null
                        }
                    }
                    flattenDevGroupToDoors(devGroup).forEach { door ->
                        try {
                            checkDormakabaEvoDoor(door, true)
                            result.add(
                                    toPermissionWithAccessDeviceId(
                                            src,
                                            door,
                                            effective,
                                            expires
                                    )
                            )
                        }
                        catch (e: SkipDomainObjectException) {
                            logger.info(
                                    "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                            "${CredRef(src)}: pb.unid=${pb.unid}: " +
                                            "${PrivRef(priv)}: DevGroup member: $e"
                            )
                        }
                        catch (e: UnconvertableDomainObjectException) {
                            logger.info(
                                    "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                            "${CredRef(src)}: pb.unid=${pb.unid}: " +
                                            "${PrivRef(priv)}: DevGroup member: $e"
                            )
                        }
                    }
                }
                else {
                    // An element without a devGroup is treated as naming a single door.
                    result.add(
                            toUnboundPermissionWithAccessDeviceId(
                                    src, pb, doorAccessPriv, dape
                            )
                    )
                }
            }
            catch (e: SkipDomainObjectException) {
                logger.info(
                        "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                "${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $e"
                )
            }
            catch (e: UnconvertableDomainObjectException) {
                logger.info(
                        "$logPrefix" + "toUnboundPermissionWithAccessDeviceIds: " +
                                "${CredRef(src)}: pb.unid=${pb.unid}: ${PrivRef(priv)}: $e"
                )
            }
        }
        return result
    }

    /**
     * Applies the same three-way window intersection as the group branch, here to a single door
     * element.
     */
    private fun toUnboundPermissionWithAccessDeviceId(
            src: Cred,
            pb: PrivBinding,
            doorAccessPriv: DoorAccessPriv,
            doorAccessPrivElement: DoorAccessPrivElement
    ) : PermissionWithAccessDeviceId {
        // The door must be present, since callers send only elements without a devGroup here.
        // checkDormakabaEvoDoor then skips doors that are not enabled evo doors with an
        // externalId.
        val door = doorAccessPrivElement.door!!
        checkDormakabaEvoDoor(door, true)
        var effective = AccessTransaction.getEffective(src)
        var expires = AccessTransaction.getExpires(src)
        pb.effective?.let {
            if (effective == null || it.after(effective)) {
                effective = it
            }
        }
        pb.expires?.let {
            if (expires == null || it.before(expires)) {
                expires = it
            }
        }
        doorAccessPriv.effective?.let {
            if (effective == null || it.after(effective)) {
                effective = it
            }
        }
        doorAccessPriv.expires?.let {
            if (expires == null || it.before(expires)) {
                expires = it
            }
        }
        effective?.let {
            if (isEffectiveOutsideBackdateWindow(it)) {
                effective = null
            }
        }
        return toPermissionWithAccessDeviceId(
                src,
                door,
                effective,
                expires
        )
    }

    /**
     * When several MOBILE entries exist, the last one in list order wins because later matches
     * overwrite earlier ones. A blank or missing number yields null.
     */
    private fun getPhoneNumber(
            cred: Cred
    ) : String? {
        val credHolder = cred.credHolder ?: return null
        var phoneNumber: String? = null
        for (phone in credHolder.phones) {
            if (phone.type == CredHolderPhoneType.MOBILE) {
                phoneNumber = phone.phoneNumber
            }
        }
        if (NullSafe.isNullOrBlank(phoneNumber)) {
            return null
        }
        return phoneNumber
    }

    /**
     * Only HOME emails are considered here, unlike toAppUser, which prefers WORK. The last HOME
     * entry wins, and a blank value yields null.
     */
    private fun getEmailAddress(
            cred: Cred
    ) : String? {
        val credHolder = cred.credHolder ?: return null
        var emailAddress: String? = null
        for (email in credHolder.emails) {
            if (email.type == CredHolderEmailType.HOME) {
                emailAddress = email.emailAddress
            }
        }
        if (NullSafe.isNullOrBlank(emailAddress)) {
            return null
        }
        return emailAddress
    }

    /**
     * @throws UnconvertableDomainObjectException
     */
    fun toPermissionWithAccessDeviceId(
            cred: Cred,
            door: Door,
            effective: Date?,
            expires: Date?
    ) : PermissionWithAccessDeviceId {
        // Restrictions are computed at the current time with EXPIRES_ONLY. The effective and
        // expires parameters are not passed in; they go straight into validFrom and validUntil.
        val schedule = mutableListOf<PermissionSchedule>()
        val derived = DerivedDoorAccessRestrictions()
        val accessDeniedReasons = mutableListOf<AccessDeniedReason>()
        if (DoorAccessTransaction.computeDerivedDoorAccessRestrictions(
                        cred,
                        door,
                        derived,
                        DateTime(),
                        DerivedDoorAccessRestrictions.EffectiveExpiresApplication.EXPIRES_ONLY,
                        accessDeniedReasons
                )
        ) {
            // When access is allowed and the schedule restriction is not "never", its sched (or an
            // explicit 24/7 schedule when it has none) fills the permission schedule. An inverted
            // schedule cannot be expressed, so it throws. When the restriction is "never", or the
            // computation denies access, the schedule list stays empty.
            if (!derived.schedRestriction.isNever) {
                if (NullSafe.equals(derived.schedRestriction.invert, true)) {
                    throw UnconvertableDomainObjectException("schedRestriction.invert is true")
                }
                toPermissionSchedules(
                        derived.schedRestriction.sched ?: CommonScheds.EXPLICIT_24_7(),
                        schedule
                )
            }
        }
        else {
            // Denial reasons are only logged; the permission is still built and returned.
            accessDeniedReasons.forEach {
                logger.info(
                        "$logPrefix: toPermissionWithAccessDeviceId: ${CredRef(cred)}" +
                                ": ${DoorRef(door)}: accessDeniedReason=$it"
                )
            }
        }
        // privacyOverride comes from the cred's door access modifiers and is the same for every
        // door.
        val accessModifiers = AccessTransaction.getDoorAccessModifiers(cred)
        return PermissionWithAccessDeviceId(
                accessDeviceId = door.externalId,
                permission = Permission(
                        validFrom = effective,
                        validUntil = expires,
                        schedule = schedule,
                        privacyOverride = accessModifiers.privacyExempt
                )
        )
    }

    /**
     * @throws UnconvertableDomainObjectException
     */
    fun toPermissionSchedules(sched: Sched, permissionSchedules: MutableList<PermissionSchedule>) {
        // requireBasicWeeklySched rejects a schedule shape it cannot express before any element is
        // converted. After that, an element that fails on its own is logged and left out while the
        // rest are kept, in the order getSortedElements returns them.
        SchedHardwareSupport.requireBasicWeeklySched(sched)
        DbFacade.getSortedElements(sched).forEach { schedElement ->
            try {
                permissionSchedules.add(toPermissionSchedule(schedElement))
            }
            catch (e: UnconvertableDomainObjectException) {
                logger.warn("${logPrefix}: toPermissionSchedules: " + e.toString())
            }
        }
    }

    /**
     * @throws UnconvertableDomainObjectException
     */
    fun toPermissionSchedule(
            schedElement: SchedElement
    ) : PermissionSchedule {
        // Start and stop are truncated to whole minutes before sending.
        return PermissionSchedule(
                daysOfWeek = toDaysOfWeek(schedElement.schedDays),
                startTime = zeroSeconds(schedElement.start),
                endTime = zeroSeconds(schedElement.stop)
        )
    }

    /**
     * floorDiv rounds toward negative infinity, so negative millisecond values also truncate
     * downward. For example, 90500 becomes 60000, and -30000 becomes -60000 rather than 0.
     */
    fun zeroSeconds(time: Time): Time = Time(Math.floorDiv(time.time, 60000L) * 60000)

    /**
     * Converts the days in the set's iteration order; an empty set gives an empty list.
     */
    fun toDaysOfWeek(schedDays: Set<SchedDay>) : List<DayOfWeek> {
        return mutableListOf<DayOfWeek>().also { result ->
            schedDays.forEach {
                result.add(toDayOfWeek(it))
            }
        }
    }

    /**
     * Exhaustive mapping of the seven domain days onto the API's two-letter day codes.
     */
    fun toDayOfWeek(schedDay: SchedDay): DayOfWeek {
        return when (schedDay) {
            SchedDay.MON -> DayOfWeek.MO
            SchedDay.TUES -> DayOfWeek.TU
            SchedDay.WED -> DayOfWeek.WE
            SchedDay.THUR -> DayOfWeek.TH
            SchedDay.FRI -> DayOfWeek.FR
            SchedDay.SAT -> DayOfWeek.SA
            SchedDay.SUN -> DayOfWeek.SU
        }
    }

    /**
     * @param cache - needed if a log event refers to a device that isn't yet
     *  resident in the domain (not yet synced).
     * @param syncStateTracker - needed to map evo credential ids into DB unids.
     * @throws SkipDomainObjectException
     * @throws UnconvertableDomainObjectException
     */
    fun toEvtBuilder(
            event: Event,
            session: Session,
            cache: DormakabaEvoApiCache,
            syncStateTracker: SyncStateTracker,
            apiControllerRef: EvtDevRef,
            accountRef: EvtAccountRef?
    ) : EvtBuilder {
        // The origin-specific helper sets the event code, the device and any cred; the common
        // fields are applied afterwards. If a helper throws Skip or Unconvertable, no builder is
        // returned for that event.
        return EvtBuilder().apply {
            when (event.origin) {
                EventOrigin.DEVICE_EVENT -> {
                    toEvtBuilder_Device(
                            event,
                            this,
                            session,
                            cache,
                            syncStateTracker,
                            apiControllerRef.unid,
                            accountRef
                    )
                }
                EventOrigin.CLOUD_EVENT -> {
                    toEvtBuilder_Cloud(
                            event,
                            this,
                            session,
                            cache,
                            apiControllerRef,
                            accountRef
                    )
                }
            }
            // The evo event id becomes the externalId. handleBatteryOkAfterRestart derives its own
            // externalId from the same id by adding a suffix.
            hwDateTime(DateTime(event.date))
            externalId(event.id)
            // Capture the full name attribute from the event into externalEvtCodeText
            if (evt.evtCode == EvtCode.EXTERNAL) {
                externalEvtCodeText(event.name)
            }
            // Fall back to the API controller when no controller ref has been set
            if (evt.evtControllerRef == null) {
                evtControllerRef(apiControllerRef)
            }
        }
    }

    /**
     * Updates the door's battery aspect state from the battery fields
     * (batteryStateEx, batteryPercentage, batteryLevel) of a DEVICE_EVENT.
     */
    fun updateDeviceBatteryFromEvent(
            event: Event,
            session: Session,
            dbFacade: DbFacade,
    ) {
        // Writes battery aspect state only and builds no event. Each early return leaves the door
        // untouched: an event that is not a device event, an unparsable description, a missing
        // deviceId, no battery fields at all, or a door that is not in the database.
        if (event.origin != EventOrigin.DEVICE_EVENT) {
            return
        }
        val descrObj = try { gson_EventDescription.fromJson(event.description, DeviceEventDescription::class.java) }
            // Ignore any of several alternatives for failing to parse a valid
            // event description object out of api response.
            catch (ignored: Exception) { return }
        if (descrObj.deviceId == null) {
            return
        }
        // A batteryLevel string that is not a number is treated as absent rather than as an error;
        // the percentage goes through toBatteryPercent.
        val batteryLevel = descrObj.batteryLevel?.toDoubleOrNull()
        val batteryPercent = descrObj.batteryPercentage.toBatteryPercent()
        val batteryStateEx = descrObj.batteryStateEx
        if (batteryLevel == null && batteryPercent == null && batteryStateEx == null) {
            return
        }
        // The lookup matches the externalId only among DORMAKABA_EVO doors.
        val dev = DbFacade.findDevByExternalId(
            session, descrObj.deviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR
        )
        // The door may not exist locally
        if (dev == null) {
            return
        }
        val door = ObjectModel.proxySafeCast(dev, Door::class.java)

        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}updateDeviceBatteryFromEvent: deviceId=${descrObj.deviceId} batteryLevel=${batteryLevel} batteryPercent=${batteryPercent} batteryStateEx=${batteryStateEx}")
        }

        // All deltas go to changeDevAspectState in one call. The call is skipped when no delta
        // could be built, for example when batteryStateEx is an unrecognised string and both
        // numbers are null.
        toBatteryDeltas(batteryStateEx, batteryPercent, batteryLevel).run {
            if (isNotEmpty()) {
                dbFacade.changeDevAspectState(logPrefix, session, door, *this.toTypedArray())
            }
        }
    }

    /** The door's battery aspect changes for a reported battery state, percentage and voltage. */
    fun toBatteryDeltas(batteryStateEx: String?, batteryPercent: Double?, batteryLevel: Double?): List<DevAspectStateDelta> {
        // "Excellent", "Good" and "Medium" count as OK and "Critical" as low; any other string
        // gives no state delta. The three outputs are independent, so the list holds zero to three
        // deltas. For example, ("Critical", 12.0, 2.9) gives BATTERY_LOW, a BATTERY_LEVEL cooked
        // value of 12.0 and EXTERNAL_0 data "2.9 V".
        val batteryState: BatteryState? = when (batteryStateEx) {
            "Excellent", "Good", "Medium" -> BatteryState.BATTERY_OK
            "Critical" -> BatteryState.BATTERY_LOW
            else -> null
        }
        // The voltage is stored as text with a " V" suffix in the EXTERNAL_0 aspect, not as a
        // number.
        val batteryVoltage = batteryLevel?.let { "$it V" }

        return arrayOf<DevAspectStateDelta?>(
            batteryState?.let { BatteryStateDelta(it) },
            batteryPercent?.let { CookedValueDelta(DevAspect.BATTERY_LEVEL, it) },
            batteryVoltage?.let { DataDelta(DevAspect.EXTERNAL_0, it) }
        ).filterNotNull()
    }

    /**
     * Details of a DEVICE_RESTARTED event that reports a good battery state;
     * see [checkBatteryOkAfterRestart].
     */
    data class BatteryOkAfterRestartInfo(
        val deviceId: String,
        val batteryStateEx: String,
        val batteryLevel: String?,
        val eventDate: DateTime
    )

    /**
     * A check with no database access. It returns details only for a parsable DEVICE_EVENT whose
     * action is DEVICE_RESTARTED and whose batteryStateEx is in BATTERY_STATE_EX_OK_VALUES.
     * Anything else, including a parse failure, gives null.
     */
    fun checkBatteryOkAfterRestart(event: Event): BatteryOkAfterRestartInfo? {
        if (event.origin != EventOrigin.DEVICE_EVENT) {
            return null
        }
        val descrObj = try {
            gson_EventDescription.fromJson(event.description, DeviceEventDescription::class.java)
        } catch (e: Exception) {
            return null
        }
        if (descrObj.action != DeviceEventAction.DEVICE_RESTARTED) {
            return null
        }
        val batteryStateEx = descrObj.batteryStateEx ?: return null
        if (batteryStateEx !in BATTERY_STATE_EX_OK_VALUES) {
            return null
        }
        return BatteryOkAfterRestartInfo(
            deviceId = descrObj.deviceId,
            batteryStateEx = batteryStateEx,
            batteryLevel = descrObj.batteryLevel,
            eventDate = DateTime(event.date)
        )
    }

    /**
     * If this DEVICE_EVENT is a DEVICE_RESTARTED with good battery state, updates the
     * dev's battery aspect state to OK (clearing any prior CRITICAL) and returns a
     * synthetic BATTERY_OK EvtBuilder.  Returns null if the event isn't a device
     * restart with good battery, or if the device isn't found in the DB.
     */
    fun handleBatteryOkAfterRestart(
        event: Event,
        session: Session,
        dbFacade: DbFacade,
        accountRef: EvtAccountRef?,
        controllerRef: EvtDevRef
    ): EvtBuilder? {
        // The BATTERY_OK state is written before the event is built, and only when the door exists
        // locally. Without a local door nothing is changed and null is returned.
        val info = checkBatteryOkAfterRestart(event) ?: return null

        logger.info("${logPrefix}handleBatteryOkAfterRestart: device restart with good battery (${info.batteryStateEx}), generating BATTERY_OK")

        val dev = DbFacade.findDevByExternalId(
            session, info.deviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR
        )

        if (dev == null) {
            return null
        }

        val door = ObjectModel.proxySafeCast(dev, Door::class.java)
        dbFacade.changeDevAspectState(logPrefix, session, door,
            BatteryStateDelta(BatteryState.BATTERY_OK)
        )

        return EvtBuilder().apply {
            evtCodeAndSubCode(EvtCodeAndSubCode.BATTERY_OK)
            dev(door)
            hwDateTime(info.eventDate)
            // The suffix gives the synthetic event an externalId that differs from the restart
            // event's own, which toEvtBuilder sets to the bare event id.
            externalId(event.id + "_battery_ok")
            accountRef?.let { evtAccountRef(it) }
            evtControllerRef(controllerRef)
        }
    }

    /**
     * @param cache - needed if a log event refers to a device that isn't yet
     *  resident in the domain (not yet synced).
     * @param apiControllerRef - used as the evtDevRef when the event's device
     *  can be resolved neither locally nor from the api cache.
     */
    fun toEvtBuilder_Cloud(
            event: Event,
            b: EvtBuilder,
            session: Session,
            cache: DormakabaEvoApiCache,
            apiControllerRef: EvtDevRef,
            accountRef: EvtAccountRef?
    ) {
        // A description that does not parse is logged in full and raised as Unconvertable, so the
        // event is not converted.
        val eventDescriptionJson = event.description
        val eventDescription = try {
            gson_EventDescription.fromJson(
                    eventDescriptionJson,
                    CloudEventDescription::class.java
            )
        }
        catch (e: Exception) {
            logger.warn("$logPrefix: toEvtBuilder_Cloud: offending JSON: $eventDescriptionJson")
            throw UnconvertableDomainObjectException(
                    "unable to parse (cloud) event description JSON"
            )
        }
        // The action is mapped first, so ignored or unknown actions throw Skip before any device
        // lookup.
        b.evtCodeAndSubCode(toEvtCodeAndSubCode_Cloud(event, eventDescription.action))
        val accountUnid = accountRef?.unid
        // The device is resolved in order: a local DORMAKABA_EVO door (whose account must match
        // accountRef when one is given), then the API cache, then the API controller itself. An
        // event with no deviceId also falls back to the controller.
        eventDescription.deviceId?.let { deviceId ->
            DbFacade.findDevByExternalId(
                    session,
                    deviceId,
                    DevPlatform.DORMAKABA_EVO,
                    DevType.DOOR
            )?.let { dev ->
                val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                // A local door that belongs to another account makes the whole event unconvertable
                // instead of attributing it to that account.
                accountUnid?.let {
                    if (!NullSafe.equals(dev.account?.unid, accountUnid)) {
                        throw UnconvertableDomainObjectException(
                                "${DoorRef(door)} accountUnid does not match $accountRef"
                        )
                    }
                }
                b.dev(door)
            } ?: cache.getAccessDevice(deviceId)?.let { cached ->
                logger.warn(
                        "$logPrefix: toEvtBuilder_Cloud: door not found locally, " +
                                "using api cache: $deviceId"
                )
                // A reference built from the cache lets the event name a door that has not yet
                // been synced locally, using the same type and platform a local door would have.
                val devRef = EvtDevRef()
                devRef.externalId = deviceId
                devRef.name = cached.configuration.name
                // Same devType and devPlatform as a locally found door
                devRef.devType = DevType.DOOR
                devRef.devPlatform = DevPlatform.DORMAKABA_EVO
                b.evtDevRef(devRef)
            } ?: b.evtDevRef(apiControllerRef) // Neither in DB nor in api cache
        } ?: b.evtDevRef(apiControllerRef) // Event does not refer to a specific device
    }

    /**
     * @param cache - needed if a log event refers to a device that isn't yet
     *  resident in the domain (not yet synced).
     * @param syncStateTracker - needed to map evo-assigned id field into DB unid.
     */
    fun toEvtBuilder_Device(
            event: Event,
            b: EvtBuilder,
            session: Session,
            cache: DormakabaEvoApiCache,
            syncStateTracker: SyncStateTracker,
            controllerUnid: Int?,
            accountRef: EvtAccountRef?
    ) {
        // Parse failures are logged with the raw JSON and raised as Unconvertable.
        val descriptionJson = event.description
        val descriptionObj = try { gson_EventDescription.fromJson(descriptionJson, DeviceEventDescription::class.java) }
            catch (e: Exception) {
                logger.warn("${logPrefix}: toEvtBuilder_Device: offending JSON: $descriptionJson")
                throw UnconvertableDomainObjectException("unable to parse (device) event description JSON")
            }
        b.evtCodeAndSubCode(toEvtCodeAndSubCode_Device(event, descriptionObj.action))
        // Device events also record the event's own time zone.
        b.hwTimeZone(event.timezone)
        // E.g., CONSTRUCTION_MODE lacks credentialId and has no modifier (no card)
        val credentialId = descriptionObj.credentialId
        // An accepted presentation with no credentialId is treated as a construction-mode grant.
        // It gets no modifier, and its sub-code is set further down.
        val isConstructionModeGrant = NullSafe.isNullOrBlank(credentialId)
                && descriptionObj.action == DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED
        val identifierType = descriptionObj.identifierType
        if (identifierType != null && !isConstructionModeGrant) {
            // CODE and ACCESS_CODE_ON_DEMAND count as PIN use; CARD and MOBILE both count as card
            // use.
            when (identifierType) {
                CredentialIdentifierType.CODE -> EvtModifier.USED_PIN
                CredentialIdentifierType.CARD -> EvtModifier.USED_CARD
                CredentialIdentifierType.MOBILE -> EvtModifier.USED_CARD
                CredentialIdentifierType.ACCESS_CODE_ON_DEMAND -> EvtModifier.USED_PIN
            }.let { evtModifier -> b.evtModifier(evtModifier) }
        }
        // For threshold events the raw value is batteryLevel parsed as a BigDecimal, so a null or
        // non-numeric level makes the event unconvertable. A missing percentage only leaves
        // cookedValue unset.
        if (descriptionObj.action == DeviceEventAction.BATTERY_THRESHOLD) {
            val batteryLevel: BigDecimal
            try {
                batteryLevel = BigDecimal(descriptionObj.batteryLevel)
            }
            catch (e: Exception) {
                throw UnconvertableDomainObjectException(
                        "unable to parse batteryLevel as BigDecimal: ${descriptionObj.batteryLevel}"
                )
            }
            val batteryPercent = descriptionObj.batteryPercentage.toBatteryPercent()
            batteryPercent?.let {
                b.cookedValue(it.toBigDecimal())
            }
            b.rawValue(batteryLevel)
            b.devAspect(DevAspect.BATTERY_LEVEL)
        }
        val accountUnid = accountRef?.unid
        // Unlike cloud events, a device event whose deviceId matches neither a local door nor the
        // API cache is rejected rather than falling back to the controller. An event without a
        // deviceId sets no device here.
        descriptionObj.deviceId?.let { deviceId ->
            DbFacade.findDevByExternalId(
                    session,
                    deviceId,
                    DevPlatform.DORMAKABA_EVO,
                    DevType.DOOR
            )?.let { dev ->
                val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                accountUnid?.let {
                    if (!NullSafe.equals(dev.account?.unid, accountUnid)) {
                        throw UnconvertableDomainObjectException(
                                "${DoorRef(door)} accountUnid does not match $accountRef"
                        )
                    }
                }
                // A locally found door is attached as a full dev. The cache branch below attaches
                // only a reference carrying externalId, name, type and platform.
                b.dev(door)
            } ?: cache.getAccessDevice(deviceId)?.let { cached ->
                logger.warn(
                        "$logPrefix: toEvtBuilder_Device: doorDev not found locally as " +
                                "Door, using api cache: $deviceId"
                )
                val devRef = EvtDevRef()
                devRef.externalId = deviceId
                devRef.name = cached.configuration.name
                // Same devType and devPlatform as a locally found door
                devRef.devType = DevType.DOOR
                devRef.devPlatform = DevPlatform.DORMAKABA_EVO
                b.evtDevRef(devRef)
            } ?: throw UnconvertableDomainObjectException(
                    "doorDev not found locally as Door, nor in api cache: $deviceId"
            )
        }
        // Applied after evtCodeAndSubCode above, so the EXTERNAL sub-code and its text are the
        // last sub-code set on the builder.
        if (isConstructionModeGrant) {
            // Access granted without a credential: mark it as construction mode
            b.evtSubCode(EvtSubCode.EXTERNAL)
            b.externalSubCodeText("Construction Mode")
        }
        // The credentialId is first looked up as a remote tag in the CRED sync state. If that
        // finds nothing and a controller unid is known, codeCredentialCredUnid is asked instead. A
        // unid that no longer loads a Cred is only logged, and a Cred from another account rejects
        // the event. An unresolved id is logged and the event is still returned, without a cred.
        credentialId?.takeIf { !NullSafe.isNullOrBlank(it) }?.let {
            (syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                    session,
                    SyncObjType.CRED,
                    it
            )?.objUnid
                    ?: controllerUnid?.let { cuid ->
                        DormakabaEvoOwnership.codeCredentialCredUnid(
                                session,
                                cuid,
                                it
                        )
                    })
                    ?.also { credUnid ->
                        val cred = session.get(Cred::class.java, credUnid)
                        if (cred == null) {
                            logger.warn(
                                    "$logPrefix: toEvtBuilder_Device: cred not found: $credUnid"
                            )
                        } else {
                            accountUnid?.let {
                                if (!NullSafe.equals(cred.account?.unid, accountUnid)) {
                                    throw UnconvertableDomainObjectException(
                                            "${CredRef(cred)} accountUnid does not match $accountRef"
                                    )
                                }
                            }
                            b.credAndCredHolder(cred)
                        }
                    }
                    ?: run {
                        logger.warn(
                                "$logPrefix" +
                                        ": toEvtBuilder_Device: credentialId not " +
                                        "found in syncState: $credentialId"
                        )
                    }
        }
    }

    /**
     * A null action and the two permission-lookup actions are dropped with
     * SkipDomainObjectException; every other action is mapped.
     */
    fun toEvtCodeAndSubCode_Cloud(
            event: Event,
            action: CloudEventAction?
    ) : EvtCodeAndSubCode {
        if (action == null) {
            throw unknownAction(event)
        }
        if (action == CloudEventAction.DEVICE_CREDENTIAL_PERMISSIONS_REQUESTED
                || action == CloudEventAction.CREDENTIAL_DEVICES_LIST_FETCHED
        ) {
            throw SkipDomainObjectException("ignored cloud event action: $action")
        }
        return toEvtCodeAndSubCode(action)
    }

    /**
     * Only a null action is dropped here; every non-null device action has a mapping.
     */
    fun toEvtCodeAndSubCode_Device(
            event: Event,
            action: DeviceEventAction?
    ) : EvtCodeAndSubCode {
        if (action == null) {
            throw unknownAction(event)
        }
        return toEvtCodeAndSubCode(action)
    }

    // Builds the exception that drops an event with an unknown action; each distinct
    // origin/action pair is logged at warn level only once.
    private fun unknownAction(event: Event): SkipDomainObjectException {
        // The parsed action is null here, so take the raw action token for the log
        val rawAction = DormakabaEvoJson.stringField(event.description, "action")
        // The signature combines origin and raw action, so the same unknown action string is
        // tracked separately for cloud and device events.
        val sig = "${event.origin}:$rawAction"
        // add returns true only the first time a signature is seen. The detailed warning, which
        // includes the shape of the description, therefore appears once per signature, and later
        // occurrences go to debug.
        if (loggedUnknownActions.add(sig)) {
            logger.warn(
                "$logPrefix: unknown ${event.origin} action \"$rawAction\", dropping (logged " +
                    "once per action): event id=${event.id} name=${event.name}, description " +
                    DormakabaEvoJson.describeShape(event.description)
            )
        } else if (logger.isDebugEnabled) {
            logger.debug("$logPrefix: unknown ${event.origin} action \"$rawAction\", dropping: event id=${event.id}")
        }
        // The exception is returned rather than thrown; both callers throw it themselves.
        return SkipDomainObjectException("unknown ${event.origin} action: $rawAction")
    }

    fun toEvtCodeAndSubCode(
            action: CloudEventAction
    ) : EvtCodeAndSubCode {
        // Only connect and disconnect have their own codes; every other cloud action becomes
        // EXTERNAL, and toEvtBuilder then fills in its text from the event name.
        return when (action) {
            CloudEventAction.DEVICE_CONNECTED -> EvtCodeAndSubCode.DOOR_ONLINE
            CloudEventAction.DEVICE_DISCONNECTED -> EvtCodeAndSubCode.DOOR_OFFLINE
            else -> EvtCodeAndSubCode.EXTERNAL
        }
    }

    fun toEvtCodeAndSubCode(
            action: DeviceEventAction
    ) : EvtCodeAndSubCode {
        // The when has no else branch, so each DeviceEventAction constant needs its own branch
        // here.
        return when (action) {
            DeviceEventAction.CHANGES_WIFI_SETTINGS -> EvtCodeAndSubCode.EXTERNAL
            DeviceEventAction.IS_RECEIVING_FIRMWARE_UPDATE -> EvtCodeAndSubCode.EXTERNAL
            DeviceEventAction.REQUESTING_FACTORY_RESET -> EvtCodeAndSubCode.EXTERNAL
            DeviceEventAction.DEVICE_RESTARTED -> EvtCodeAndSubCode.LOCK_STARTUP
            // A threshold event always maps to BATTERY_LOW; a good battery after restart is
            // reported separately by handleBatteryOkAfterRestart.
            DeviceEventAction.BATTERY_THRESHOLD -> EvtCodeAndSubCode.BATTERY_LOW
            DeviceEventAction.PRESENTS_CREDENTIAL_ACCEPTED -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
            DeviceEventAction.PRESENTS_CREDENTIAL_FAILED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
            DeviceEventAction.REMOTE_OPEN -> EvtCodeAndSubCode.MOMENTARY_UNLOCK
            DeviceEventAction.DOOR_AJAR -> EvtCodeAndSubCode.DOOR_HELD
            DeviceEventAction.HAS_COMPLETED_FIRMWARE_UPDATE -> EvtCodeAndSubCode.SOFTWARE_UPDATE
            DeviceEventAction.PRIVACY_ENABLED -> EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY
            DeviceEventAction.PRIVACY_DISABLED -> EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY
            DeviceEventAction.MECHANICAL_KEY_OVERRIDE -> EvtCodeAndSubCode.KEY_OVERRIDE
            DeviceEventAction.PROJECTS_DEADBOLT -> EvtCodeAndSubCode.DEADBOLT_ACTIVE
            DeviceEventAction.RETRACTS_DEADBOLT -> EvtCodeAndSubCode.DEADBOLT_INACTIVE
        }
    }

    /**
     * Depth-first expansion that keeps member order; a null group gives an empty list. Doors are
     * not de-duplicated, so a door listed in two different groups appears twice.
     */
    private fun flattenDevGroupToDoors(
            devGroup: DevGroup?,
    ) : List<Door> {
        val result = mutableListOf<Door>()
        flattenDevGroupToDoors(devGroup, result, mutableSetOf())
        return result
    }

    private fun flattenDevGroupToDoors(
            devGroup: DevGroup?,
            result: MutableList<Door>,
            seenGroupUnids: MutableSet<Int>,
    ) {
        if (devGroup == null) {
            return
        }
        // Guard against cycles in nested DevGroups
        devGroup.unid?.let {
            // The seen set is shared across the whole walk. A group reached a second time through
            // a different parent is skipped as well, not only a true cycle. Groups with a null
            // unid are never recorded.
            if (!seenGroupUnids.add(it)) {
                logger.warn(
                        "$logPrefix" + "flattenDevGroupToDoors: cycle detected at " +
                                "DevGroup unid=${devGroup.unid}, skipping"
                )
                return
            }
        }
        // Members that are neither doors nor groups are ignored, as are members whose cast returns
        // null.
        devGroup.members.forEach { dev ->
            when (dev.devType) {
                DevType.DOOR -> {
                    val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                    if (door != null) {
                        result.add(door)
                    }
                }
                DevType.DEV_GROUP -> {
                    val devGroup2 = ObjectModel.proxySafeCast(dev, DevGroup::class.java)
                    flattenDevGroupToDoors(devGroup2, result, seenGroupUnids)
                }
                else -> Unit
            }
        }
    }

    /**
     * @throws SkipDomainObjectException
     */
    private fun checkDormakabaEvoDoor(dev: Dev, requireExternalId: Boolean) {
        // The checks run in order and the first failure gives the skip reason: the dev must be a
        // DOOR, on DORMAKABA_EVO, with a devMod that is DOOR_DORMAKABA_EVO or has it as parent, a
        // non-blank externalId when one is required, and enabled.
        if (dev.devType != DevType.DOOR) {
            throw SkipDomainObjectException("DevType ${dev.devType} for ${DevRef(dev)}")
        }
        if (dev.devPlatform != DevPlatform.DORMAKABA_EVO) {
            throw SkipDomainObjectException("DevPlatform ${dev.devPlatform} for ${DevRef(dev)}")
        }
        val devMod = dev.devMod ?: throw SkipDomainObjectException("no devMod for ${DevRef(dev)}")
        if (devMod != DevMod.DOOR_DORMAKABA_EVO && devMod.parentDevMod != DevMod.DOOR_DORMAKABA_EVO) {
            throw SkipDomainObjectException("DevMod ${dev.devMod} for ${DevRef(dev)}")
        }
        if (requireExternalId && NullSafe.isNullOrBlank(dev.externalId)) {
            throw SkipDomainObjectException("no externalId for ${DevRef(dev)}")
        }
        if (!dev.enabled) {
            throw SkipDomainObjectException("not enabled: ${DevRef(dev)}")
        }
    }

}
