/*
 * Message with no payload; only MsgBase's time and generated EventId are sent.
 */
package com.valmeza.messages

class MsgPingPong(time: Float): MsgBase(time)
