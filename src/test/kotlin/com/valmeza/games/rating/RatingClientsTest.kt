/*
 * Checks the rating clients against a running rating service. One match is submitted by the server
 * client, and every player-side read must then agree with it. A second, reversed match sent as a
 * batch must change the head-to-head count. A game name with a random suffix keeps each run's data
 * apart. A second test points the server client at a port with nothing listening and expects a
 * RatingException with no status code.
 */
package com.valmeza.games.rating

import com.valmeza.common.resources.AppEnvSettings
import com.valmeza.games.rating.client.RatingException
import com.valmeza.games.rating.client.RatingPlayerClient
import com.valmeza.games.rating.client.RatingServerClient
import com.valmeza.games.rating.dto.PlayerResultDto
import com.valmeza.games.rating.dto.request.BatchSubmitRequest
import com.valmeza.games.rating.dto.request.SubmitGameResultRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import java.time.Instant
import java.util.UUID

/**
 * Needs the rating stand-in (stubs/run).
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

        // Keyed by user id, so each player's returned rating can be compared with the reads below.
        val submitted = server.submitGameResult(game, match).updatedRatings.associateBy { it.userId }
        assertEquals(setOf("ann", "bob"), submitted.keys)
        assertEquals(submitted.getValue("ann").newRating, player.getPlayerRating(game, "ann").rating)
        assertEquals(submitted.getValue("bob").change, player.getPlayerRatingHistory(game, "bob").history.single().change)
        assertEquals(listOf("ann", "bob"), player.getTopPlayers(game).players.map { it.userId })
        // With the argument 40, ann must be the only player listed above bob.
        assertEquals("ann", player.getPlayersNearRating(game, "bob", 40).playersAbove.single().userId)
        assertEquals(match.timestamp, player.getGameResult(game, match.matchId).timestamp)
        assertEquals(300, player.getMatchHistory(game, "ann").matches.single().playerResults.first { it.userId == "bob" }.score)
        // Ann won the only game, so the counts are ann 1, bob 0, total 1.
        assertEquals(listOf(1, 0, 1), player.getHeadToHead(game, "ann", "bob").run { listOf(user1Wins, user2Wins, totalGames) })

        assertEquals("cid", server.initializePlayer(game, "cid").userId)
        assertEquals(setOf("ann", "bob", "cid"), server.getMultiplePlayers(game, listOf("ann", "bob", "cid")).ratings.map { it.userId }.toSet())
        // Reverses the results and renumbers the ranks, so bob is rank 1 and ann rank 2 in this
        // match.
        val again = match.copy(matchId = "second", results = match.results.reversed().mapIndexed { i, r -> r.copy(rank = i + 1) })
        assertEquals(1, server.submitBatchResults(game, BatchSubmitRequest(listOf(again))).processed)
        // After the second match each player has one win out of two games.
        assertEquals(listOf(1, 1, 2), player.getHeadToHead(game, "ann", "bob").run { listOf(user1Wins, user2Wins, totalGames) })
    }

    @Test
    fun aResultSentToAServerThatIsDownFailsAsANetworkError() {
        val result = SubmitGameResultRequest("m", Instant.now(), listOf(PlayerResultDto("ann", 1, 900)))
        val e = assertThrows<RatingException> { RatingServerClient("http://localhost:1/rating").submitGameResult("chess", result) }
        // The connection fails before any HTTP response, so statusCode is null.
        assertNull(e.statusCode)
    }
}
