package z9.drivers.dormakaba.evo

/**
 * The simplest, weak consistency cache.
 * - Consistent listing of all objects because it keeps a local list.
 * - Map for quick lookups.
 */
internal class SingleTypeCache<T> {
    fun load(all: List<T>) {
        list.clear()
        list.addAll(all)

        map.clear()
        all.forEach {
            map[getId(it as Any)] = it
        }
    }

    private var list: MutableList<T> = ArrayList()
    private var map = HashMap<String, T>()

    fun getAll(): List<T> = list

    fun get(id: String) = map.get(id)

    fun create(o: T) {
        if (!update(o)) {
            list.add(o)
            map[getId(o as Any)] = o
        }
    }

    fun update(o: T): Boolean {
        var found = false
        val id = getId(o as Any)

        for (i in list.indices) { // Not as .any or .none because we want to know the index also.
            val o2 = list[i]
            if (getId(o2 as Any) == id) {
                list[i] = o
                found = true
                break
            }
        }
        if (found) {
            map[id] = o
        }
        return found
    }

    fun delete(id: String) {
        map.remove(id)

        var foundAtIndex: Int? = null
        for (i in list.indices) {
            val o2 = list[i]
            if (getId(o2 as Any) == id) {
                foundAtIndex = i
                break
            }
        }
        if (foundAtIndex != null) {
            list.removeAt(foundAtIndex)
        }
    }
}
