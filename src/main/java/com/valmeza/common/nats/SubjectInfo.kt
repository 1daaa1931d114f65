/*
 * Splits a subject on dots. The last piece serves as the client id.
 */
package com.valmeza.common.nats

/**
 * device.dev-74b31673-c371-4a87-b61f-53a463c36170.33ed99cd-1122-47d1-81f4-5ceec433b9ae
 */

class SubjectInfo(val queue: String) {
    val pieces = queue.split(".").toTypedArray()

    fun last() = pieces.last()

    fun clientId() = last()

    /**
     * Needs at least two pieces. A subject without a dot gives index -1 and throws.
     */
    fun beforeLast() = pieces[pieces.size - 2]

    fun queue() = queue
}
