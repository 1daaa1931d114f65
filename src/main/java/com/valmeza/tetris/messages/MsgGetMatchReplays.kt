package com.valmeza.tetris.messages

import java.util.UUID

/**
 * C→S: request all player replays for the given gameId.
 */
class MsgGetMatchReplays(gameId: UUID) : MsgBaseTetris(gameId)
