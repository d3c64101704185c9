package com.pelroto.vpn

import android.content.Context
import com.pelroto.vpn.account.AccountController
import com.pelroto.vpn.account.AccountController.Outcome
import com.pelroto.vpn.account.AccountController.Reason
import com.pelroto.vpn.account.AccountCredentials
import com.pelroto.vpn.account.CredentialPayloadCodec
import com.pelroto.vpn.account.PendingPaymentStore
import com.pelroto.vpn.account.SecureCredentialStore
import com.pelroto.vpn.account.SecureCredentialStore.LoadResult
import com.pelroto.vpn.host.AndroidKeyStoreStandIn
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest : AppTest() {
    private val credentials = AccountCredentials("acc-1", "secret-1", "recovery-1")

    private fun ensure() = AccountController.ensureAccount(app)

    /** Flips one character of the stored, encrypted entry. */
    private fun tamper(prefsName: String, key: String) {
        val prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val stored = prefs.getString(key, null)!!
        val i = stored.length / 2
        val flipped = stored.substring(0, i) + (if (stored[i] == 'A') 'B' else 'A') + stored.substring(i + 1)
        prefs.edit().putString(key, flipped).commit()
    }

    private fun <T> withoutKeystore(block: () -> T): T {
        Security.removeProvider("AndroidKeyStore")
        try {
            return block()
        } finally {
            AndroidKeyStoreStandIn.install()
        }
    }

    @Test
    fun ensureAccountReusesStoredCredentialsAndReportsBrokenStorage() {
        assertTrue(SecureCredentialStore(app).save(credentials))
        val accounts = backend.accounts.size
        assertEquals(Outcome.Ready(credentials), ensure())
        assertEquals(accounts, backend.accounts.size)

        assertEquals(Outcome.Failed(Reason.STORAGE_FAILURE), withoutKeystore { ensure() })

        tamper("saturn_account", "credentials_v1")
        assertEquals(Outcome.Failed(Reason.CORRUPT_STORAGE), ensure())
        assertEquals(accounts, backend.accounts.size)
    }

    @Test
    fun onlyANetworkFailureBlocksLaterCreates() {
        Api.createFailure = "http"
        assertEquals(Outcome.Failed(Reason.HTTP_ERROR), ensure())
        Api.createFailure = "parse"
        assertEquals(Outcome.Failed(Reason.PARSE_ERROR), ensure())
        Api.createFailure = "network"
        assertEquals(Outcome.Failed(Reason.NETWORK), ensure())
        Api.createFailure = null
        val accounts = backend.accounts.size
        assertEquals(Outcome.Failed(Reason.NETWORK), ensure())
        assertEquals(accounts, backend.accounts.size)
    }

    @Test
    fun aCreatedAccountThatCannotBeSavedIsAStorageFailure() {
        assertEquals(Outcome.Failed(Reason.STORAGE_FAILURE), withoutKeystore { ensure() })
        assertEquals(Outcome.Failed(Reason.NETWORK), ensure())
    }

    @Test
    fun credentialStoreRoundTripsAndTellsCorruptFromAbsent() {
        val store = SecureCredentialStore(app)
        assertEquals(LoadResult.Absent, store.load())
        assertTrue(store.save(credentials))
        assertEquals(LoadResult.Loaded(credentials), SecureCredentialStore(app).load())
        tamper("saturn_account", "credentials_v1")
        assertEquals(LoadResult.Corrupt, store.load())
        app.getSharedPreferences("saturn_account", Context.MODE_PRIVATE).edit().putString("credentials_v1", "AAAA").commit()
        assertEquals(LoadResult.Corrupt, store.load())
    }

    @Test
    fun pendingPaymentStoreKeepsOneEntryAndDropsATamperedOne() {
        val store = PendingPaymentStore(app)
        val first = PendingPaymentStore.Pending("order-1", "token-1")
        assertTrue(store.save(first))
        assertFalse(store.save(PendingPaymentStore.Pending("order-2", "token-2")))
        assertEquals(first, PendingPaymentStore(app).load())
        assertTrue(store.clear())
        assertTrue(store.save(PendingPaymentStore.Pending("order-2", "token-2")))
        tamper("saturn_pending_payment", "pending_v1")
        assertNull(store.load())
    }

    @Test
    fun credentialPayloadWithBlankOrMissingFieldsDecodesToNull() {
        assertEquals(credentials, CredentialPayloadCodec.decode(CredentialPayloadCodec.encode(credentials)))
        assertNull(CredentialPayloadCodec.decode("""{"accountId":"a","accountSecret":" ","recoveryCode":"r"}"""))
        assertNull(CredentialPayloadCodec.decode("""{"accountId":"a","accountSecret":"s"}"""))
        assertNull(CredentialPayloadCodec.decode("not json"))
    }
}
