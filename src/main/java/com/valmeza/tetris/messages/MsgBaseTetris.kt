/*
 * Roots the game's JSON message hierarchy: every message extends this class and inherits gameId.
 * Jackson writes and reads each message with a type tag, so one base-typed reader can rebuild the
 * concrete subclass. Because gameId is open, a subclass can override it with its own constructor
 * property.
 */
package com.valmeza.tetris.messages

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.UUID

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonSubTypes(
        JsonSubTypes.Type(value = MsgBaseTetris::class, name = "com.valmeza.tetris.messages.MsgBaseTetris"),
        JsonSubTypes.Type(value = MsgGameEnded::class, name = "com.valmeza.tetris.messages.MsgGameEnded"),
        JsonSubTypes.Type(value = MsgGameStandings::class, name = "com.valmeza.tetris.messages.MsgGameStandings"),
        JsonSubTypes.Type(value = MsgGameStarted::class, name = "com.valmeza.tetris.messages.MsgGameStarted"),
        JsonSubTypes.Type(value = MsgGetNextFigures::class, name = "com.valmeza.tetris.messages.MsgGetNextFigures"),
        JsonSubTypes.Type(value = MsgNextFigures::class, name = "com.valmeza.tetris.messages.MsgNextFigures"),
        JsonSubTypes.Type(value = MsgPlayerStatus::class, name = "com.valmeza.tetris.messages.MsgPlayerStatus"),
        JsonSubTypes.Type(value = MsgBestPlayersList::class, name = "com.valmeza.tetris.messages.MsgBestPlayersList"),
        JsonSubTypes.Type(value = MsgGetBestPlayers::class, name = "com.valmeza.tetris.messages.MsgGetBestPlayers"),
        JsonSubTypes.Type(value = MsgGetMatchReplays::class, name = "com.valmeza.tetris.messages.MsgGetMatchReplays"),
        JsonSubTypes.Type(value = MsgGetServerStats::class, name = "com.valmeza.tetris.messages.MsgGetServerStats"),
        JsonSubTypes.Type(value = MsgGetTopScores::class, name = "com.valmeza.tetris.messages.MsgGetTopScores"),
        JsonSubTypes.Type(value = MsgMatchReplays::class, name = "com.valmeza.tetris.messages.MsgMatchReplays"),
        JsonSubTypes.Type(value = MsgPlayerReplay::class, name = "com.valmeza.tetris.messages.MsgPlayerReplay"),
        JsonSubTypes.Type(value = MsgServerStats::class, name = "com.valmeza.tetris.messages.MsgServerStats"),
        JsonSubTypes.Type(value = MsgTopScoresList::class, name = "com.valmeza.tetris.messages.MsgTopScoresList")
)
/**
 * MsgBaseTetris is registered too, so a bare message carrying only gameId can be sent and read
 * back.
 */
open class MsgBaseTetris(open val gameId: UUID)
