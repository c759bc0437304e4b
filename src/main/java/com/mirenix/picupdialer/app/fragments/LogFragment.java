/*
 * Shows the device call history as a list and pairs each call with a picture the app saved near
 * the call's time, plus a user text kept in the "UserTextLog" preferences under that picture's
 * path. onCreateView builds the screen and starts fillListViewAsyncTask. That task trims old log
 * pictures, builds rows with loadNumberLog and installs a new CallLogAdapter on the UI thread,
 * then fades the list in. The switch flips the static withPictures flag and reloads. refreshList
 * reloads without trimming. mActivity is static and is set in onAttach; the static helpers use it
 * when they report errors.
 */
package com.mirenix.picupdialer.app.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.adapter.CallLogAdapter;
import com.mirenix.picupdialer.app.interfaces.CallMaker;
import com.mirenix.picupdialer.app.model.LogEvent;
import com.mirenix.picupdialer.app.util.BitmapHandler;
import com.mirenix.picupdialer.app.util.SkinsHandler;
import com.mirenix.picupdialer.app.util.SmsSender;
import com.mirenix.picupdialer.utils.Utils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LogFragment extends Fragment{

	public static final String TAG = "logFragment";
	/**
	 * Caps how many call-log rows loadNumberLog reads, and is also how many newest pictures
	 * survive trimming.
	 */
	private static final int MAX_LOG_LINES = 40;
	/**
	 * Static, so it is shared by every instance and stays null until the first onAttach; the
	 * static helpers pass it to error logging.
	 */
	private static Activity mActivity;
	/**
	 * Static, so the switch state outlives a recreated fragment; when false,
	 * getPictureAndTextByTime skips the disk scan entirely.
	 */
	private static boolean withPictures = true;
	private ListView logList;
	private CallLogAdapter callLogAdapter;
	private List<LogEvent> historyLog;
	private RelativeLayout topLayout;
	private ImageView back;
	private ImageView topDivider;
	private TextView titleText;
	private RelativeLayout background;
	private CircularProgressBar mProgressBar;
	private CallMaker callMaker;
	private SkinsHandler mSkinHandler;

	private SwitchCompat noPicSwitch;

	public LogFragment() {
	}

	/**
	 * The no-argument constructor leaves both helpers null; onCreateView checks mSkinHandler for
	 * null but changeToCurrentSkin does not, so call that only on an instance built here.
	 */
	public static LogFragment create(CallMaker callMaker, SkinsHandler skinsHandler) {
		LogFragment fragment = new LogFragment();
		fragment.setCallMaker(callMaker);
		fragment.setSkinsHandler(skinsHandler);
		return fragment;
	}

	public void setCallMaker(CallMaker callMaker) {
		this.callMaker = callMaker;
	}

	public void setSkinsHandler(SkinsHandler skinsHandler){
		this.mSkinHandler = skinsHandler;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.feed_activity, container, false);
		logList = (ListView) rootView.findViewById(R.id.logList);
		// Pauses image loading while the list scrolls and while it flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true);
		logList.setOnScrollListener(listener);

		topLayout = (RelativeLayout) rootView.findViewById(R.id.topLayout);
		topDivider = (ImageView) rootView.findViewById(R.id.topDivider);
		titleText = (TextView) rootView.findViewById(R.id.historyLable);
		mProgressBar = (CircularProgressBar) rootView.findViewById(R.id.progressbar);
		back = (ImageView) rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mCallback is assigned in onAttach, which runs before onCreateView, so it is set
				// by the time the button can be pressed.
				mCallback.closeLog();
			}
		});
		background = (RelativeLayout) rootView.findViewById(R.id.background);
		if (mSkinHandler!=null){
			mSkinHandler.paintViewBackground(topLayout, true);
			mSkinHandler.paintViewBackground(background, true);
			titleText.setTextColor(mSkinHandler.getCurrentTextColor());
		}


		noPicSwitch = (SwitchCompat) rootView.findViewById(R.id.noOutgoingPicSwitch);

		// The list stays invisible until the load task's onPostExecute fades it from 0 to 1.
		logList.setAlpha(0);
		fillListViewAsyncTask task = new fillListViewAsyncTask();
		task.execute();


		// The state is restored before the listener is attached, so restoring it does not start a
		// second load.
		noPicSwitch.setChecked(withPictures);

		noPicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Fades the current rows out while the new load runs; the task's onPostExecute
				// fades the list back in.
				ObjectAnimator anim = ObjectAnimator.ofFloat(logList,"alpha",1f,0f);
				anim.setDuration(300);
				anim.start();
				withPictures = isChecked;
				fillListViewAsyncTask task = new fillListViewAsyncTask();
				task.execute();
			}
		});

		if (Utils.isRTL(mActivity)){
			changeToRtl(rootView);
		}

		return rootView;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = activity;
			mCallback = (LogFragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PictureFragmentCallbacks");
		}
	}


	private LogFragmentCallbacks mCallback;

	public interface LogFragmentCallbacks {
		void closeLog();
	}



	public ListView GetLogListView(){
		return logList;
	}




	/**
	 * Makes sure the folder exists. Nothing is trimmed until the folder holds more than 80 files.
	 * Then the files are sorted oldest first, and all but the newest MAX_LOG_LINES are deleted,
	 * along with each file's text entry. For example, 95 files lose their 55 oldest and keep 40.
	 */
	public static void deleteOldLogPicturesAndText(Context con){

		try {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicUp");
			File folder = new File(mediaStorageDir.getPath() + "/.logPictures/");
			if (!folder.exists()) {
				folder.mkdir();
			}
			File logDirectory = new File(mediaStorageDir.getPath() + "/.logPictures/");
			File [] files = logDirectory.listFiles();

			if (files != null) {

				int filesInDirectory = files.length;
				if (filesInDirectory > 80){
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
						}
					});
					SharedPreferences userTextLog = con.getSharedPreferences("UserTextLog", Context.MODE_PRIVATE);
					SharedPreferences.Editor  editor = userTextLog.edit();

					// Every index below filesInDirectory - MAX_LOG_LINES is an older file, because
					// of the ascending lastModified sort above.
					for (int i = 0; i<filesInDirectory - MAX_LOG_LINES; i++){
						files[i].delete();
						editor.remove(files[i].getAbsolutePath());
						editor.apply();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.LogTheError(mActivity, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
	}

	/**
	 * Reads the call log newest first and builds one LogEvent per row that has a number. A row
	 * with a null number is skipped but still counts toward the limit. A marker row is always
	 * appended at the end, even when the query fails.
	 */
	public List<LogEvent> loadNumberLog(Context context) {
		BitmapHandler mBitmapHandler = new BitmapHandler(context);
		List<LogEvent> mCallLog = new ArrayList<LogEvent>();

		Bitmap phoneBookPic = null;
		String[] projection = new String[] {
				CallLog.Calls.NUMBER,
				CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.TYPE };

		Cursor cursor = null;
		try
		{

			cursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, null, null,
					CallLog.Calls.DATE + " DESC");

			int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);

			int count = 0;
			// mCallLog is still empty here, so this is max(40, -1) = 40.
			int maxLines = Math.max(MAX_LOG_LINES, mCallLog.size() - 1);

			while (cursor.moveToNext() && count < maxLines) {
				String contactNumber = cursor.getString(numberIndex);
				// Numbers starting with "*" are kept exactly as the call log stores them.
				if (contactNumber !=null && !contactNumber.startsWith("*")) {
					contactNumber = SmsSender.parseNumberToCallLog(context, contactNumber);
				}
				int dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
				long callDateMillis = cursor.getLong(dateIndex);
				SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm");
				String dateString = formatter.format(new Date(callDateMillis));
                String contactName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				int callTpe = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
				// Looked up for every row, including rows whose number is null.
				final String photoID = getPhotoIdByNumber(contactNumber, context);
				CallArguments callArguments = new CallArguments(null,null);
				if (contactNumber != null){
					phoneBookPic = getContactPic(mCallLog, contactNumber);
					// For incoming or missed calls, the first character of the number is dropped
					// before it is used as a filename suffix.
					callArguments = getPictureAndTextByTime(contactNumber.substring(1), callDateMillis, context, contactName, callTpe);
				}
				// A contact thumbnail is loaded only if no earlier row with the same number
				// already supplied one; a photo id of "0" means the contact has no photo.
				if (phoneBookPic == null && photoID!= null && !photoID.equals("0")) {
					int photoIDInt = Integer.parseInt(photoID);
					phoneBookPic = mBitmapHandler.getContactsThumbnailsByID(photoIDInt);
				}
				if (contactNumber != null){
					if (contactName == null){
						// Rows for unsaved numbers show the number as their title.
						contactName = contactNumber;
					}
					LogEvent currentLogEvent = new LogEvent(contactName, dateString, callTpe, phoneBookPic, callArguments.imageLocation, contactNumber, callArguments.userText, 0);
					mCallLog.add(currentLogEvent);
				}
				count++;

			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Utils.LogTheError(mActivity, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		// This marker is always the last element of the returned list.
		LogEvent loadMoreLogEvent = new LogEvent("load_more_layout", null ,0,null,null,null,null,0);

		mCallLog.add(loadMoreLogEvent);

		return mCallLog;

	}

	/**
	 * Picks the filename suffix to search for. An outgoing call named "Ann" matches files ending
	 * in "To Ann.png"; any other call matches its number without the first character, followed by
	 * ".png".
	 */
	public CallArguments getPictureAndTextByTime(String contactNumber, long callDateMillis, Context con, String name, int callType) {
		return withPictures ? checkIfPicAndTextExists(callDateMillis, (callType==CallLog.Calls.OUTGOING_TYPE ? "To " + name : contactNumber), con) : new CallArguments(null, null);
	}


	/**
	 * Walks the log folder from the last listed file to the first, in whatever order listFiles
	 * returns. It returns the first file whose name ends with the suffix and whose modification
	 * time is close enough to the call. The result holds that file's path and its stored text,
	 * with "" when no text was saved. When nothing matches, or the scan fails, both fields are
	 * null.
	 */
	public CallArguments checkIfPicAndTextExists(long callDateMillis, String fileNameSuffix, Context con) {
		try {
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicUp");
			File logDirectory = new File(mediaStorageDir.getPath() + "/.logPictures/");
			File [] files = logDirectory.listFiles();
			String userText = null;

			SharedPreferences userTextLog = con.getSharedPreferences("UserTextLog",Context.MODE_PRIVATE);

			if (files != null && files.length > 0) {
				for (int i = files.length - 1; i != -1; i--) {
					File currentFile = files[i];
					Long currentTime = currentFile.lastModified();
					if (currentFile.getName().endsWith(fileNameSuffix + ".png")) {
						// a picture matches a call when saved within 20 seconds of it
						Long diff = callDateMillis - currentTime;
						// For a call at 1,000,000 ms, a file modified at 1,015,000 gives |−15,000|
						// < 20,000 and matches; one modified at 1,025,000 does not.
						if (Math.abs(diff) < 20000){
							String currentPath = currentFile.getAbsolutePath();

							userText = userTextLog.getString(currentPath, "");
							try{
								return new CallArguments(userText, currentPath);
							}catch(Exception e){
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity,"Was supposed to crash :(",Toast.LENGTH_SHORT).show();
									}
								});
								new CallArguments(null, null);
							}
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.LogTheError(mActivity, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
		}
		return new CallArguments(null, null);

	}


    /**
     * Looks up the number through the contacts PhoneLookup filter URI and returns the first
     * match's PHOTO_ID as a string. It returns null when no contact matches or the query throws;
     * the cursor is closed either way.
     */
    public static String getPhotoIdByNumber(String number, Context con) {
        String photoId = null;
        String[] projection = new String[] { ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.NUMBER };
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor contactCursor = null;
        try {
            contactCursor = con.getContentResolver().query(contactUri, projection, null, null, null);

            if (contactCursor.moveToFirst())
                photoId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));

        } catch (Exception ex) {
            ex.printStackTrace();
            Utils.LogTheError(mActivity, TAG, ex.toString(), ex.getStackTrace()[0].getLineNumber());
        }finally{
            if (contactCursor != null){
                contactCursor.close();
            }
        }
        return photoId;
    }



    /**
     * Reuses a photo already attached to an earlier row with the same number, which avoids another
     * decode. The loop checks every element except the last one in the list.
     */
    public static Bitmap getContactPic(List<LogEvent> list, String number){

		for (int i = 0; i < list.size() - 1; i++){
			LogEvent current = list.get(i);
			if (current.contactNumber.equals(number)){
				return current.phoneBookPhoto;			}
		}
		return null;
	}

	/**
	 * Mirrors the top bar: the switch moves to the left edge and the back button moves to the
	 * right. The opposite alignment rule is cleared with 0 so that two parent-edge rules don't
	 * conflict. noPicSwitch must already be found, which onCreateView does before calling this.
	 */
	public void changeToRtl(View rootView){

		back = (ImageView) rootView.findViewById(R.id.back);
		back.setImageResource(R.drawable.ic_action_back_rtl);
		MaterialRippleLayout backRipple = (MaterialRippleLayout) rootView.findViewById(R.id.backRipple);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noPicSwitch.getLayoutParams();
		RelativeLayout.LayoutParams paramsBack = (RelativeLayout.LayoutParams) backRipple.getLayoutParams();

		params.setMargins(20,0,0,0);

		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsBack.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		paramsBack.setMargins(0,0,20,0);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
		paramsBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		noPicSwitch.setLayoutParams(params);
		backRipple.setLayoutParams(paramsBack);

	}


	/**
	 * The trim, the call-log query and the adapter construction all run off the UI thread. Any
	 * touch on a view is posted with runOnUiThread.
	 */
	private class fillListViewAsyncTask extends AsyncTask<Void, Object, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
            // Trimming runs before the load, so pictures matched to calls come only from files
            // that survive.
            deleteOldLogPicturesAndText(mActivity);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.bringToFront();
                }
            });
			historyLog = loadNumberLog(mActivity);
			callLogAdapter = new CallLogAdapter(mActivity, historyLog, mSkinHandler, mActivity, LogFragment.this);

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Guards against the view having been cleared while the background work ran.
					if (logList != null) {
						logList.setAdapter(callLogAdapter);
						logList.bringToFront();
						topDivider.bringToFront();
					}
				}
			});

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		    Log.v(TAG, "Got to onPostExecute");
			// The Handler is created in onPostExecute on the main thread, so the fade-in runs
			// there. The list waits 100 ms, then fades in over 200 ms as the spinner hides.
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ObjectAnimator anim = ObjectAnimator.ofFloat(logList,"alpha",0f,1f);
					anim.setDuration(200);
					anim.start();
					mProgressBar.setVisibility(View.INVISIBLE);

				}
			},100);
		}
	}

	/**
	 * Repaints the header and background with the current skin. If rows are loaded, rows without a
	 * photo get the skin's light color, and rows with an app photo get a 40-transparency tint.
	 * Then the adapter is told to redraw.
	 */
	public void changeToCurrentSkin(){
		mSkinHandler.paintViewBackground(topLayout, true);
		mSkinHandler.paintViewBackground(background, true);
		titleText.setTextColor(mSkinHandler.getCurrentTextColor());
		if (isLogActive()) {
			ArrayList<CallLogAdapter.ViewHolder> contactsWithoutImageArrayList = callLogAdapter.getContactsWithoutImageArrayList();
			// This one 50×50 bitmap is shared by every row without an image, so each row shows the
			// same pixels.
			Bitmap image = Bitmap.createBitmap(50, 50, Bitmap.Config.RGB_565);
			for (CallLogAdapter.ViewHolder view : contactsWithoutImageArrayList) {
				mSkinHandler.paintViewBackground(view.layout, true);
				image.eraseColor(mSkinHandler.getCurrentLightColor());
				view.phoneBookPic.setImageBitmap(image);
			}
			ArrayList<RelativeLayout> contactsWithPicupPhotoArrayList = callLogAdapter.getContactsWithPicupPhotoArrayList();
			for (RelativeLayout rowBackground : contactsWithPicupPhotoArrayList) {

				mSkinHandler.paintViewBackgroundWithTransparency(rowBackground, SkinsHandler.TRANSPARENT_COLOR_40,true);
			}
			callLogAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reloads the rows and swaps in a new adapter. Unlike the initial load, it does not trim
	 * pictures, show the spinner or fade the list.
	 */
	public void refreshList(){
		UpdateListView updateListView = new UpdateListView();
		updateListView.execute();
	}


	private class UpdateListView extends AsyncTask<Void, Object, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			historyLog = loadNumberLog(mActivity);
			callLogAdapter = new CallLogAdapter(mActivity, historyLog, mSkinHandler, mActivity, LogFragment.this);

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (logList != null) {
						logList.setAdapter(callLogAdapter);
					}
				}
			});

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}
	}


	/**
	 * Holds a matched picture path and its text; both fields are null when no picture matched.
	 */
	private class CallArguments {
		public String userText;
		public String imageLocation;

		public CallArguments(String userText, String imageLocation){
			this.userText = userText;
			this.imageLocation = imageLocation;
		}
	}

	/**
	 * Drops the rows and the adapter and detaches the list. isLogActive is then false until a load
	 * task assigns both fields again.
	 */
	public void clearLog(){
		if (historyLog != null){
			historyLog.clear();
			historyLog = null;
		}
		if (callLogAdapter != null){
			callLogAdapter.clear();
			callLogAdapter = null;
		}
		if (logList != null){
			logList.setAdapter(null);
		}
	}

	/**
	 * changeToCurrentSkin uses this to decide whether adapter rows exist to repaint.
	 */
	public boolean isLogActive(){
		return ((historyLog != null) && (callLogAdapter != null));
	}



}
