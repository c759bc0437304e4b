/*
 * Shows a share screen with a headline and two tappable texts, all set in the Roboto typeface.
 * Tapping either text runs one shared runnable, which sends the share URL string as plain text to
 * a single target app. The views are found and wired in onCreateView, and the runnable field is
 * built when the fragment is constructed, so it exists before any click can arrive.
 */
package com.mirenix.picupdialer.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.util.CustomFontsLoader;
import com.mirenix.picupdialer.utils.Utils;

public class FacebookShareFragment extends Fragment {

    // ----------===========< Constants >===========----------

    private static final String TAG = "FacebookShareFragment";

    /**
     * Request code passed to startActivityForResult, so that the share activity's result can be
     * told apart in onActivityResult.
     */
    public static final int REQ_CODE = 5555;

    //=============
    // Views
    //=============
    public TextView inviteText;
    public TextView headline;
    public TextView slideText;


    // ----------===========< Constructor >===========----------

    public FacebookShareFragment() {
        // Required empty default constructor.
    }

    // ----------===========< Private Variables >===========----------

    private Runnable changedVersionRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.facebook_share_layout, container, false);

        inviteText = (TextView) rootView.findViewById(R.id.inviteText);
        headline = (TextView) rootView.findViewById(R.id.headline);
        slideText = (TextView) rootView.findViewById(R.id.slide_text);

        // One typeface instance is fetched once and applied to all three text views.
        Typeface roboto = CustomFontsLoader.getTypeface(getActivity(), CustomFontsLoader.ROBOTO);

        headline.setTypeface(roboto);
        slideText.setTypeface(roboto);
        inviteText.setTypeface(roboto);

        // Both click listeners delegate to onClickRunnable, so tapping slideText or inviteText
        // starts the same share.
        slideText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickRunnable.run();
            }
        });
        inviteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickRunnable.run();
            }
        });


        if (changedVersionRunnable != null) {
            changedVersionRunnable.run();
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    // Shares the link through the Facebook app
    private Runnable onClickRunnable = new Runnable() {

        @Override
        public void run() {

            Intent facebookShareIntent = new Intent();

            facebookShareIntent.setAction(Intent.ACTION_SEND);
            facebookShareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fb_share_url));
            facebookShareIntent.setType("text/plain");
            // Restricting the intent to one package skips the app chooser; if that package is not
            // installed, starting the activity throws ActivityNotFoundException, which the catch
            // below handles.
            facebookShareIntent.setPackage("com.facebook.katana");
            try {
                startActivityForResult(facebookShareIntent, REQ_CODE);
            } catch (Exception e) {
                e.printStackTrace();
                // Logs the exception text with the line number from the top stack frame; the
                // failure is not rethrown, so the tap simply ends here.
                Utils.LogTheError(getActivity(), TAG, e.toString(), e.getStackTrace()[0].getLineNumber());

            }
        }
    };
}
