/*
 * Defines the sealed base of every replay event and the Jackson mapping that writes each subclass
 * with a "type" property naming it, so a mixed list reads back into the right classes.
 */
package com.valmeza.tetris.replay

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * These names are the JSON values; renaming one stops JSON written under the old name from reading
 * back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = InputEvent::class, name = "input"),
    JsonSubTypes.Type(value = FigureSpawnEvent::class, name = "figure"),
    JsonSubTypes.Type(value = FigureMoveEvent::class, name = "move"),
    JsonSubTypes.Type(value = FigureRotateEvent::class, name = "rotate"),
    JsonSubTypes.Type(value = FigureLandEvent::class, name = "land"),
    JsonSubTypes.Type(value = LinesClearedEvent::class, name = "lines"),
    JsonSubTypes.Type(value = ScoreChangeEvent::class, name = "score"),
    JsonSubTypes.Type(value = CrackEvent::class, name = "crack"),
    JsonSubTypes.Type(value = SyncCheckpoint::class, name = "checkpoint")
)
sealed class ReplayEvent {
    abstract val timestampMs: Long
}
