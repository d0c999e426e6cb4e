package z9.drivers.dormakaba.evo

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.dormakaba.evo.api.om.AccessDevice
import z9.drivers.dormakaba.evo.api.om.Event
import z9.drivers.sync.SyncStateTracker
import z9.meta.ObjectModel
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.util.Logging
import z9.xml.ControllerRef

/**
 * Turns a polled dormakaba Evo event into an Evt attributed to the controller that owns it.
 */
object DormakabaEvoEventIngest {

	/** The three correlation ids pulled out of the event's description JSON. */
	data class EventRefs(
		val deviceId: String?,
		val credentialId: String?,
		val siteId: String?,
	)

	/**
	 * [controller] is the controller that owns the event.
	 */
	data class Owner(
		val controller: Controller,
		/** Non-null when the owner was resolved through the tenant's [AccessDevice] for the event's deviceId. */
		val accessDevice: AccessDevice?,
	)

	fun parseRefs(event: Event): EventRefs {
		val description = try {
			// A description that is not valid JSON, or not a JSON object, yields all-null refs, so
			// resolveOwner finds no owner and ingest reports NO_OWNER.
			JsonParser.parseString(event.description).asJsonObject
		} catch (e: JsonParseException) {
			eventIngestLogger.info("parseRefs: event id=${event.id}: description is not JSON: $e")
			return EventRefs(deviceId = null, credentialId = null, siteId = null)
		} catch (e: IllegalStateException) {
			eventIngestLogger.info("parseRefs: event id=${event.id}: description is not a JSON object: $e")
			return EventRefs(deviceId = null, credentialId = null, siteId = null)
		}
		return EventRefs(
			deviceId = description.parseRefsStr("deviceId"),
			credentialId = description.parseRefsStr("credentialId"),
			siteId = description.parseRefsStr("siteId"),
		)
	}

	/**
	 * Resolution order, first match wins: deviceId as a Door dev's externalId (whose physical parent must be
	 * an Evo controller), then deviceId as the [tenant]'s [AccessDevice] (owner found via its site), then
	 * siteId, then credentialId.
	 */
	fun resolveOwner(session: Session, event: Event, tenant: DormakabaEvoTenant?): Owner? {
		val refs = parseRefs(event)

		if (refs.deviceId != null) {
			val doorDev = DbFacade.findDevByExternalId(session, refs.deviceId, DevPlatform.DORMAKABA_EVO, DevType.DOOR)
			// A matched Door resolves to its controller outright: never falls through to the siteId/credentialId steps.
			if (doorDev != null) {
				val parent = doorDev.physicalParent
				if (parent != null && parent.devType == DevType.IO_CONTROLLER) {
					val controller = ObjectModel.proxySafeCast(parent, Controller::class.java)
					if (DormakabaEvoOwnership.isEvoController(controller!!)) return Owner(controller, null)
				}
				// The Door matched but has no Evo controller parent, so the event has no owner
				// even when its siteId or credentialId would resolve.
				return null
			}
			val device = tenant?.getAccessDevice(refs.deviceId)
			if (device != null) {
				// siteOwners is keyed by siteId, so the single id is looked up in the returned
				// map.
				val controllerUnid = DormakabaEvoOwnership.siteOwners(session, listOf(device.siteId))[device.siteId]
				// If the controller row for this unid no longer exists, resolution ends here with
				// null rather than trying siteId or credentialId.
				if (controllerUnid != null) return loadOwner(session, controllerUnid, device)
				// No owner for this device's site: fall through to the siteId/credentialId steps.
			}
		}

		if (refs.siteId != null) {
			val controllerUnid = DormakabaEvoOwnership.siteOwners(session, listOf(refs.siteId))[refs.siteId]
			if (controllerUnid != null) return loadOwner(session, controllerUnid, null)
		}

		if (refs.credentialId != null) {
			val controllerUnid = DormakabaEvoOwnership.credentialOwner(session, refs.credentialId)
			if (controllerUnid != null) return loadOwner(session, controllerUnid, null)
		}

		return null
	}

	private fun loadOwner(session: Session, controllerUnid: Int, accessDevice: AccessDevice?) =
		session.get(Controller::class.java, controllerUnid)?.let { Owner(it, accessDevice) }

	fun ingest(
		dbFacade: DbFacade,
		session: Session,
		event: Event,
		tenant: DormakabaEvoTenant?,
		// Null skips the authorization check.
		authorize: ((Controller) -> Boolean)?,
	): Result {
		val owner = resolveOwner(session, event, tenant)
		if (owner == null) {
			if (eventIngestLogger.isDebugEnabled) eventIngestLogger.debug("ingest: no owner for event id=${event.id} name=${event.name}, dropping")
			return Result.NO_OWNER
		}

		val controller = owner.controller
		val logPrefix = DriverBase.logPrefix(controller)

		if (!controller.enabled) {
			if (eventIngestLogger.isDebugEnabled) eventIngestLogger.debug("${logPrefix}ingest: owner not enabled, dropping event id=${event.id}")
			return Result.OWNER_DISABLED
		}

		// This runs after the enabled check, so a disabled owner reports OWNER_DISABLED even when
		// it would also fail authorization.
		if (authorize != null && !authorize(controller)) {
			eventIngestLogger.warn("${logPrefix}ingest: not authorized for the owning controller, rejecting event id=${event.id}")
			return Result.NOT_AUTHORIZED
		}

		val evtAccountRef = controller.account?.let { EvtAccountRef(it) }
		val controllerRef = EvtDevRef(controller)

		// Seeds the cache with the AccessDevice resolved for the owner, if any.
		val cache = DormakabaEvoApiCache()
		owner.accessDevice?.let { cache.createAccessDevice(it) }

		val syncState = SyncStateTracker(ControllerRef(controller), controller.account?.unid, DevPlatform.DORMAKABA_EVO)
		syncState.open(session)

		val toDomain = Domain2DormakabaEvo(0, logPrefix)
		val builder = try {
			toDomain.toEvtBuilder(event, session, cache, syncState, controllerRef, evtAccountRef)
		} catch (e: SkipDomainObjectException) {
			if (eventIngestLogger.isDebugEnabled) eventIngestLogger.debug("${logPrefix}ingest: skipped event id=${event.id}: $e")
			return Result.SKIPPED
		} catch (e: UnconvertableDomainObjectException) {
			eventIngestLogger.warn("${logPrefix}ingest: unconvertable event id=${event.id} name=${event.name}: $e")
			return Result.UNCONVERTABLE
		}

		// Fall back to the owning controller's account when the builder set none.
		if (builder.evt.evtAccountRef == null && evtAccountRef != null) builder.evtAccountRef(evtAccountRef)

		// This check runs after the account fallback, so the comparison sees the account that
		// would be saved.
		if (DbFacade.findDuplicateEvt(session, builder.evt) != null) {
			if (eventIngestLogger.isTraceEnabled) eventIngestLogger.trace("${logPrefix}ingest: duplicate Evt (skipping): ${Logging.evtToString(builder.evt)}")
			return Result.DUPLICATE
		}

		// Every earlier exit returns before this point, so a transaction is begun only when an Evt
		// will be saved.
		DbFacade.beginTransactionIfNotActive(session)
		eventIngestLogger.info("${logPrefix}ingest: saving Evt: ${Logging.evtToString(builder.evt)}")
		dbFacade.saveEvt(logPrefix, session, builder)

		// The battery update runs only after a new Evt is saved, never for duplicate, skipped or
		// unconvertable events.
		toDomain.updateDeviceBatteryFromEvent(event, session, dbFacade)

		// The event may also yield a BATTERY_OK Evt, saved unless it duplicates an existing one.
		val batteryOkBuilder = toDomain.handleBatteryOkAfterRestart(event, session, dbFacade, evtAccountRef, controllerRef)
		// A duplicate BATTERY_OK Evt is dropped without changing the SAVED result.
		if (batteryOkBuilder != null && DbFacade.findDuplicateEvt(session, batteryOkBuilder.evt) == null) {
			eventIngestLogger.info("${logPrefix}ingest: saving BATTERY_OK Evt: ${Logging.evtToString(batteryOkBuilder.evt)}")
			dbFacade.saveEvt(logPrefix, session, batteryOkBuilder)
		}

		// Both Evts and the battery update are committed together.
		DbFacade.flushAndCommit(session)

		return Result.SAVED
	}

	enum class Result { SAVED, DUPLICATE, NO_OWNER, OWNER_DISABLED, NOT_AUTHORIZED, SKIPPED, UNCONVERTABLE }

	private fun JsonObject.parseRefsStr(name: String): String? {
		val element = get(name) ?: return null
		if (element.isJsonNull) return null
		// A missing key, a JSON null or a blank string all count as absent, so that step of
		// resolveOwner is skipped.
		return element.asString.takeIf { it.isNotBlank() }
	}
}
