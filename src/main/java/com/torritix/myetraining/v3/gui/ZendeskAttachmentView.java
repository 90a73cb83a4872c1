/*
 * A tile that shows one file's name and a remove button. Clicking remove hands the stored file
 * back to the registered listener, which decides what removal means; the view does not clear
 * itself.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritix.myetraining.R;

import java.io.File;

public class ZendeskAttachmentView extends RelativeLayout {
    private File attachment;
    private TextView nameLabel;
    private View closeButton;
    public ZendeskAttachmentView(Context context) {
        super(context);

        this.setup();
    }

    public ZendeskAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setup();
    }

    public ZendeskAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.v3_tile_zendesk_attachment, this);

        nameLabel = this.findViewById(R.id.name_label);
        closeButton = this.findViewById(R.id.remove_button);
        // Attachment and listener are read at click time, so each may be set or replaced after
        // setup; with no listener the click does nothing.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentListener != null) {
                    attachmentListener.onAttachmentRemoved(attachment);
                }
            }
        });
    }

    public void setAttachment(File attachment) {
        this.attachment = attachment;
        // A null file is stored and reported on removal, but the label keeps whatever name it
        // showed before.
        if (attachment != null) {
            String path = attachment.getName();
            nameLabel.setText(path);
        }
    }

    private OnAttachmentListener attachmentListener;

    public void setAttachmentListener(OnAttachmentListener listener) {
        this.attachmentListener = listener;
    }

    public interface OnAttachmentListener {
        void onAttachmentRemoved(File attachment);
    }
}
