/*
 * Message with an action name and enable flag for the object objId.
 */
package com.valmeza.messages

import java.util.UUID

class MsgObjectAction(time: Float,
                      val objId: UUID,
                      val action: String,
                      val enable: Boolean): MsgBase(time)
