/*
 * Keeps up to maxPoolSize released objects in a fixed array used as a stack, so acquire hands back
 * the most recently released one. An identity scan makes releasing the same object twice throw.
 */
package app.pool

/**
 * 对象池
 */
open class ObjectPool(maxPoolSize: Int): Pool {

    private val pool: Array<Any?>
    private var size = 0

    init {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls(maxPoolSize)
    }

    private fun containsInstance(instance: Any): Boolean {
        for (i in 0..<size) {
            if (pool[i] === instance) {
                return true
            }
        }
        return false
    }

    override fun release(instance: Any): Boolean {
        if (containsInstance(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }

    override fun acquire(): Any? {
        return if (size > 0) {
            size--
            val instance = pool[size]
            // Clearing the vacated slot means the pool no longer holds a reference to an object it
            // has handed out.
            pool[size] = null
            instance
        } else {
            null
        }
    }
}
