/*
 * Lets the user edit a text passed in through the "CURRENT_TEXT" extra. OK returns the edited text
 * as "RETURN_TEXT" with RESULT_OK. Cancel finishes without setting a result, so the caller
 * receives RESULT_CANCELED.
 */
package com.ralrilio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralrilio.R;

public class TextEntryActivity extends Activity
{
    EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_dialog);

        mEditText = (EditText) findViewById(R.color.abc_search_url_text_holo);
        String message = getIntent().getStringExtra("CURRENT_TEXT");

        // The incoming text is copied into the field only when it is present and differs from a
        // fixed string resource. Otherwise the field starts empty.
        if (message != null && !message.equals(getString(2131361916)))
            mEditText.setText(message);

        Button submitButton = (Button) findViewById(R.id.btn_dialog_ok_report);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("RETURN_TEXT", mEditText.getText().toString());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.btn_dialog_cancel_report);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
