/*
 * Message carrying a whole DataObject to add, plus MsgBase's time and id.
 */
package com.valmeza.messages

import com.valmeza.messages.data.obj.DataObject

class MsgObjectAdd(time: Float,
                   val obj: DataObject): MsgBase(time)
