package com.valmeza.games.rating.client

import com.valmeza.games.rating.dto.MatchResultDto
import com.valmeza.games.rating.dto.PlayerRatingDto
import com.valmeza.games.rating.dto.response.HeadToHeadResponse
import com.valmeza.games.rating.dto.response.LeaderboardResponse
import com.valmeza.games.rating.dto.response.MatchHistoryResponse
import com.valmeza.games.rating.dto.response.PlayerRatingHistoryResponse
import com.valmeza.games.rating.dto.response.PlayersNearRatingResponse

/**
 * Public API client for querying ratings, leaderboards, and match history.
 * Uses simple synchronous calls - no coroutines, no reactive streams.
 *
 * @param baseUrl Base URL of the Rating HTTP Server (e.g., "https://ratings.example")
 * @param authToken Optional authentication token
 */
open class RatingPlayerClient(
    baseUrl: String,
    authToken: String? = null
) {
    /**
     * All calls block and share one baseUrl and token. Any method throws RatingException on a
     * non-2xx status or a network failure.
     */
    private val httpClient = HttpClient(baseUrl, authToken)

    /**
     * Get player rating information
     * @param gameId Game ID (e.g., "chess")
     * @param userId User identifier
     * @return Player current rating data
     */
    fun getPlayerRating(gameId: String, userId: String): PlayerRatingDto {
        // gameId and userId go into the path as given. Only query parameters are URL-encoded.
        val path = "/api/ratings/$gameId/player/$userId"
        return httpClient.get(path, PlayerRatingDto::class.java)
    }

    /**
     * Get player rating history
     * @param gameId Game ID
     * @param userId User identifier
     * @param limit Maximum number of records to return (default: 50)
     * @param offset Pagination offset (default: 0)
     * @return Paginated rating history
     */
    fun getPlayerRatingHistory(
        gameId: String,
        userId: String,
        limit: Int = 50,
        offset: Int = 0
    ): PlayerRatingHistoryResponse {
        val path = "/api/ratings/$gameId/player/$userId/history"
        // limit and offset are always sent, even at their defaults, giving "?limit=50&offset=0".
        val queryParams = mapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
        return httpClient.get(path, PlayerRatingHistoryResponse::class.java, queryParams)
    }

    /**
     * Get top players leaderboard
     * @param gameId Game ID
     * @param limit Maximum number of players to return (default: 100)
     * @param offset Pagination offset (default: 0)
     * @return Paginated leaderboard
     */
    fun getTopPlayers(
        gameId: String,
        limit: Int = 100,
        offset: Int = 0
    ): LeaderboardResponse {
        val path = "/api/ratings/$gameId/leaderboard/top"
        // For example, limit=100, offset=200 sends "?limit=100&offset=200".
        val queryParams = mapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
        return httpClient.get(path, LeaderboardResponse::class.java, queryParams)
    }

    /**
     * Get players near a specific player's rating
     * @param gameId Game ID
     * @param userId User identifier
     * @param range Rating range (default: 50)
     * @return Players with similar ratings
     */
    fun getPlayersNearRating(
        gameId: String,
        userId: String,
        range: Int = 50
    ): PlayersNearRatingResponse {
        val path = "/api/ratings/$gameId/leaderboard/near/$userId"
        // With the default this sends "?range=50".
        val queryParams = mapOf("range" to range.toString())
        return httpClient.get(path, PlayersNearRatingResponse::class.java, queryParams)
    }

    /**
     * Get game result by match ID
     * @param gameId Game ID
     * @param matchId Match identifier
     * @return Game result for the match
     */
    fun getGameResult(
        gameId: String,
        matchId: String
    ): MatchResultDto {
        // No query parameters are sent.
        val path = "/api/results/$gameId/match/$matchId"
        return httpClient.get(path, MatchResultDto::class.java)
    }

    /**
     * Get player's match history
     * @param gameId Game ID
     * @param userId User identifier
     * @param limit Maximum number of matches to return (default: 10)
     * @param offset Pagination offset (default: 0)
     * @return Paginated match history
     */
    fun getMatchHistory(
        gameId: String,
        userId: String,
        limit: Int = 10,
        offset: Int = 0
    ): MatchHistoryResponse {
        val path = "/api/history/$gameId/player/$userId"
        // Defaults send "?limit=10&offset=0".
        val queryParams = mapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString()
        )
        return httpClient.get(path, MatchHistoryResponse::class.java, queryParams)
    }

    /**
     * Get head-to-head match history between two players
     * @param gameId Game ID
     * @param userId1 First user identifier
     * @param userId2 Second user identifier
     * @return Matches between these two players
     */
    fun getHeadToHead(
        gameId: String,
        userId1: String,
        userId2: String
    ): HeadToHeadResponse {
        val path = "/api/history/$gameId/head-to-head"
        // Unlike IDs in the path, these user IDs are encoded, so "a b" is sent as "a+b".
        val queryParams = mapOf(
            "userId1" to userId1,
            "userId2" to userId2
        )
        return httpClient.get(path, HeadToHeadResponse::class.java, queryParams)
    }
}
