/*
 * Reads each setting once, at construction, from a lookup function and falls back to a default
 * when the key is missing. The lookup is System::getenv unless one is passed in, so a map lookup
 * can stand in for the environment. The three service URLs derive from the host, so the init block
 * sets them only after the host is read.
 */
package com.valmeza.common.resources

class AppEnvSettings(private val envProvider:(String)->String? = System::getenv) {
    companion object {
        const val ENV_APP_REDIS_SERVER = "APP_REDIS_SERVER"
        const val ENV_APP_REDIS_PORT = "APP_REDIS_PORT"
        const val ENV_APP_REDIS_PASSWORD = "APP_REDIS_PASSWORD"
        const val ENV_APP_ACCOUNTS_MASTER = "APP_ACCOUNTS_MASTER"
        const val ENV_APP_ACCOUNTS_CLIENT = "APP_ACCOUNTS_CLIENT"
        const val ENV_APP_ACCOUNTS_SERVER = "APP_ACCOUNTS_SERVER"
        const val ENV_SERVER_HOST = "SERVER_HOST"

        const val DEF_REDIS_SERVER = "localhost"
        const val DEF_REDIS_PASSWORD = ""
        const val DEF_ACCOUNTS_MASTER = ""
        const val DEF_ACCOUNTS_CLIENT = ""
        const val DEF_ACCOUNTS_SERVER = ""

        const val DEF_SERVER_HOST = "localhost"

        const val DEFAULT_REDIS_PORT = 6379

        /**
         * Built when the companion is first initialised, using the real environment, so later
         * environment changes are not seen.
         */
        val instance = AppEnvSettings()
    }

    var APP_REDIS_SERVER:String
    var APP_REDIS_PORT: Int
    var APP_REDIS_PASSWORD: String
    var APP_ACCOUNTS_MASTER: String
    var APP_ACCOUNTS_CLIENT: String
    var APP_ACCOUNTS_SERVER: String

    var SERVER_HOST = DEF_SERVER_HOST

    /**
     * These initialisers run before init and use the default host; init overwrites them.
     */
    var RATING_SERVER_URL = "https://$SERVER_HOST/rating"
    var AUTH_SERVER_URL = "https://$SERVER_HOST/auth"
    var NATS_SERVER_URL = "nats://$SERVER_HOST:4222"

    init {
        APP_REDIS_SERVER = envProvider(ENV_APP_REDIS_SERVER) ?: DEF_REDIS_SERVER
        // A value that is not a number makes toInt throw NumberFormatException, and construction
        // fails.
        APP_REDIS_PORT = envProvider(ENV_APP_REDIS_PORT)?.toInt() ?: DEFAULT_REDIS_PORT
        APP_REDIS_PASSWORD = envProvider(ENV_APP_REDIS_PASSWORD) ?: DEF_REDIS_PASSWORD
        APP_ACCOUNTS_MASTER = envProvider(ENV_APP_ACCOUNTS_MASTER) ?: DEF_ACCOUNTS_MASTER
        APP_ACCOUNTS_CLIENT = envProvider(ENV_APP_ACCOUNTS_CLIENT) ?: DEF_ACCOUNTS_CLIENT
        APP_ACCOUNTS_SERVER = envProvider(ENV_APP_ACCOUNTS_SERVER) ?: DEF_ACCOUNTS_SERVER

        // URLs depend on the host, so rebuild them after it is read
        SERVER_HOST = envProvider(ENV_SERVER_HOST) ?: SERVER_HOST
        RATING_SERVER_URL = "https://$SERVER_HOST/rating"
        AUTH_SERVER_URL = "https://$SERVER_HOST/auth"
        NATS_SERVER_URL = "nats://$SERVER_HOST:4222"

    }
}
