/*
 * Collects a subject, a message and file attachments, then sends them through a child
 * ZendeskUploadTaskFragment. That task is found or created in onCreate, before any view exists.
 * Each picked document is copied into the app cache and stored as a File in a list kept by the
 * fragment. onCreateView rebuilds one ZendeskAttachmentView per list entry, and removals go
 * through onAttachmentRemoved. send() packs the fields, the user's identity and the attachment
 * paths into a Bundle for execute(). The task reports back through onZendeskUploadStarted and
 * onZendeskuploadEnded, which toggle the progress indicator and, on success, clear the list and
 * navigate back.
 */
package com.torritix.myetraining.v3.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.task.ZendeskUploadTaskFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v3.gui.ZendeskAttachmentView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Support request form. The subject, the message and the chosen attachments are sent through a
 * ZendeskUploadTaskFragment held as a child, with the requester taken from the current user.
 */
public class ZendeskFragment extends Fragment implements View.OnClickListener,
        ZendeskUploadTaskFragment.Callbacks, ZendeskAttachmentView.OnAttachmentListener {

    /**
     * Request code that ties the chooser launched in onClick to the check in onActivityResult.
     */
    private static final int REQUEST_ATTACHMENT = 2001;

    private SettingsController controller;
    private ZendeskUploadTaskFragment uploadTask;

    private EditText subjectInput;
    private EditText messageInput;
    private LinearLayout attachmentsContainer;
    private View sendButton;
    private View progress;

    /**
     * Owned by the fragment instance, not the view, so picked files outlive a destroyed view and
     * are re-rendered by onCreateView.
     */
    private final ArrayList<File> attachments = new ArrayList<>();

    public static ZendeskFragment newInstance() {
        Bundle args = new Bundle();
        ZendeskFragment fragment = new ZendeskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            controller = (SettingsController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Reusing a task already added under TAG avoids a second upload fragment after the
        // fragment is re-created.
        uploadTask = (ZendeskUploadTaskFragment) fm.findFragmentByTag(ZendeskUploadTaskFragment.TAG);
        if (uploadTask == null) {
            uploadTask = ZendeskUploadTaskFragment.newInstance();
            // commitNow makes the task attached immediately, so isPending() in onCreateView and
            // execute() in send() act on an added fragment.
            fm.beginTransaction().add(uploadTask, ZendeskUploadTaskFragment.TAG).commitNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_zendesk, container, false);
        subjectInput = view.findViewById(R.id.subject_input);
        messageInput = view.findViewById(R.id.message_input);
        attachmentsContainer = view.findViewById(R.id.attachments_container);
        sendButton = view.findViewById(R.id.send_button);
        progress = view.findViewById(R.id.progress);

        view.findViewById(R.id.back_button).setOnClickListener(this);
        view.findViewById(R.id.add_attachment_button).setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Recreates a row for every file picked before the view was last destroyed.
        for (File attachment : attachments) {
            addAttachmentView(attachment);
        }
        // A pending upload from before view recreation keeps the spinner shown and Send disabled.
        showProgress(uploadTask != null && uploadTask.isPending());
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_button) {
            if (controller != null) {
                controller.handleEvent(SettingsController.Events.make(SettingsController.Events.BACK));
            }
        } else if (id == R.id.add_attachment_button) {
            // Any MIME type is accepted; CATEGORY_OPENABLE limits results to content that
            // openInputStream in copyAttachment can read.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.zendesk_add_attachment)), REQUEST_ATTACHMENT);
        } else if (id == R.id.send_button) {
            send();
        }
    }

    private void send() {
        // Input is trimmed, so a subject of only spaces counts as empty and triggers the
        // missing-fields toast with nothing sent.
        String subject = subjectInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) {
            Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle bundle = new Bundle();
        // Requester fields are added only when both the controller and a current user exist;
        // otherwise the bundle carries just the subject, the message and the paths.
        User user = controller != null ? controller.getCurrentUser() : null;
        if (user != null) {
            bundle.putString(ZendeskUploadTaskFragment.Arguments.EMAIL, user.getUsername());
            bundle.putString(ZendeskUploadTaskFragment.Arguments.NAME, user.getName());
            bundle.putString(ZendeskUploadTaskFragment.Arguments.SURNAME, user.getSurname());
        }
        bundle.putString(ZendeskUploadTaskFragment.Arguments.SUBJECT, subject);
        bundle.putString(ZendeskUploadTaskFragment.Arguments.MESSAGE, message);
        // These are absolute paths of the cache copies made by copyAttachment; an empty list is
        // still put in the bundle.
        ArrayList<String> paths = new ArrayList<>();
        for (File attachment : attachments) {
            paths.add(attachment.getAbsolutePath());
        }
        bundle.putStringArrayList(ZendeskUploadTaskFragment.Arguments.ATTACHMENT_PATHS, paths);
        // uploadTask is set in onCreate, so it is non-null by the time a click can reach here.
        uploadTask.execute(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no Uri, adds nothing.
        if (requestCode == REQUEST_ATTACHMENT && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            File file = copyAttachment(data.getData());
            if (file != null) {
                attachments.add(file);
                // Without a view the file is only recorded; onCreateView adds its row later.
                if (attachmentsContainer != null) {
                    addAttachmentView(file);
                }
            }
        }
    }

    /**
     * Copies the picked content into the cache, so the upload reads a plain file.
     */
    private File copyAttachment(Uri uri) {
        // Returns null if the fragment is detached, so the caller adds nothing.
        Context context = getContext();
        if (context == null) {
            return null;
        }
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row's DISPLAY_NAME is used; a query failure is logged and falls
            // through to the Uri-based name.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                    // getName() keeps only the last path element, so a display name like
                    // "docs/report.pdf" becomes "report.pdf".
                    name = name != null ? new File(name).getName() : null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Fallback order is the Uri's last path segment, reduced the same way, and otherwise the
        // literal name "attachment".
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "attachment";
        }
        // A fresh random directory per pick under cache/zendesk lets two files with the same name,
        // such as two "photo.jpg", coexist without overwriting each other.
        File dir = new File(new File(context.getCacheDir(), "zendesk"), UUID.randomUUID().toString());
        dir.mkdirs();
        File file = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream yields null, though the empty directory made above is left behind.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read() returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The finally block closes both streams before the caller receives the file.
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    private void addAttachmentView(File file) {
        ZendeskAttachmentView view = new ZendeskAttachmentView(getContext());
        view.setAttachment(file);
        // The File is the tag so onAttachmentRemoved can find this row with findViewWithTag, which
        // matches by equals.
        view.setTag(file);
        view.setAttachmentListener(this);
        attachmentsContainer.addView(view);
    }

    @Override
    public void onAttachmentRemoved(File attachment) {
        // Removes the entry by equals; the cached copy on disk is not deleted here.
        attachments.remove(attachment);
        if (attachmentsContainer != null) {
            View view = attachmentsContainer.findViewWithTag(attachment);
            if (view != null) {
                attachmentsContainer.removeView(view);
            }
        }
    }

    /**
     * Both views may be null when the upload callbacks arrive with no view, so each is checked.
     */
    private void showProgress(boolean show) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (sendButton != null) {
            sendButton.setEnabled(!show);
        }
    }

    @Override
    public void onZendeskUploadStarted() {
        showProgress(true);
    }

    @Override
    public void onZendeskuploadEnded(boolean success, String requestId) {
        // The progress state is reset before the detached check, so it is applied whenever the
        // views exist.
        showProgress(false);
        if (getActivity() == null) {
            return;
        }
        if (success) {
            // A null requestId is formatted as an empty string instead of "null".
            Toast.makeText(getActivity(), getString(R.string.zendesk_request_sent, requestId != null ? requestId : ""), Toast.LENGTH_LONG).show();
            // Clearing the list keeps sent files from reappearing if this fragment is shown again.
            attachments.clear();
            if (controller != null) {
                controller.handleEvent(SettingsController.Events.make(SettingsController.Events.BACK));
            }
        } else {
            Toast.makeText(getActivity(), R.string.zendesk_request_failed, Toast.LENGTH_LONG).show();
        }
    }
}
