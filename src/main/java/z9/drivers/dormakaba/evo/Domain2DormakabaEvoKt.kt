@file:JvmName("Domain2DormakabaEvoKt")

package z9.drivers.dormakaba.evo

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

import z9.util.UnobfuscatedLoggerFactory

internal val domain2EvoLogger = UnobfuscatedLoggerFactory.getLogger(Domain2DormakabaEvo::class.java, "z9.drivers.dormakaba.evo", "Domain2DormakabaEvo")
internal val loggedUnknownActions: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

// Default strike time in millis
const val DEFAULT_STRIKE_TIME = 5000

const val MIN_AUTO_RELOCK_TIME_SECS = 5

const val MAX_AUTO_RELOCK_TIME_SECS = 60

// Number of digits a PIN must have
const val REQUIRED_PIN_DIGITS = 6

// When true left pad short (< 6 digits) PINs with zeros
const val LEFT_PAD_SHORT_PINS_WITH_ZERO = true

/**
 * The maximum number of days that a target effective date may be in the past
 * and still be executed directly.
 */
const val MAX_BACKDATE_DAYS = 2

/**
 * Disables strike times and construction mode.
 */
const val SUPPRESS_CONSTRUCTION_MODE_ACCESS_GRANTS = false

fun Int?.toAutoRelockTimeSecs(): Int {
    // the interface takes seconds but strikeTime is in millis, so round up to whole seconds
    val strikeTimeMillis = this ?: DEFAULT_STRIKE_TIME
    val strikeTimeAsSeconds = strikeTimeMillis / 1000 + if (strikeTimeMillis % 1000 > 0) 1 else 0
    return strikeTimeAsSeconds.coerceIn(MIN_AUTO_RELOCK_TIME_SECS, MAX_AUTO_RELOCK_TIME_SECS)
}

val BATTERY_STATE_EX_OK_VALUES = setOf("Good", "Medium", "Excellent")

internal fun isEffectiveOutsideBackdateWindow(effective: Date): Boolean =
    effective.before(DateTime().minusDays(MAX_BACKDATE_DAYS).toDate())

/**
 * The API returns a string value in the form `<?\d{1,3}\%`. Given a value in this form, we convert
 * it into a percentage between 0 and 100, or null if it can't be read.
 */
fun String?.toBatteryPercent(): Double? =
    this?.trim()?.removePrefix("<")?.removeSuffix("%")?.trim()?.toDoubleOrNull()?.takeIf { 0.0 <= it && it <= 100.0 }

/**
 * Converts a time zone ID to a new one without considering daylight saving time.
 * This operation is lossy!
 *
 * @param timeZoneId The ID of the original time zone.
 * @return The ID of the new time zone without daylight saving time.
 */
fun convertToTimeZoneWithoutDST(timeZoneId: String): String {
    val originalTimeZone = DateTimeZone.forID(timeZoneId)
    val originalOffset = originalTimeZone.getStandardOffset(0)
    val timeZoneWithoutDST = DateTimeZone.forOffsetMillis(originalOffset)
    return timeZoneWithoutDST.id
}
