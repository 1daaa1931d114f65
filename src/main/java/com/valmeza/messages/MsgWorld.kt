/*
 * Message wrapping a DataWorld payload with MsgBase's timestamp and generated EventId.
 */
package com.valmeza.messages

import com.valmeza.messages.data.world.DataWorld

class MsgWorld(time: Float,
               val world: DataWorld): MsgBase(time)
