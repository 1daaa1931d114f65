/*
 * Base for timestamped messages: each construction calls MsgIdGenerator.srcId() and next() to
 * build its EventId.
 */
package com.valmeza.messages

import com.valmeza.messages.event.DataEvent
import com.valmeza.messages.event.EventId
import com.valmeza.messages.utils.MsgIdGenerator
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Jackson stores the concrete class name, so subclasses deserialize as their own type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
open class MsgBase(time: Float): DataEvent(time, EventId(MsgIdGenerator.srcId(), MsgIdGenerator.next()))
