/*
 * Full-screen, title-less dialog fragment that shows a named blog entry. newInstance packs the
 * name and content into the fragment arguments, and onCreateView reads them back, fills a title
 * built from a format string plus the content text, and wires a close button to dismiss.
 * onCreateDialog strips the window title before content is set, and onStart then stretches the
 * window and clears its background.
 */
package com.telroren.app.content.dialog;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telroren.app.R;

public class BlogDetailDialog extends DialogFragment {

    private View view;
    private Button btnClose;
    private TextView tvTitle;
    private TextView tvContext;
    private String name;
    private String content;

    /**
     * Arguments travel in the Bundle so they are kept when the system recreates the fragment; the
     * keys must match those read in onCreateView.
     */
    public static BlogDetailDialog newInstance(String name,String content) {
        BlogDetailDialog fragment = new BlogDetailDialog();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog's window exists by then; the transparent
            // background leaves only the inflated layout visible.
            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_blog_detail, container, false);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // With no arguments at all, both fields stay null; a missing key gives an empty
            // string.
            name = bundle.getString("name","");
            content = bundle.getString("content","");
        }
        btnClose = (Button) view.findViewById(R.id.btnClose);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvContext = (TextView) view.findViewById(R.id.tvContent);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The add_blog_dialog_title string must hold a format specifier that takes the name.
        tvTitle.setText(String.format(getResources().getString(R.string.add_blog_dialog_title),name));
        tvContext.setText(content);

        return view;
    }
}
