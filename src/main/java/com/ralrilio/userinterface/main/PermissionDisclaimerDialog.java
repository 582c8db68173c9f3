/*
 * Shows the location-services disclaimer as a support-library dialog fragment with a close button
 * and a turn-on button. Close only dismisses, while turn-on first calls the Callback given to
 * setCallback and then dismisses.
 */
package com.ralrilio.userinterface.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrilio.R;

/**
 * Dialog for location services disclaimer
 */
public class PermissionDisclaimerDialog extends DialogFragment implements View.OnClickListener {

    public static PermissionDisclaimerDialog newInstance() {
        return new PermissionDisclaimerDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_PermissionDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission_disclaimer, container, false);

        TextView cancel = (TextView) view.findViewById(R.id.permission_close_btn);
        TextView turnOn = (TextView) view.findViewById(R.id.permission_turn_on_btn);

        cancel.setOnClickListener(this);
        turnOn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permission_close_btn: {
                dismiss();
                break;
            }
            case R.id.permission_turn_on_btn: {
                // setCallback must have been called before this tap; with a null callback this
                // line throws a NullPointerException before dismiss runs.
                callback.onActionClick();
                dismiss();
                break;
            }
        }
    }

    /**
     * Kept only in this field and not in arguments or saved state, so a fragment the system
     * recreates has no callback.
     */
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onActionClick();
    }
}
