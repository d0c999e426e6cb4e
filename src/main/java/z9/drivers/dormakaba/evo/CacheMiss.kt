package z9.drivers.dormakaba.evo

/**
 * Used by cache challenge operations to tell the caller which of these states it is in:
 * * the requested object is not present in cache ([Absent])
 * * present in cache AND does not match expected, something is wrong ([Refused])
 * * present in cache but differs from expected and the cached object is handed back to adopt ([Adopted])
 *
 * Typical use (for expectSame=true case):
 * ```
 * when(val miss = cache.challenge(expected)) {
 *   CacheMiss.Absent -> {
 *     req.revert("requested object unknown", 50)
 *   }
 *   CacheMiss.Refused -> {
 *     req.revert("cached version does not match expected version", 50)
 *   }
 *   is CacheMiss.Adopted -> {
 *     if (!req.adopt()) {
 *       req.revert("cached version does not match expected version", 50)
 *     }
 *   }
 *   else -> {
 *     // all good!
 *   }
 * }
 * ```
 */
sealed class CacheMiss<out T> {
    object Absent: CacheMiss<Nothing>()
    object Refused: CacheMiss<Nothing>()
    class Adopted<T>(val o: T): CacheMiss<T>()
}
