// A plain stand-in for the auth server, which is not in the code.
package com.valmeza.stubs

import com.valmeza.common.auth2.constants.NameGeneratorConstants
import com.valmeza.common.auth2.dto.dto.UserNameDto
import com.valmeza.common.auth2.dto.msg.ClientRegister
import com.valmeza.common.auth2.dto.v2.V2BukaUserDto
import com.valmeza.common.auth2.dto.v2.V2NameDto
import com.valmeza.common.auth2.dto.v2.V2ServerTokenDto
import com.valmeza.common.auth2.dto.v2.V2UserNameDto
import com.valmeza.common.auth2.dto.v2.V2UserTokenDto
import com.valmeza.common.json.Codecs
import com.fasterxml.jackson.module.kotlin.readValue
import io.nats.client.NKey
import io.nats.client.support.JwtUtils
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import java.util.UUID

/**
 * What AuthRegularClient and AuthServerClient (com.valmeza.common.auth2) call, kept in memory. A new user gets a random name
 * size_color_adjective_animal from the word lists the game translates names with (messages/playername, line by
 * line); every login gets a fresh user nkey seed and a JWT signed by an account key made at start. Server calls
 * must carry [serverToken] (APP_ACCOUNTS_SERVER).
 */
class AuthStub(private val serverToken: String) {
    class User(val login: String, val salt: String, val hash: String, val name: V2NameDto, var nameHuman: String? = null,
               val friends: MutableSet<String> = mutableSetOf(), val invitedBy: MutableSet<String> = mutableSetOf())

    private val random = SecureRandom()
    private val account = NKey.createAccount(random)
    private val users = mutableMapOf<String, User>()
    private val inviteCodes = mutableMapOf<String, String>()

    /**
     * A new nkey seed and the user JWT for it.
     */
    fun token(name: String): Pair<String, String> {
        val key = NKey.createUser(random)
        return String(key.seed) to JwtUtils.issueUserJWT(account, String(account.publicKey), String(key.publicKey), name)
    }

    private fun hash(salt: String, password: String) =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()))

    private fun words(lang: String, subject: String) =
        javaClass.getResource("/${NameGeneratorConstants.BLOCK_NAME}/$lang/$subject.txt")?.readText()?.lines()?.filter { it.isNotBlank() }.orEmpty()

    /**
     * The parts of the name in a language: each English word is replaced by the same line of that language's list.
     */
    private fun parts(name: V2NameDto, lang: String) =
        NameGeneratorConstants.BLOCK_SUBJECTS.zip(listOf(name.size, name.color, name.adjective, name.animal)).map { (subject, word) ->
            words(lang, subject).getOrNull(words(NameGeneratorConstants.LANG_EN, subject).indexOf(word)) ?: word
        }

    private fun userName(user: User, lang: String) = UserNameDto(
        parts(user.name, lang).joinToString(NameGeneratorConstants.AUTO_NAME_SEPARATOR), user.nameHuman,
        parts(user.name, NameGeneratorConstants.LANG_EN).joinToString(NameGeneratorConstants.AUTO_NAME_SEPARATOR))

    private fun register(request: ClientRegister): V2BukaUserDto {
        if (request.login in users) throw HttpError(409, "login ${request.login} is taken")
        val (size, color, adjective, animal) = NameGeneratorConstants.BLOCK_SUBJECTS.map { words(NameGeneratorConstants.LANG_EN, it).random() }
        val salt = UUID.randomUUID().toString()
        val user = User(request.login, salt, hash(salt, request.password), V2NameDto(size, color, adjective, animal), request.name)
        users[user.login] = user
        return V2BukaUserDto(user.login, V2UserNameDto(user.name, user.nameHuman), salt, user.hash, null, null, mutableListOf())
    }

    /**
     * The user of X-User-ID whose X-User-Password matches.
     */
    private fun user(call: Call): User {
        val user = users[call.header("X-User-ID")] ?: throw HttpError(401, "unknown user")
        if (hash(user.salt, call.header("X-User-Password").orEmpty()) != user.hash) throw HttpError(401, "wrong password")
        return user
    }

    private fun other(id: String) = users[id] ?: throw HttpError(410, "no user $id")

    private fun server(call: Call) {
        if (call.header("Authorization").orEmpty().removePrefix("Bearer").trim() != serverToken.trim()) throw HttpError(401, "not a server token")
    }

    private fun befriend(a: User, b: User): String {
        a.friends += b.login
        b.friends += a.login
        return b.login
    }

    val routes = Routes { it.message.orEmpty() }.apply {
        on("GET", "/api/client/") { "auth stand-in, ${users.size} users" }
        on("POST", "/api/client/v2/register") { register(Codecs.JSON.readValue(it.body)) }
        on("GET", "/api/client/login") { call ->
            val user = user(call)
            val (seed, jwt) = token(user.login)
            V2UserTokenDto(call.header("X-Application").orEmpty().split(",").filter { it.isNotBlank() }, seed, jwt, user.login)
        }
        on("GET", "/api/client/user/{id}/name") { user(it); userName(other(it.parts[0]), it.query["lang"] ?: "en") }
        on("GET", "/api/client/v2/user/{id}/name") { user(it); other(it.parts[0]).let { u -> V2UserNameDto(u.name, u.nameHuman) } }
        on("PUT", "/api/client/v2/user/{id}/name") { call ->
            val user = user(call)
            if (user.login != call.parts[0]) throw HttpError(403, "only one's own name can be set")
            user.nameHuman = call.body.trim().ifEmpty { null }
            V2UserNameDto(user.name, user.nameHuman)
        }
        on("GET", "/api/client/v2/friends") { user(it).friends.toList() }
        on("POST", "/api/client/v2/friends/invites") { call ->
            val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            code.also { inviteCodes[it] = user(call).login }
        }
        on("POST", "/api/client/v2/friends/invites/{code}") { call ->
            val user = user(call)
            val inviter = inviteCodes[call.parts[0].uppercase()]?.takeIf { it != user.login } ?: throw HttpError(410, "no such invite")
            inviteCodes.remove(call.parts[0].uppercase())
            befriend(user, other(inviter))
        }
        on("DELETE", "/api/client/v2/friends/{id}") { call ->
            val user = user(call)
            if (!user.friends.remove(call.parts[0])) throw HttpError(410, "not a friend: ${call.parts[0]}")
            other(call.parts[0]).friends -= user.login
            call.parts[0]
        }
        on("POST", "/api/client/v2/friends/invites/users/{id}") { call ->
            other(call.parts[0]).invitedBy += user(call).login
            Codecs.JSON.writeValueAsString(call.parts[0])
        }
        on("POST", "/api/client/v2/friends/invites/users/{id}/accept") { call ->
            val user = user(call)
            if (!user.invitedBy.remove(call.parts[0])) throw HttpError(410, "no invite from ${call.parts[0]}")
            Codecs.JSON.writeValueAsString(befriend(user, other(call.parts[0])))
        }
        on("POST", "/api/client/v2/friends/invites/users/{id}/decline") { call ->
            if (!user(call).invitedBy.remove(call.parts[0])) throw HttpError(410, "no invite from ${call.parts[0]}")
            Codecs.JSON.writeValueAsString(call.parts[0])
        }
        on("GET", "/api/server/login") { call ->
            server(call)
            val app = call.header("X-Application") ?: throw HttpError(400, "no X-Application")
            val (seed, jwt) = token("server_$app")
            V2ServerTokenDto(app, seed, jwt, "server_$app")
        }
        on("GET", "/api/server/user/{id}/name") { server(it); userName(other(it.parts[0]), it.query["lang"] ?: "en") }
    }
}
