/*
 * Snapshot of an object's id, optional action, dynamic part and action names.
 */
package com.valmeza.messages.data.obj

import com.valmeza.messages.data.obj.subobj.DataObjectDyn
import com.fasterxml.jackson.annotation.JsonFormat
import java.util.UUID

/**
 * Serialized as a positional array in declaration order; a null action still takes its slot.
 */
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class DataObjectState(val id: UUID,
                           val action: String?,
                           val dyn: DataObjectDyn,
                           val actions: List<String>)
