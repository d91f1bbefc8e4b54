package hpl.kivii.choosefile.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A spinner with a message, shown while the files are scanned.
 */
public class ProgressDialog extends DialogFragment {

    private static final String TAG = "ProgressDialog";
    private static final String KEY_MESSAGE = "message";

    public static ProgressDialog newInstance(String message) {
        ProgressDialog dialog = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        dialog.setMessage(requireArguments().getString(KEY_MESSAGE));
        return dialog;
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    /**
     * The scan can end while the screen is in the background, after its state was saved.
     */
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
