package net.torlabex.bridge

import kotlinx.coroutines.CoroutineScope

/** The `suspend` action behind exchanging a mobile token for login info (null on failure). */
internal class ExchangeTokenAction(private val api: ApiClient, private val token: String) : suspend (CoroutineScope) -> ApiClient.LoginInfo? {
    /**
     * Any exception from the exchange becomes null, so a network failure and a rejected token look
     * the same.
     */
    override suspend fun invoke(scope: CoroutineScope): ApiClient.LoginInfo? =
        runCatching { api.exchangeMobileToken(token) }.getOrNull()
}
