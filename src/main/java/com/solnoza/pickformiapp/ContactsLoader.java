/*
 * Reads the device's contacts through a ContentResolver and turns each row into a ThinkbarContact
 * with its display name and at most one email address. Emails are loaded once, in the constructor,
 * into a map keyed by contact id, so LoadContacts joins names against that snapshot and does not
 * see emails added after construction.
 */
package com.solnoza.pickformiapp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsLoader {
    private Map<String, String> emailMap;

    private ContentResolver _contentResolver;

    public ContactsLoader(ContentResolver contentResolver){
        _contentResolver = contentResolver;

        // Must come after _contentResolver is assigned, since getAllEmails queries through it.
        emailMap = getAllEmails();
    }

    public List<ThinkbarContact> LoadContacts(){
        List<ThinkbarContact> result = new ArrayList<>();

        // Load contacts using the _contentResolver
        Cursor contactCursor = _contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (contactCursor.getCount() > 0) {
            while (contactCursor.moveToNext()){
                // Any exception on a row is logged as a warning and skips only that row, so one
                // bad contact does not stop the loop.
                try{

                    ThinkbarContact contact = new ThinkbarContact();

                    int idColumnIndex = contactCursor.getColumnIndex(ContactsContract.Contacts._ID);
                    int nameColumnIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                    // If either column is missing the contact is still added, with Name and Email
                    // left null.
                    if (idColumnIndex >= 0 && nameColumnIndex >= 0) {
                        String contactId = contactCursor.getString(idColumnIndex);
                        contact.Name = contactCursor.getString(nameColumnIndex);

                        contact.Email = getContactEmails(contactId);
                    }

                    result.add(contact);
                } catch(Exception ex){
                    Log.w("LoadContacts", "Unable to get contact info", ex);
                }
            }

        } else {
            Log.i("LoadContacts", "No contacts found");
        }
        contactCursor.close();

        return result;
    }

    private Map<String, String> getAllEmails() {
        Map<String, String> emailMap = new HashMap<>();

        // Only the contact id and address columns are requested, with no selection or sort, so
        // every email row for every contact comes back in provider order.
        Cursor emailCursor = _contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS},
                null,
                null,
                null);

        while (emailCursor.moveToNext()) {
            String contactId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

            // If there are multiple emails for a contact, only the first one is stored
            if (!emailMap.containsKey(contactId)) {
                emailMap.put(contactId, email);
            }
        }

        emailCursor.close();

        return emailMap;
    }

    /**
     * Returns a new list of zero or one entries; a contact with no stored email gets an empty
     * list, not null.
     */
    private List<String> getContactEmails(String contactId) {
        List<String> emailList = new ArrayList<>();

        if (emailMap.containsKey(contactId)) {
            emailList.add(emailMap.get(contactId));
        }

        return emailList;
    }
}
