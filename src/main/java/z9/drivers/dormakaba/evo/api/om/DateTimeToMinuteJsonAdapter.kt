/*
 * Gson adapter that writes a Date as a minute-precision text and reads such text back into a Date.
 * Both directions share one formatter and lock on it for each use, because SimpleDateFormat is not
 * thread-safe.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date

class DateTimeToMinuteJsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * Uses the JVM default time zone. Seconds and milliseconds are dropped on output, and text
     * that cannot be parsed throws ParseException.
     */
    private val dateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm")

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date {
        return synchronized(dateFormat) { dateFormat.parse(json.asString) }
    }

    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(synchronized(dateFormat) { dateFormat.format(src) })
    }

}
