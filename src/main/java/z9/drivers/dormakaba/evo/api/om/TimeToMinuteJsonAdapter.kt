/*
 * Gson serializer and deserializer pair that turns a java.sql.Time into one JSON integer and back,
 * keeping only the hour and minute.
 */
package z9.drivers.dormakaba.evo.api.om

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.sql.Time
import java.time.LocalTime

/** A time of day as the API writes it: minutes since midnight (420 is 07:00). */
class TimeToMinuteJsonAdapter : JsonSerializer<Time>, JsonDeserializer<Time> {
    /**
     * Hours wrap modulo 24, so 1500 reads as 01:00 (1500 / 60 = 25, 25 % 24 = 1, 1500 % 60 = 0); a
     * negative number such as -30 makes LocalTime.of throw.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Time =
        json.asInt.let { Time.valueOf(LocalTime.of(it / 60 % 24, it % 60)) }

    /**
     * Seconds are dropped, so 07:15:59 is written as 435.
     */
    override fun serialize(src: Time, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        src.toLocalTime().let { JsonPrimitive(it.hour * 60 + it.minute) }
}
