/*
 * Object record whose id and actions can be reassigned, while body, dynamic and render default to
 * new instances.
 */
package com.valmeza.messages.data.obj

import com.valmeza.messages.data.obj.subobj.DataObjectBody
import com.valmeza.messages.data.obj.subobj.DataObjectDyn
import com.valmeza.messages.data.obj.subobj.DataRender
import com.fasterxml.jackson.annotation.JsonFormat
import java.util.UUID

/**
 * Jackson writes this as a positional JSON array, so reordering constructor parameters changes the
 * wire format.
 */
@JsonFormat(shape = JsonFormat.Shape.ARRAY)
data class DataObject(var id: UUID,
                      val body: DataObjectBody = DataObjectBody(),
                      val dynamic: DataObjectDyn = DataObjectDyn(),
                      val render: DataRender = DataRender(),
                      var actions: MutableList<String> = mutableListOf()) {
    companion object {
        /**
         * Drawn at random once per process, so this id differs between processes.
         */
        val NOT_FOUND_ID: UUID = UUID.randomUUID()
        val NOT_FOUND = DataObject(NOT_FOUND_ID)
    }
}
