/*
 * Checks that a ContactsDataSource built with true and one built with false keep separate stored
 * lists. Writing a second list through the true instance replaces its first list and keeps the
 * order given, while the false instance still holds its single entry. Both instances use the
 * application context and are closed at the end.
 */
package com.mirenix.picupdialer.app.database;

import android.content.Context;

import com.mirenix.picupdialer.app.model.ContactNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContactsDataSourceTest {

    @Test
    public void aNewListReplacesTheStoredOneInOrderAndLeavesTheOtherList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactsDataSource top = new ContactsDataSource(context, true);
        ContactsDataSource recent = new ContactsDataSource(context, false);
        top.createNewContactList(Arrays.asList(new ContactNumber(1, "Dana", "+972541112223")));
        recent.createNewContactList(Arrays.asList(new ContactNumber(-1, "+972531234567", "+972531234567")));

        // Dana is in both lists written through top, so a size of 2 shows that the new list
        // replaced the old one; appending would give 3.
        top.createNewContactList(Arrays.asList(new ContactNumber(2, "Eli", "+972549998887"), new ContactNumber(1, "Dana", "+972541112223")));

        List<ContactNumber> stored = top.getAllContacts();
        assertEquals(2, stored.size());
        assertEquals("Eli", stored.get(0).mName);
        assertEquals("+972541112223", stored.get(1).mNumber);
        assertEquals(1, recent.getAllContacts().size());
        top.close();
        recent.close();
    }
}
