/*
 * Message wrapping a DataWorldState, a different payload type from MsgWorld's DataWorld.
 */
package com.valmeza.messages

import com.valmeza.messages.data.world.DataWorldState

class MsgWorldState(time: Float,
                    val world: DataWorldState): MsgBase(time)
