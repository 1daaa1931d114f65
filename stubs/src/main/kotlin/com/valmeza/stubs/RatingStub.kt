// A plain stand-in for the rating server, which is not in the code.
package com.valmeza.stubs

import com.valmeza.common.json.Codecs
import com.valmeza.games.rating.dto.LeaderboardEntryDto
import com.valmeza.games.rating.dto.MatchResultDto
import com.valmeza.games.rating.dto.PlayerRatingDto
import com.valmeza.games.rating.dto.RatingHistoryEntryDto
import com.valmeza.games.rating.dto.request.BatchSubmitRequest
import com.valmeza.games.rating.dto.request.GetMultiplePlayersRequest
import com.valmeza.games.rating.dto.request.InitializePlayerRequest
import com.valmeza.games.rating.dto.request.SubmitGameResultRequest
import com.valmeza.games.rating.dto.response.BatchSubmitResponse
import com.valmeza.games.rating.dto.response.ErrorResponse
import com.valmeza.games.rating.dto.response.HeadToHeadResponse
import com.valmeza.games.rating.dto.response.LeaderboardResponse
import com.valmeza.games.rating.dto.response.MatchHistoryEntryDto
import com.valmeza.games.rating.dto.response.MatchHistoryResponse
import com.valmeza.games.rating.dto.response.MultiplePlayersResponse
import com.valmeza.games.rating.dto.response.PlayerRatingHistoryResponse
import com.valmeza.games.rating.dto.response.PlayerResultSummaryDto
import com.valmeza.games.rating.dto.response.PlayersNearRatingResponse
import com.valmeza.games.rating.dto.response.SubmitResultResponse
import com.fasterxml.jackson.module.kotlin.readValue
import java.time.Instant
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * What RatingPlayerClient and RatingServerClient (com.valmeza.games.rating) call, kept in memory. Each submitted match updates
 * plain Elo ratings in whole points (start 1500, K 32 shared out over the opponents; each pair of players counts as
 * one game, the lower rank wins); histories, head-to-head and match results are read back from the kept matches.
 */
class RatingStub {
    companion object {
        const val START = 1500.0
        const val K = 32.0
    }

    private val ratings = mutableMapOf<Pair<String, String>, PlayerRatingDto>()
    private val matches = mutableMapOf<String, MutableList<MatchResultDto>>()

    private fun rating(gameId: String, userId: String) = ratings[gameId to userId] ?: throw HttpError(404, "Player not found: $userId")

    private fun newPlayer(gameId: String, userId: String, rating: Double, now: Instant) =
        PlayerRatingDto("$gameId:$userId", userId, gameId, rating, rating, 0, 0, 0, now, now)

    /**
     * The matches of a player, newest first.
     */
    private fun played(gameId: String, userId: String) =
        matches[gameId].orEmpty().filter { m -> m.results.any { it.userId == userId } }.sortedByDescending { it.timestamp }

    private fun board(gameId: String) = ratings.values.filter { it.gameId == gameId }.sortedByDescending { it.rating }
        .mapIndexed { i, r -> LeaderboardEntryDto(i + 1, r.userId, r.rating, r.gamesPlayed) }

    private fun <T> List<T>.page(call: Call, limit: Int) = drop(call.int("offset", 0)).take(call.int("limit", limit))

    private fun submit(gameId: String, request: SubmitGameResultRequest): SubmitResultResponse {
        val kept = matches.getOrPut(gameId) { mutableListOf() }
        if (kept.any { it.matchId == request.matchId }) throw HttpError(409, "Match already submitted: ${request.matchId}")
        val now = Instant.now()
        val before = request.results.associate { it.userId to (ratings[gameId to it.userId]?.rating ?: START) }
        val best = request.results.minOf { it.rank }
        val results = request.results.map { r ->
            val others = request.results.filter { it.userId != r.userId }
            val change = (K / others.size.coerceAtLeast(1) * others.sumOf { o ->
                val score = if (r.rank < o.rank) 1.0 else if (r.rank == o.rank) 0.5 else 0.0
                score - 1 / (1 + 10.0.pow((before.getValue(o.userId) - before.getValue(r.userId)) / 400))
            }).roundToInt().toDouble()
            val old = ratings[gameId to r.userId] ?: newPlayer(gameId, r.userId, START, now)
            ratings[gameId to r.userId] = old.copy(rating = old.rating + change, gamesPlayed = old.gamesPlayed + 1,
                wins = (old.wins ?: 0) + if (r.rank == best) 1 else 0, losses = (old.losses ?: 0) + if (r.rank == best) 0 else 1, lastUpdated = now)
            r.copy(ratingBefore = old.rating, ratingAfter = old.rating + change, ratingChange = change)
        }
        kept += MatchResultDto(request.matchId, gameId, request.timestamp, results, true)
        return SubmitResultResponse(request.matchId, true,
            results.map { SubmitResultResponse.RatingUpdate(it.userId, it.ratingBefore!!, it.ratingAfter!!, it.ratingChange!!) })
    }

    val routes = Routes { ErrorResponse(it.message.orEmpty(), it.code) }.apply {
        on("GET", "/api/ratings/{game}/player/{user}") { rating(it.parts[0], it.parts[1]) }
        on("GET", "/api/ratings/{game}/player/{user}/history") { call ->
            val (gameId, userId) = call.parts
            val history = played(gameId, userId).map { m ->
                val r = m.results.first { it.userId == userId }
                RatingHistoryEntryDto(m.matchId, m.timestamp, r.ratingBefore!!, r.ratingAfter!!, r.ratingChange!!, r.rank, m.results.size - 1)
            }
            PlayerRatingHistoryResponse(userId, gameId, rating(gameId, userId).rating, history.page(call, 50), history.size,
                call.int("limit", 50), call.int("offset", 0))
        }
        on("GET", "/api/ratings/{game}/leaderboard/top") { call ->
            val board = board(call.parts[0])
            LeaderboardResponse(call.parts[0], board.page(call, 100), board.size, call.int("limit", 100), call.int("offset", 0))
        }
        on("GET", "/api/ratings/{game}/leaderboard/near/{user}") { call ->
            val board = board(call.parts[0])
            val at = board.indexOfFirst { it.userId == call.parts[1] }.takeIf { it >= 0 } ?: throw HttpError(404, "Player not found: ${call.parts[1]}")
            val range = call.int("range", 50)
            PlayersNearRatingResponse(call.parts[0], board[at], board.take(at).filter { it.rating - board[at].rating <= range },
                board.drop(at + 1).filter { board[at].rating - it.rating <= range })
        }
        on("POST", "/api/ratings/{game}/players") { call ->
            MultiplePlayersResponse(Codecs.JSON.readValue<GetMultiplePlayersRequest>(call.body).userIds.mapNotNull { ratings[call.parts[0] to it] })
        }
        on("POST", "/api/players/{game}/initialize") { call ->
            val request = Codecs.JSON.readValue<InitializePlayerRequest>(call.body)
            ratings.getOrPut(call.parts[0] to request.userId) { newPlayer(call.parts[0], request.userId, request.initialRating, Instant.now()) }
        }
        on("POST", "/api/results/{game}") { submit(it.parts[0], Codecs.JSON.readValue(it.body)) }
        on("POST", "/api/results/{game}/batch") { call ->
            val results = Codecs.JSON.readValue<BatchSubmitRequest>(call.body).matches.map { match ->
                try {
                    submit(call.parts[0], match).let { BatchSubmitResponse.BatchResult(it.matchId, true) }
                } catch (e: HttpError) {
                    BatchSubmitResponse.BatchResult(match.matchId, false, e.message)
                }
            }
            BatchSubmitResponse(results.count { it.processed }, results.count { !it.processed }, results)
        }
        on("GET", "/api/results/{game}/match/{match}") { call ->
            matches[call.parts[0]]?.find { it.matchId == call.parts[1] } ?: throw HttpError(404, "Match not found: ${call.parts[1]}")
        }
        on("GET", "/api/history/{game}/player/{user}") { call ->
            val played = played(call.parts[0], call.parts[1])
            MatchHistoryResponse(played.page(call, 10).map { m ->
                MatchHistoryEntryDto(m.matchId, m.timestamp, m.results.map {
                    PlayerResultSummaryDto(it.userId, it.rank, it.score ?: 0, it.ratingBefore!!, it.ratingAfter!!, it.ratingChange!!)
                })
            }, played.size, call.int("offset", 0), call.int("limit", 10))
        }
        on("GET", "/api/history/{game}/head-to-head") { call ->
            val user1 = call.query["userId1"] ?: throw HttpError(400, "no userId1")
            val user2 = call.query["userId2"] ?: throw HttpError(400, "no userId2")
            val ranks = played(call.parts[0], user1).mapNotNull { m ->
                m.results.find { it.userId == user2 }?.let { r2 -> m.results.first { it.userId == user1 }.rank.compareTo(r2.rank) }
            }
            HeadToHeadResponse(user1, user2, ranks.count { it < 0 }, ranks.count { it > 0 }, ranks.count { it == 0 }, ranks.size)
        }
    }
}
