package jp.dranonex.alarmIllya.etc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.dranonex.alarmIllya.R;

/**
 * The app's shared message dialog. The type picks the buttons: OK only, OK and cancel, OK and
 * cancel with a checkbox, no button at all, or custom (title, content and both button labels
 * given by the caller).
 * The texts and the type travel in the arguments Bundle; the listener is kept in a field and may
 * be null, in which case the buttons only close the dialog.
 */
public class CommonDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_CHECKBOX_LABEL = "KEY_CHECKBOX_LABEL";
    private static final String KEY_OK_LABEL = "KEY_OK_LABEL";
    private static final String KEY_CANCEL_LABEL = "KEY_CANCEL_LABEL";
    private static final String KEY_TYPE = "KEY_TYPE";

    /**
     * ok_only: OK button only.
     * ok_cancel: OK and cancel buttons.
     * ok_cancel_checkbox: OK and cancel buttons and a checkbox; the result goes to the check
     * listener with the checkbox state.
     * no_button: no button, and neither Back nor a touch outside closes it.
     * custom: OK and cancel buttons, with the title, content and labels given.
     */
    public enum DialogType {
        ok_only,
        ok_cancel,
        ok_cancel_checkbox,
        no_button,
        custom
    }

    /** Receives the buttons of every type but ok_cancel_checkbox. Back counts as cancel. */
    public interface CommonDialogListener {
        void onOKClick();
        void onCancelClick();
    }

    /** Receives the buttons of ok_cancel_checkbox, with the checkbox state at that moment. */
    public interface CommonDialogCheckListener {
        void onOKClick(boolean checked);
        void onCancelClick(boolean checked);
    }

    private CommonDialogListener listener = null;
    private CommonDialogCheckListener checkListener = null;
    private CheckBox checkBox = null;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public CommonDialogFragment() { }

    //メッセージのみのダイアログ
    public static CommonDialogFragment newInstance(String message, DialogType type) {
        return newInstance(null, message, null, null, null, type);
    }

    //チェックボックス付きのダイアログ
    public static CommonDialogFragment newInstance(String message, String checkboxLabel, DialogType type) {
        return newInstance(null, message, checkboxLabel, null, null, type);
    }

    //タイトル・本文・ボタン名を指定するダイアログ
    public static CommonDialogFragment newInstance(String title, String content, String okLabel, String cancelLabel, DialogType type) {
        return newInstance(title, content, null, okLabel, cancelLabel, type);
    }

    private static CommonDialogFragment newInstance(String title, String message, String checkboxLabel,
                                                    String okLabel, String cancelLabel, DialogType type) {
        CommonDialogFragment fragment = new CommonDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        bundle.putString(KEY_CHECKBOX_LABEL, checkboxLabel);
        bundle.putString(KEY_OK_LABEL, okLabel);
        bundle.putString(KEY_CANCEL_LABEL, cancelLabel);
        bundle.putString(KEY_TYPE, type.name());
        fragment.setArguments(bundle);
        // ボタンなしは閉じる手段をなくす（戻るキー・外側タップも無効）
        fragment.setCancelable(type != DialogType.no_button);
        return fragment;
    }

    //OK・キャンセルの通知先
    public void setListenerFragment(CommonDialogListener listener) {
        this.listener = listener;
    }

    //チェックボックス付きの場合の通知先
    public void setCheckListenerFragment(CommonDialogCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common);

        Bundle arguments = getArguments();
        DialogType type = DialogType.valueOf(arguments.getString(KEY_TYPE));
        String title = arguments.getString(KEY_TITLE);
        String message = arguments.getString(KEY_MESSAGE);
        String checkboxLabel = arguments.getString(KEY_CHECKBOX_LABEL);
        String okLabel = arguments.getString(KEY_OK_LABEL);
        String cancelLabel = arguments.getString(KEY_CANCEL_LABEL);

        //タイトル（指定された時だけ表示）
        TextView titleText = (TextView) dialog.findViewById(R.id.dialog_common_title);
        if (title != null && !title.isEmpty()) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        //本文
        TextView messageText = (TextView) dialog.findViewById(R.id.dialog_common_message);
        messageText.setText(message);

        //チェックボックス（ok_cancel_checkboxの時だけ表示）
        checkBox = (CheckBox) dialog.findViewById(R.id.dialog_common_checkbox);
        if (type == DialogType.ok_cancel_checkbox) {
            checkBox.setText(checkboxLabel);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        //OKボタン（ボタンなし以外で表示）
        Button okButton = (Button) dialog.findViewById(R.id.dialog_common_button_ok);
        if (okLabel != null) {
            okButton.setText(okLabel);
        }
        okButton.setVisibility(type == DialogType.no_button ? View.GONE : View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (checkListener != null) {
                    checkListener.onOKClick(checkBox.isChecked());
                }
                if (listener != null) {
                    listener.onOKClick();
                }
            }
        });

        //キャンセルボタン（OKのみ・ボタンなし以外で表示）
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_common_button_cancel);
        if (cancelLabel != null) {
            cancelButton.setText(cancelLabel);
        }
        boolean hasCancel = type == DialogType.ok_cancel
                || type == DialogType.ok_cancel_checkbox
                || type == DialogType.custom;
        cancelButton.setVisibility(hasCancel ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                notifyCancel();
            }
        });

        return dialog;
    }

    /**
     * Back or a touch outside closes a cancelable dialog; the listener hears it as cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancel();
    }

    private void notifyCancel() {
        if (checkListener != null) {
            checkListener.onCancelClick(checkBox != null && checkBox.isChecked());
        }
        if (listener != null) {
            listener.onCancelClick();
        }
    }
}
