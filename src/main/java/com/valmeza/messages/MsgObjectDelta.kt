/*
 * Message pairing an object UUID with a DataObjectDelta instead of a full DataObject.
 */
package com.valmeza.messages

import com.valmeza.messages.data.obj.subobj.DataObjectDelta
import java.util.UUID

class MsgObjectDelta(time: Float,
                     val objId: UUID,
                     val delta: DataObjectDelta): MsgBase(time)
