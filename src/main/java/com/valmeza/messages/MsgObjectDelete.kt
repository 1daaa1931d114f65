/*
 * Message naming one object by UUID for deletion; only the id is sent.
 */
package com.valmeza.messages

import java.util.UUID

class MsgObjectDelete(time: Float,
                      val objId: UUID): MsgBase(time)
