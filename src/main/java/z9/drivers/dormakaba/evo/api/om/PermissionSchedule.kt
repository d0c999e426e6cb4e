package z9.drivers.dormakaba.evo.api.om

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.sql.Time

/**
 * An API schedule entry decoded by Gson.
 * The API sends the following JSON representation:
 * ```json
 * {
 *     "daysOfWeek": ["Monday"],
 *     "startTime": 420,
 *     "endTime": 1020
 * }
 * ```
 */
data class PermissionSchedule(
    @SerializedName("daysOfWeek")
    val daysOfWeek: List<DayOfWeek>,
    @JsonAdapter(TimeToMinuteJsonAdapter::class)
    @SerializedName("startTime")
    val startTime: Time,
    @JsonAdapter(TimeToMinuteJsonAdapter::class)
    @SerializedName("endTime")
    val endTime: Time
)
