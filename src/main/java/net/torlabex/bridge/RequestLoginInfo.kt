package net.torlabex.bridge

/** Giriş isteği; hata durumunda `null` döner. */
internal suspend fun requestLoginInfo(
    api: ApiClient,
    email: String,
    password: String,
): ApiClient.LoginInfo? = runCatching { api.login(email, password) }.getOrNull()
