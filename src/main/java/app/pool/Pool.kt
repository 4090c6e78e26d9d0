/*
 * A store of reusable instances: acquire takes one out and release hands it back.
 */
package app.pool

interface Pool {
    fun acquire(): Any?

    fun release(instance: Any): Boolean
}
