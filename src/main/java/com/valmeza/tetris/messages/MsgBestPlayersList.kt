package com.valmeza.tetris.messages

/**
 * S→C: paginated best-players leaderboard (by rating).
 * [total] — total number of ranked players (for pagination).
 * [offset] — zero-based start offset of this page.
 */
class MsgBestPlayersList(
    val entries: List<BestPlayerEntry>,
    val total: Int,
    val offset: Int,
) : MsgBaseTetris(SENTINEL_GAME_ID)
