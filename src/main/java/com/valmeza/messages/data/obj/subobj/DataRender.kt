/*
 * Holds render data as a color, a type, a variant and an optional action, which Jackson writes as
 * a JSON array rather than an object.
 */
package com.valmeza.messages.data.obj.subobj

import com.valmeza.messages.data.props.DataColor
import com.fasterxml.jackson.annotation.JsonFormat

@JsonFormat(shape = JsonFormat.Shape.ARRAY)
class DataRender (
        val color : DataColor = DataColor(),
        var type : String = TYPE_NONE,
        var variant : String = "",
        var action2apply : String? = null
) {

    fun copyFrom(render: DataRender) : DataRender {
        // The color is a val, so it is overwritten in place; each render keeps its own DataColor
        // instance.
        color.set(render.color)
        type = render.type
        variant = render.variant
        action2apply = render.action2apply
        return this
    }

    /**
     * Builds a default instance and then fills it through copyFrom.
     */
    fun copy() : DataRender {
        val copy = DataRender()
        return copy.copyFrom(this)
    }

    companion object {

        const val TYPE_NONE = ""
        const val TYPE_INVISIBLE = "def.invisible"

    }
}
