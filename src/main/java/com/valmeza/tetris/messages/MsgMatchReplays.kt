package com.valmeza.tetris.messages

import java.util.UUID

/**
 * S→C: all replays for the requested gameId.
 * - Map key = playerId, value = raw replay bytes.
 * - [validity] maps playerId to whether that player's replay is valid.
 */
class MsgMatchReplays(
    gameId: UUID,
    val replays: Map<String, ByteArray>,
    val validity: Map<String, Boolean> = emptyMap(),
) : MsgBaseTetris(gameId)
