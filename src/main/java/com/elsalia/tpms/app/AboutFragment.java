/*
 * Shows the about screen: a fixed version label and a button that opens the privacy policy as HTML
 * in a dialog, with its links made clickable once the dialog is shown. createContentView() builds
 * the view and wires the button, and loadData() sets the activity title, which needs the host to
 * be MainActivity.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;

public class AboutFragment extends BaseFragment{
    public AboutFragment() {
       
    }


    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        return fragment;
    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root view's layout attributes are not applied from the
        // container.
        View view = inflater.inflate(R.layout.fragment_about, null);
        final TextView tv = (TextView) view.findViewById(R.id.tv_version);
        // The version shown is the literal 2.0, formatted as v2.0, not read from the package.
        tv.setText(String.format("v%s", "2.0"));
        view.findViewById(R.id.privacyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
                // From API 24 (N) the overload with flags is used; older versions only have the
                // one-argument fromHtml().
                alertDialog.setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(getString(R.string.privacy_policy_dialog_msg), Html.FROM_HTML_MODE_LEGACY)
                        : Html.fromHtml(getString(R.string.privacy_policy_dialog_msg)));
                alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // show() builds the dialog's layout, so the message view is looked up after it;
                // the null check covers a dialog without that view.
                androidx.appcompat.app.AlertDialog dialog = alertDialog.show();
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);

                // Makes links in the policy text clickable
                if (messageView != null) {
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
        return view;
    }

    @Override
    protected void setupViews(View root) {

    }

    /**
     * Casting requireActivity() throws if the fragment is hosted by another activity or is
     * detached.
     */
    @Override
    protected void loadData() {
        ((MainActivity)requireActivity()).setTitleRes(R.string.about_title);
    }
}
