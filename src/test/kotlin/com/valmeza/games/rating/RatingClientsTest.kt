package com.valmeza.games.rating

import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.games.rating.client.RatingPlayerClient
import com.valmeza.games.rating.client.RatingServerClient
import com.valmeza.games.rating.dto.PlayerResultDto
import com.valmeza.games.rating.dto.request.BatchSubmitRequest
import com.valmeza.games.rating.dto.request.SubmitGameResultRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Instant
import java.util.UUID

/**
 * Needs the rating stand-in (stubs/run): plain Elo from 1500, so two new players part 16 points each way.
 */
class RatingClientsTest {

    @Test
    fun aSubmittedResultShowsInEveryRead() {
        val url = AppEnvSettings().RATING_SERVER_URL
        val server = RatingServerClient(url)
        val player = RatingPlayerClient(url)
        val game = "ratingtest" + UUID.randomUUID().toString().take(8)
        val match = SubmitGameResultRequest(UUID.randomUUID().toString(), Instant.now(),
            listOf(PlayerResultDto("ann", 1, 900), PlayerResultDto("bob", 2, 300)))

        val submitted = server.submitGameResult(game, match)
        assertEquals(listOf(1516.0, 1484.0), submitted.updatedRatings.map { it.newRating })
        assertEquals(1516.0, player.getPlayerRating(game, "ann").rating)
        assertEquals(-16.0, player.getPlayerRatingHistory(game, "bob").history.single().change)
        assertEquals(listOf("ann", "bob"), player.getTopPlayers(game).players.map { it.userId })
        assertEquals("ann", player.getPlayersNearRating(game, "bob", 40).playersAbove.single().userId)
        assertEquals(match.timestamp, player.getGameResult(game, match.matchId).timestamp)
        assertEquals(300, player.getMatchHistory(game, "ann").matches.single().playerResults.first { it.userId == "bob" }.score)
        assertEquals(listOf(1, 0, 1), player.getHeadToHead(game, "ann", "bob").run { listOf(user1Wins, user2Wins, totalGames) })

        assertEquals(1500.0, server.initializePlayer(game, "cid").rating)
        assertEquals(3, server.getMultiplePlayers(game, listOf("ann", "bob", "cid", "dan")).ratings.size)
        val again = match.copy(results = match.results.reversed().mapIndexed { i, r -> r.copy(rank = i + 1) })
        val batch = server.submitBatchResults(game, BatchSubmitRequest(listOf(match, again.copy(matchId = "second"))))
        assertEquals(listOf(1, 1), listOf(batch.processed, batch.failed))
        assertEquals(listOf(1, 1, 2), player.getHeadToHead(game, "ann", "bob").run { listOf(user1Wins, user2Wins, totalGames) })
    }
}
