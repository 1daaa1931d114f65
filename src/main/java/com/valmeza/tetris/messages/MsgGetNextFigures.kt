/*
 * Message that holds only a game id, which it passes to MsgBaseTetris.
 */
package com.valmeza.tetris.messages

import java.util.UUID

class MsgGetNextFigures(gameId: UUID): MsgBaseTetris(gameId)
