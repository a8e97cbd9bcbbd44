/*
 * Shows a dialog for naming a recording: it inflates a layout with title and description fields,
 * and OK passes the current text of both to the listener, while Cancel just dismisses it. A null
 * context or listener means nothing is shown.
 */
package com.calvezo.app.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.calvezo.app.R;

public class RecordingDialogHelper {

    public interface OnRecordApproveListener {
        void onRecordApprove(String title, String description);
    }

    public static void show(final Context context, final OnRecordApproveListener listener) {
        if (context == null || listener == null) {
            return;
        }

        final View dialogView = LayoutInflater
                .from(context)
                .inflate(R.layout.recordings_save_dialog, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.record_title);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.buttons_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Both fields are read only when OK is pressed, so the listener gets the final
                // text.
                String title = getRecordingSaveDialogTitle(dialogView);
                String description = getRecordingSaveDialogDescription(dialogView);
                listener.onRecordApprove(title, description);
            }
        });

        builder.setNegativeButton(R.string.buttons_cancel, null);

        builder.show();
    }

    private static String getRecordingSaveDialogTitle(View view) {
        return getInputText(view, R.id.recordings_save_title_text);

    }

    private static String getRecordingSaveDialogDescription(View view) {
        return getInputText(view, R.id.recordings_save_description_text);
    }

    /**
     * Returns null when the view or the field is missing, so the listener may receive null for
     * either value; otherwise it returns the text, which may be empty.
     */
    private static String getInputText(View view, int id) {
        if (view != null) {
            EditText editText = (EditText) view.findViewById(id);
            if (editText != null) {
                return editText.getText().toString();
            }
        }

        return null;
    }

}
