/*
 * Checks AppPreferences against the app's DataStore in two areas. The first is that secrets
 * round-trip but are not stored as plain text, and that one undecryptable value does not spoil the
 * rest. The second is how the saved-account list is ordered, capped and pruned. setUp installs
 * KeystoreStub before any preferences are created and clears the DataStore. Reads are done through
 * new AppPreferences objects, separate from the one that wrote.
 */
package xin.coren.yipharm.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xin.coren.yipharm.stubs.KeystoreStub

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        KeystoreStub.install()
        context = ApplicationProvider.getApplicationContext()
        // Clearing gives each test an empty store, since the DataStore keeps its contents from
        // earlier tests.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @Test
    fun settingsPersistAndSecretsAreStoredEncrypted() = runBlocking {
        AppPreferences(context).update {
            it.copy(idCard = "510100199001011234", password = "pw-123", authToken = "tok-9", aiApiKey = "sk-1", examMaxRetries = 7)
        }
        val s = AppPreferences(context).current()
        assertEquals(listOf("510100199001011234", "pw-123", "tok-9", "sk-1"), listOf(s.idCard, s.password, s.authToken, s.aiApiKey))
        assertEquals(7, s.examMaxRetries)
        // password_enc is the key under which the password is kept; the check only requires it to
        // be non-empty and free of the plain text, not any particular format.
        val stored = context.dataStore.data.first()[stringPreferencesKey("password_enc")]!!
        assertFalse(stored.isEmpty() || stored.contains("pw-123"))

        // Text that cannot be decrypted reads as "" and the rest of the settings still load.
        context.dataStore.edit { it[stringPreferencesKey("auth_token_enc")] = "bm78RMXmB8kzyQFtfHO9vN==" }
        val after = AppPreferences(context).current()
        assertEquals("" to "pw-123", after.authToken to after.password)
    }

    @Test
    fun savedAccountsUpsertMostRecentFirstCappedAndRemove() = runBlocking {
        val prefs = AppPreferences(context)
        // Overlapping updates keep each other's change.
        (0..9).map { launch(Dispatchers.IO) { prefs.upsertSavedAccount(SavedAccount("c$it", "", "")) } }.joinAll()
        assertEquals(10, prefs.current().savedAccounts.size)
        for (i in 0..20) prefs.upsertSavedAccount(SavedAccount("id$i", "p$i", "name$i"))
        var ids = prefs.current().savedAccounts.map { it.idCard }
        // Worked count: 10 c-entries and then 21 id-entries are upserted, yet the list holds id20
        // down to id1. So it is capped at 20, newest first, and every c-entry and id0, the oldest,
        // were dropped.
        assertEquals((20 downTo 1).map { "id$it" }, ids)

        // Upserting an id already present replaces that entry and moves it to the front instead of
        // adding a duplicate, so the size stays 20 and the new password wins.
        prefs.upsertSavedAccount(SavedAccount("id5", "new", "name5"))
        val accounts = prefs.current().savedAccounts
        assertEquals(listOf("id5", "id20"), accounts.take(2).map { it.idCard })
        assertEquals(20 to "new", accounts.size to accounts.first().password)

        // Removal by ID card drops exactly that entry, taking the size from 20 to 19.
        prefs.removeSavedAccount("id5")
        ids = prefs.current().savedAccounts.map { it.idCard }
        assertEquals(19, ids.size)
        assertFalse("id5" in ids)
    }
}
