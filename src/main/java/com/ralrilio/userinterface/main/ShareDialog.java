/*
 * Presents a title-less dialog with a Facebook share option and an "other" share option, and
 * forwards taps to a ShareOptionSelectionListener. onCreate runs a fixed sequence: drop the title,
 * inflate dialog_share, find the title and both option views, apply Roboto typefaces, then attach
 * click listeners. Each click reads the listener field when it fires, so the listener can be set
 * or replaced at any time. With no listener a tap does nothing, and the dialog never dismisses
 * itself on a tap.
 */
package com.ralrilio.userinterface.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralrilio.R;
import com.ralrilio.userinterface.util.FontManager;

public class ShareDialog extends Dialog {

    private Context mContext;

    private ShareOptionSelectionListener mShareOptionSelectionListener;

    // ================================== Views
    // ========================================================================

    private TextView mTitle;
    private View mFacebook;
    private View mOther;

    // ============================= Constructor
    // ========================================================

    public ShareDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    // =================================== Interface API
    // =====================================================

    public void setShareOptionSelectionListener(
            ShareOptionSelectionListener shareOptionSelectionListener) {
        this.mShareOptionSelectionListener = shareOptionSelectionListener;
    }

    // =================================== Creation
    // ==========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so hideTitle has to stay ahead of
        // setLayout; calling it after content is set throws an AndroidRuntimeException.
        hideTitle();
        setLayout();
        // initViews needs the inflated layout, and the typeface and listener steps need the views
        // it finds, so this order cannot change.
        initViews();
        applyTypeFaceOnViews();
        setViewListeners();
    }

    private void hideTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void setLayout() {
        setContentView(R.layout.dialog_share);
    }

    private void initViews() {
        mTitle = (TextView) findViewById(R.id.dialog_share_title);

        mFacebook = (View) findViewById(R.id.dialog_share_facebook);
        mOther = (View) findViewById(R.id.dialog_share_other);
    }

    /**
     * The title gets the regular face; each option view and all of its child views get the light
     * face through FontManager.
     */
    private void applyTypeFaceOnViews() {
        // Title
        mTitle.setTypeface(FontManager.getInstance().getRobotoRegular());

        // Menu
        FontManager.getInstance().applyTypeFaceForViewAndChildViews(mFacebook,
                FontManager.getInstance().getRobotoLight());
        FontManager.getInstance().applyTypeFaceForViewAndChildViews(mOther,
                FontManager.getInstance().getRobotoLight());

    }

    private void setViewListeners() {
        setFacebookListener();
        setOtherListener();
    }

    // ================================== Views Listeners
    // =====================================================

    private void setFacebookListener() {
        mFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checked at click time, so a listener set after the dialog is shown still
                // receives taps.
                if (mShareOptionSelectionListener != null) {
                    mShareOptionSelectionListener.onFacebookShareOptionSelected();
                }
            }
        });
    }

    private void setOtherListener() {
        mOther.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Without a listener the tap is ignored and the dialog stays open.
                if (mShareOptionSelectionListener != null) {
                    mShareOptionSelectionListener.onOtherShareOptionSelected();
                }
            }
        });
    }

    // ================================= Interfaces
    // ======================================================

    /**
     * Interface to handle actions on specific share options selection.
     */
    public interface ShareOptionSelectionListener {

        public void onFacebookShareOptionSelected();

        public void onOtherShareOptionSelected();
    }
}
