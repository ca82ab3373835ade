/*
 * Builds an about screen from a layout: a button opens a pre-addressed help email through a view
 * intent, a text field shows the installed app's version name after a localized label, and a long
 * press on an icon opens a dialog that turns cloud logging on or off. The logging choice is
 * written to preferences and also applied at once through the application object. The host context
 * must implement the nested callback interface, which is checked when the fragment attaches.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.talvilor.android.TalviLorApplication;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.R;

public class AboutTermsFragment extends Fragment implements FragmentUpdateListener{

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AboutTermsFragment.
     */
    public static AboutTermsFragment newInstance() {
        // An empty bundle is still set, so getArguments() returns non-null for this fragment.
        AboutTermsFragment fragment = new AboutTermsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void updateFragment() {

    }

    public AboutTermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_terms, container, false);
        Button viewFAQ = view.findViewById(R.id.about_me_view_faq);
        viewFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mailto URI carries the recipient and a percent-encoded subject, so the email
                // app opens with both filled in.
                Uri uri = Uri.parse("mailto:support@company.example?subject=Keen%20App%20help");
                Intent launchEmail = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(launchEmail);
            }
        });

        final TextView versionCode = view.findViewById(R.id.version_code);

        try {
            // The label and versionName are joined with no separator, e.g. a label "Version " and
            // versionName "2.1" give "Version 2.1", so any space must come from the string
            // resource.
            versionCode.setText(String.format("%s%s", getString(R.string.version),
                    getContext().getPackageManager()
                            .getPackageInfo(getContext().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the stack trace is printed and the field keeps its text
            // from the layout.
            e.printStackTrace();
        }

        view.findViewById(R.id.habit_aware_icon).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Cloud logging?")
                        .setNegativeButton("Disable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons write the same preference key, false here and true
                                // below, and then apply the change to the running application, so
                                // the choice is stored as well as taking effect now.
                                PreferencesHelper.getInstance().saveBooleanInSharedPreferences("enableFirebaseLogging", false);
                                ((TalviLorApplication) getActivity().getApplication()).disableFirebaseLogging();
                            }
                        })
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesHelper.getInstance().saveBooleanInSharedPreferences("enableFirebaseLogging", true);
                                ((TalviLorApplication) getActivity().getApplication()).enableFirebaseLogging();
                            }
                        }).show();
                // Returning true marks the long press as handled, so the view does not also treat
                // it as a click.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback interface fails here with a RuntimeException
        // naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void sendNote();
    }

}
