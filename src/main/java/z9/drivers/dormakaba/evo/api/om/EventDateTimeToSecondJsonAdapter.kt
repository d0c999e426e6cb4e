package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Event date adapter: reads epoch seconds or milliseconds, or a date text in [dateFormat]; writes the text form.
 */
class EventDateTimeToSecondJsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    private val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val raw = json.asString.trim()
        if (EPOCH_PATTERN.matches(raw)) {
            // Fractional values are accepted and rounded half-up to whole milliseconds.
            val number = BigDecimal(raw)
            val millis =
                if (number > EPOCH_MILLIS_THRESHOLD.toBigDecimal()) number else number.movePointRight(3)
            return Date(millis.setScale(0, RoundingMode.HALF_UP).toLong())
        }
        return try {
            synchronized(dateFormat) { dateFormat.parse(raw) }
        } catch (e: ParseException) {
            throw JsonParseException("Unparseable event date: \"$raw\"", e)
        }
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(synchronized(dateFormat) { dateFormat.format(src) })
    }

    companion object {

        /**
         * Plain decimal numbers, integer or fractional; anything else is parsed with the date format.
         */
        private val EPOCH_PATTERN = "\\d+(\\.\\d+)?".toRegex()

        /**
         * Epoch values at or below this are *seconds*; above it they are *milliseconds*.
         */
        const val EPOCH_MILLIS_THRESHOLD = 100_000_000_000L
    }
}
