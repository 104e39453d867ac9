/*
 * Checks how HomeAccounts reads back what is stored, by writing the raw preference values directly
 * and then reading them through HomeAccounts. Unparseable JSON reads as no accounts and no active
 * one. Entries without both a user_id and a token are dropped. An active id that matches no
 * account falls back to the first one. label() falls back in order from name to email to
 * "Account", and from company to role.
 */
package obtaria.com.hexahome

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeAccountsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun store(accounts: String, active: String = "") {
        // commit() writes at once, so the next HomeAccounts read sees these values. The active id
        // defaults to empty.
        context.getSharedPreferences("hexahome_accounts", Context.MODE_PRIVATE).edit()
            .putString("accounts", accounts).putString("active_id", active).commit()
    }

    @Test fun corruptDataReadsAsNoAccounts() {
        store("[{\"user_id\":")
        assertEquals(emptyList<HomeAccounts.Account>(), HomeAccounts.list(context))
        assertNull(HomeAccounts.active(context))
    }

    @Test fun entriesWithoutIdOrTokenAreSkippedAndAStaleActiveIdFallsBackToTheFirst() {
        // Of five entries only u2 and u3 carry both fields, and "gone" matches neither, so the
        // active account is the first one, u2.
        store("""[{"token":"t0"},{"user_id":"u1"},"u1",{"user_id":"u2","token":"t2"},{"user_id":"u3","token":"t3"}]""", "gone")
        assertEquals(listOf("u2", "u3"), HomeAccounts.list(context).map { it.userId })
        assertEquals("u2", HomeAccounts.active(context)?.userId)
    }

    @Test fun labelFallsBackFromNameToEmailToAccountAndFromCompanyToRole() {
        fun label(name: String, email: String, company: String, role: String) =
            HomeAccounts.Account("u", name, email, company, role, "t").label()
        assertEquals("Ann · Acme", label("Ann", "ann@example.com", "Acme", "owner"))
        // A blank name of one space counts as missing, so the email is used, and the empty company
        // gives way to the role.
        assertEquals("ann@example.com · owner", label(" ", "ann@example.com", "", "owner"))
        assertEquals("Account", label("", "", "", ""))
    }
}
