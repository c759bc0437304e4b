/*
 * Actions a speed dial cell can trigger: call a contact, open a page by code (0 recents, 1 dialer,
 * 2 search), or show a contact's details.
 */
package com.mirenix.picupdialer.app.interfaces;

import com.mirenix.picupdialer.app.model.ContactNumber;

public interface CallMaker {
    void Call(ContactNumber contactNumber);

    void OpenPage(int whatToOpen);

    void OpenContactDetailsDialog(ContactNumber chosenContact);
}
