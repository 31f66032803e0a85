/*
 * Encrypts a password, stores it with user alice for server id 7 through DatabaseHelper, then
 * reads the account back and checks that the password decrypts. Then the token key in default
 * shared preferences is replaced with a newly generated key, after which the same stored value no
 * longer decrypts.
 */
package com.novell.iprint.android.model.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.novell.iprint.android.db.DatabaseHelper;
import com.novell.iprint.android.helpers.SimpleCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountPasswordTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordIsStoredEncryptedAndReadBackOnlyWithItsKey() throws Exception {
        // The stored form is the encrypted string, so the database never sees the plain password.
        String stored = IPrintAccount.encryptPassword(context, "s3cret");
        DatabaseHelper.insertOrUpdateUsers(context, new IPrintAccount("alice", stored, 7));

        IPrintAccount account = IPrintAccount.getAccountByServerID(context, 7);
        assertEquals("alice", account.getUser());
        assertNotEquals("s3cret", account.getPassword());
        assertEquals("s3cret", IPrintAccount.getDecryptedPassword(context, account.getPassword()));

        // Replacing the token preference with a fresh key leaves the stored value undecryptable,
        // and getDecryptedPassword answers null rather than throwing.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("token", SimpleCrypto.generateKey()).commit();
        assertNull(IPrintAccount.getDecryptedPassword(context, account.getPassword()));
    }
}
