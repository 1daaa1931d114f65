/*
 * Pairs a read-only list of object states with a reassignable timeBeforeNow.
 */
package com.valmeza.messages.data.world

import com.valmeza.messages.data.obj.DataObjectState

class DataWorldState(val states : List<DataObjectState>,
                var timeBeforeNow : Float)
