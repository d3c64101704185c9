package com.pelroto.vpn.account

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

object AccountController {

    sealed class Outcome {
        data class Ready(val credentials: AccountCredentials) : Outcome()
        data class Failed(val reason: Reason) : Outcome()
    }

    enum class Reason { NETWORK, HTTP_ERROR, PARSE_ERROR, CORRUPT_STORAGE, STORAGE_FAILURE }

    // Set once an ambiguous failure occurs (network or storage); from then on
    // no further create requests are made in this process.
    private val ambiguousFailureSeen = AtomicBoolean(false)

    /**
     * One shared lock per process serialises load, create and save, so two callers never both see
     * Absent and create two server accounts.
     */
    @Synchronized
    fun ensureAccount(context: Context): Outcome {
        val store = SecureCredentialStore(context)

        // Load exactly once per call. A load exception is reported as a storage
        // failure and never falls through to create.
        val loadResult = try {
            store.load()
        } catch (e: Exception) {
            // A throwing load is a storage failure, not absence; treating it as Absent could
            // create a second account over stored credentials.
            return Outcome.Failed(Reason.STORAGE_FAILURE)
        }

        when (loadResult) {
            is SecureCredentialStore.LoadResult.Loaded -> return Outcome.Ready(loadResult.credentials)
            is SecureCredentialStore.LoadResult.Corrupt -> return Outcome.Failed(Reason.CORRUPT_STORAGE)
            is SecureCredentialStore.LoadResult.Absent -> { /* fall through to create */ }
        }

        // Credentials are absent. Block create when a prior ambiguous failure was seen.
        if (ambiguousFailureSeen.get()) {
            // Reported as NETWORK even when the earlier ambiguous failure was a storage failure,
            // since an account may already exist server-side.
            return Outcome.Failed(Reason.NETWORK)
        }

        val repo = AccountRepository()
        return when (val result = repo.createAccount()) {
            is AccountRepository.Result.Success -> {
                val saved = try {
                    store.save(result.credentials)
                } catch (e: Exception) {
                    // A throwing save is treated like a false return.
                    false
                }
                if (!saved) {
                    // Storage failed but server-side account may exist.
                    ambiguousFailureSeen.set(true)
                    Outcome.Failed(Reason.STORAGE_FAILURE)
                } else {
                    Outcome.Ready(result.credentials)
                }
            }
            is AccountRepository.Result.Failure -> {
                if (result.reason == AccountRepository.Reason.NETWORK) {
                    // A network failure may still have created the account server-side, so later
                    // creates in this process are blocked; HTTP and parse failures do not set the
                    // flag.
                    ambiguousFailureSeen.set(true)
                }
                Outcome.Failed(
                    when (result.reason) {
                        AccountRepository.Reason.NETWORK -> Reason.NETWORK
                        AccountRepository.Reason.HTTP_ERROR -> Reason.HTTP_ERROR
                        AccountRepository.Reason.PARSE_ERROR -> Reason.PARSE_ERROR
                    }
                )
            }
        }
    }
}
