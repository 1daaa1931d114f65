package com.valmeza.games.rating.client

import com.valmeza.games.rating.dto.PlayerRatingDto
import com.valmeza.games.rating.dto.request.BatchSubmitRequest
import com.valmeza.games.rating.dto.request.GetMultiplePlayersRequest
import com.valmeza.games.rating.dto.request.InitializePlayerRequest
import com.valmeza.games.rating.dto.request.SubmitGameResultRequest
import com.valmeza.games.rating.dto.response.BatchSubmitResponse
import com.valmeza.games.rating.dto.response.MultiplePlayersResponse
import com.valmeza.games.rating.dto.response.SubmitResultResponse

/**
 * Server-only API client that extends [RatingPlayerClient].
 * Adds methods for submitting game results and initializing players.
 * Should only be used by game servers, not by game clients.
 * Uses simple synchronous calls - no coroutines, no reactive streams.
 *
 * @param baseUrl Base URL of the Rating HTTP Server (e.g., "https://ratings.example")
 * @param authToken Authentication token for server-to-server communication
 */
class RatingServerClient(
    baseUrl: String,
    authToken: String? = null
) : RatingPlayerClient(baseUrl, authToken) {

    /**
     * This is a separate HttpClient built from the same baseUrl and authToken. The POST methods
     * here use it, while inherited GET methods use the parent's client.
     */
    private val serverHttpClient = HttpClient(baseUrl, authToken)

    /**
     * Submit game result and update player ratings
     *
     * @param gameId Game ID (e.g., "chess")
     * @param request Game result request with results and metadata
     * @return Submission response
     */
    fun submitGameResult(
        gameId: String,
        request: SubmitGameResultRequest
    ): SubmitResultResponse {
        val path = "/api/results/$gameId"
        // The request is serialized to JSON by Jackson. A non-2xx status throws RatingException
        // with the status code.
        return serverHttpClient.post(path, request, SubmitResultResponse::class.java)
    }

    /**
     * Submit multiple game results at once
     *
     * @param gameId Game ID
     * @param request Batch submit request with multiple results
     * @return Batch submission response
     */
    fun submitBatchResults(
        gameId: String,
        request: BatchSubmitRequest
    ): BatchSubmitResponse {
        val path = "/api/results/$gameId/batch"
        // The whole batch is one POST, so one HTTP failure fails the call for all results in it.
        return serverHttpClient.post(path, request, BatchSubmitResponse::class.java)
    }

    /**
     * Get multiple players' ratings in one request
     *
     * @param gameId Game ID
     * @param request Request with list of user IDs
     * @return Fetched players
     */
    fun getMultiplePlayers(
        gameId: String,
        request: GetMultiplePlayersRequest
    ): MultiplePlayersResponse {
        val path = "/api/ratings/$gameId/players"
        // This read is a POST, so the user ID list travels in the JSON body instead of the URL.
        return serverHttpClient.post(path, request, MultiplePlayersResponse::class.java)
    }

    /**
     * Get multiple players' ratings in one request
     *
     * @param gameId Game ID
     * @param userIds List of user IDs
     * @return Fetched players
     */
    fun getMultiplePlayers(
        gameId: String,
        userIds: List<String>
    ): MultiplePlayersResponse {
        // The list is wrapped as given. An empty list is still sent.
        return getMultiplePlayers(gameId, GetMultiplePlayersRequest(userIds))
    }

    /**
     * Initialize player with custom rating
     *
     * @param gameId Game ID
     * @param request Initialize player request
     * @return Player's rating information
     */
    fun initializePlayer(
        gameId: String,
        request: InitializePlayerRequest
    ): PlayerRatingDto {
        val path = "/api/players/$gameId/initialize"
        return serverHttpClient.post(path, request, PlayerRatingDto::class.java)
    }

    /**
     * Initialize player with custom rating
     *
     * @param gameId Game ID
     * @param userId User identifier
     * @param initialRating Initial rating value (default: 1500)
     * @return Player's rating information
     */
    fun initializePlayer(
        gameId: String,
        userId: String,
        initialRating: Double = 1500.0
    ): PlayerRatingDto {
        // The 1500.0 default is applied here and always sent explicitly, never left for the server
        // to choose.
        return initializePlayer(gameId, InitializePlayerRequest(userId, initialRating))
    }
}
