/*
 * Bundles a mutable object list with a fixed tolerance period and a reassignable timeBeforeNow.
 */
package com.valmeza.messages.data.world

import com.valmeza.messages.data.obj.DataObject

data class DataWorld(val tolerancePeriod : Float,
                val objects : MutableList<DataObject> = mutableListOf(),
                var timeBeforeNow : Float = 0f)
