/*
 * Builds a speed-dial grid of contacts for one of two list types (type 1 or any other value), with
 * button entries marked by negative ids mixed into the contact list. The view is first filled from
 * ContactsDataSource, padded with placeholders when that is empty, then given its special buttons.
 * A background task then refreshes the list from ContactHandler and hands it to SpeedDialAdapter
 * on the UI thread before telling the host activity through ContactsFragmentCallbacks.
 * mContactList is shared state that each refresh replaces, and onAttach must store the activity
 * before onCreateView runs, since the data source, adapter and button labels all use it.
 */
package com.mirenix.picupdialer.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.adapter.SpeedDialAdapter;
import com.mirenix.picupdialer.app.database.ContactsDataSource;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.model.ContactNumber;
import com.mirenix.picupdialer.app.util.ContactHandler;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.utils.Utils;

import java.sql.SQLException;
import java.util.List;

public class ContactsFragment extends Fragment {

    // ----------===========< Constants >===========----------

    public static final String CONTACTS_TYPE = "con_type";
    static final String TAG = "ContactsFragment";
    // ----------===========< Members >===========----------
    private ContactHandler mContactHandler;
    private ContactsFragmentCallbacks mCallback;
    private Activity mActivity;
    private SpeedDialAdapter mAdapterContacts;
    private int mContactsType;
    private SkinsHandler mSkinsHandler;
    /**
     * Static, so the call maker set through any instance is the one every ContactsFragment passes
     * to its adapter.
     */
    private static CallMaker callMaker;
    private GridView mSpeedDialGridView;
    List<ContactNumber> mContactList;

    /**
     * Becomes true only after the database load, padding, button insertion and adapter creation
     * all succeed. The background task reads it to choose between refreshing into the existing
     * adapter and falling back to onDataChanged.
     */
    private boolean isListFromSQLOK= false;

    // ----------===========< Static Methods >===========----------

    public static ContactsFragment create(int contactsType, CallMaker _callMaker, SkinsHandler skinsHandler) {
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setCallMaker(_callMaker);
        contactsFragment.setSkinsHandler(skinsHandler);
        // Only the list type travels in the argument bundle, under CONTACTS_TYPE, for onCreate to
        // read back; the call maker and skins are set directly on the instance.
        Bundle args = new Bundle();
        args.putInt(CONTACTS_TYPE, contactsType);
        contactsFragment.setArguments(args);
        return contactsFragment;
    }

    // ----------===========< Constructor >===========----------

    public ContactsFragment() {

    }

    //This is the callBack we pass to the adapter, to call from
    public void setCallMaker(CallMaker _callMaker) {
        callMaker = _callMaker;
    }

    // ----------===========< Public Methods >===========----------

    //This is the style we pass to views in the adapter
    public void setSkinsHandler(SkinsHandler _skinsHandler) {
        mSkinsHandler = _skinsHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle written by create; getArguments returns null if the fragment was
        // built without arguments.
        mContactsType = getArguments().getInt(CONTACTS_TYPE);
        mContactHandler = ContactHandler.getContactsHandler();
    }

    public void onDataChanged() {
        // Replaces mContactList with fresh data, then pushes it to the adapter. Before
        // onCreateView has built the adapter, only the list is refreshed.
        receiveUpdatedContactList();
        if (mAdapterContacts != null) {
            mAdapterContacts.updateList(mContactList);
        }
    }

    public SpeedDialAdapter getSpeedDialAdapter() {
        return mAdapterContacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialpad_layout, container, false);

        mSpeedDialGridView = (GridView) rootView.findViewById(R.id.speedDialGridView);
        try {

            ContactsDataSource datasource;
            // Type 1 opens the data source with false, and every other type opens it with true.
            if (mContactsType == 1) {
                datasource = new ContactsDataSource(mActivity, false);
            } else {
                datasource = new ContactsDataSource(mActivity, true);
            }
            mContactList = datasource.getAllContacts();
            boolean contactListWasEmpty = false;
            // An empty result is padded to 11 placeholders for type 1 and 10 otherwise, so
            // AddSpecialButtonsToList adds no more padding and only appends its buttons.
            if (mContactList.size() == 0) {
                contactListWasEmpty = true;
                int numberOfFills = 10;
                if (mContactsType == 1) {
                    numberOfFills = 11;
                }

                // -1607 marks an empty placeholder button
                for (int i = 0; i < numberOfFills; i++)
                    mContactList.add(new ContactNumber(-1607L, "", ""));


            }
            AddSpecialButtonsToList();

            mAdapterContacts = new SpeedDialAdapter(mActivity, callMaker, mContactList, mSkinsHandler, mContactsType);

            // A padded empty list is not attached yet; the grid stays blank until the background
            // task sets the adapter.
            if (!contactListWasEmpty) {
                mSpeedDialGridView.setAdapter(mAdapterContacts);
            }
            isListFromSQLOK= true;
            datasource.close();


        } catch (SQLException e) {
            e.printStackTrace();
            // After a database failure the flag stays false, so the task rebuilds through
            // onDataChanged, and mAdapterContacts may still be null.
            Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());

        }
        Log.v("contactsTests", "Calling FillListViewAsyncTask");
        // Started on every onCreateView, whether or not the database load succeeded.
        FillListViewAsyncTask task = new FillListViewAsyncTask();
        task.execute();

        return rootView;
    }

    public GridView getGrid() {
        return mSpeedDialGridView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception.
            mCallback = (ContactsFragmentCallbacks) activity;
            // Kept for the data source, the adapter and the button labels, which are all used
            // later in onCreateView and the background task.
            mActivity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PictureFragmentCallbacks");
        }
    }

    // ----------===========< Private Methods >===========----------

    private void receiveUpdatedContactList() {

        try {
            // Type 1 takes recent contacts, and any other type takes the top 10. On an exception
            // the error is only logged and mContactList keeps its last value.
            if (mContactsType == 1) {
                mContactList = mContactHandler.getRecentContacts();
            } else {
                mContactList = mContactHandler.getTopContacts(10);
            }
            AddSpecialButtonsToList();
        } catch (Exception e) {
            Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());

        }
    }

    // Special button ids: -1604 search, -1605 recents, -1606 dialpad, -1607 empty placeholder
    private void AddSpecialButtonsToList() {
        try {
            if (mContactsType == 1) {

                // Returns early when the list already carries its button, so calling this again on
                // the same list adds no duplicates.
                for (int i = 0; i < mContactList.size(); i++) {
                    ContactNumber item = mContactList.get(i);
                    if (item.getID() == -1605L)
                        return;

                }

                // Pads type 1 lists to 11 entries and appends recents, giving 12. A list longer
                // than 11 gets no padding and has recents at its end.
                for (int i = mContactList.size(); i < 11; i++)
                    mContactList.add(new ContactNumber(-1607L, "", ""));

                mContactList.add(new ContactNumber(-1605L, mActivity.getResources().getString(R.string.recent), null));


            } else {

                for (int i = 0; i < mContactList.size(); i++) {
                    ContactNumber item = mContactList.get(i);
                    if (item.getID() == -1604L || item.getID() == -1606L)
                        return;

                }

                // Other types are padded to 10 before search is appended, which makes at least 11
                // entries.
                for (int i = mContactList.size(); i < 10; i++)
                    mContactList.add(new ContactNumber(-1607L, "", ""));

                mContactList.add(new ContactNumber(-1604L, mActivity.getResources().getString(R.string.search), null));
                // Dialpad is inserted at index 8, shifting later entries. For example, 3 contacts
                // are padded to 10, search makes 11, and dialpad then lands at 8 while search
                // moves to index 11.
                int insertPosition = 8;
                if (mContactList.size() < insertPosition) {
                    insertPosition = mContactList.size() - 1;
                }
                mContactList.add(insertPosition, new ContactNumber(-1606L, mActivity.getResources().getString(R.string.dialpad), null));
            }
        } catch (Exception e) {
            // Any exception is only logged, and the list is left as far as it got.
            Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());

        }

    }
    // ----------===========< Inner Classes and Interfaces >===========----------

    public interface ContactsFragmentCallbacks {
        /**
         * Called on the UI thread from the task's onPostExecute once the load attempt ends.
         */
        void finishedLoadingContacts();
    }

    // ----------===========< AsyncTask >===========----------

    private class FillListViewAsyncTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread: the ContactHandler query happens here, while grid and
            // adapter changes are posted back with runOnUiThread.
            if(isListFromSQLOK) {
                try {
                    Log.v("contactsTests", "updating contacts");
                    receiveUpdatedContactList();


                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSpeedDialGridView.setAdapter(mAdapterContacts);
                            // Setting the adapter here also attaches it in the case where
                            // onCreateView held it back for an empty list.
                            mAdapterContacts.updateList(mContactList);
                            Log.v("contactsTests", " Set adapter");
                        }
                    });
                } catch (Exception e) {
                    Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());
                }
            }
            else
            {  mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v("contactsTests", " onDataChanged");
                    // Fallback after a failed database load: the refresh and the adapter update
                    // both run on the UI thread, and the update is skipped if no adapter was
                    // created.
                    onDataChanged();
                }
            });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Fires after every load attempt, including one where the refresh only logged an
            // error.
            mCallback.finishedLoadingContacts();
        }
    }

}
