/*
 * Shows the group-enabled state: a QR code image and a button to turn the group off, both
 * reporting to the ProfileController taken from the host context. Once the activity is created,
 * the QR image is loaded from a per-user file if that file already holds data. Otherwise an
 * ImageDownloader thread fetches it into that file through WsFacade and posts the decode back to
 * the main thread. Tapping the QR image sends event code 19 directly. The disable button opens
 * ConfirmDisableDialogFragment in the child manager, and its Yes answer calls onDisableConfirmed
 * to send event code 21.
 */
package com.torritix.myetraining.v3.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.profile.ProfileController;

import java.io.File;

public class ProfileGroupEnabledFragment extends Fragment implements View.OnClickListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ProfileGroupEnabledFragment.class);

    private View disableButton;
    /**
     * Null when the host isn't a ProfileController; clicks then send nothing and loadImage has no
     * user to download for.
     */
    private ProfileController controller;
    private ImageView qrCodeView;

    public static ProfileGroupEnabledFragment newInstance() {
        Bundle args = new Bundle ();
        ProfileGroupEnabledFragment fragment = new ProfileGroupEnabledFragment ();
        fragment.setArguments ( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach ( context );
        if( context instanceof ProfileController ) {
            controller = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate ( R.layout.v3_fragment_profile_group_enabled, container, false );
        disableButton = rootView.findViewById( R.id.button );
        qrCodeView = (ImageView) rootView.findViewById( R.id.qr_code );
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart ();
        disableButton.setOnClickListener( this );
        // The disable button takes focus each time the fragment starts.
        disableButton.requestFocus();
        qrCodeView.setOnClickListener( this );
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so qrCodeView exists when a cached file is decoded
        // synchronously from here.
        loadImage();
    }

    @Override
    public void onClick( View v ) {
        int id = v.getId();
        if( id == R.id.button ) {
            onDisableButtonPressed();
        } else if( id == R.id.qr_code ) {
            qrCodePressed();
        }
    }

    private void onDisableButtonPressed() {
        FragmentManager manager = getChildFragmentManager();
        ConfirmDisableDialogFragment dialog = ConfirmDisableDialogFragment.newInstance();
        dialog.show ( manager, ConfirmDisableDialogFragment.TAG );
    }

    /**
     * Sends event code 19 to the controller, if any.
     */
    private void qrCodePressed() {
        if( controller != null ) {
            Bundle msg = ProfileController.Events.make( 19 );
            controller.handleEvent( msg );
        }
    }

    /**
     * Reached only from the confirm dialog's positive button; sends event code 21.
     */
    private void onDisableConfirmed() {
        if( controller != null ) {
            Bundle msg = ProfileController.Events.make( 21 );
            controller.handleEvent( msg );
        }
    }

    private void loadImage() {
        Context context = getContext();
        // A missing controller or user gives userId 0, which is used only to look up the cache
        // file; the downloader then sees a null user and returns.
        User user = (controller != null) ? controller.getCurrentUser() : null;
        long userId = (user != null) ? user.getWsId() : 0L;
        Utils utils = Utils.getInstance( context );
        File file = utils.getQrCodeFile( userId );
        // A cached file counts only if it exists and is non-empty, so a zero-length file is
        // treated as missing and downloaded again.
        if( file != null && file.exists() && file.length() != 0L ) {
            onImageDownloaded( file );
        }else{
            ImageDownloader downloader = new ImageDownloader( user, context );
            // The network call runs off the main thread; its result comes back through a
            // main-looper Handler.
            new Thread( downloader ).start();
        }
    }

    /**
     * Runs on the main thread on both paths, since it touches qrCodeView.
     */
    private void onImageDownloaded( File file ) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile( file.getPath() );
            // BitmapFactory.decodeFile returns null for unreadable or non-image data; the view
            // then keeps whatever it showed before.
            if( bitmap != null ) {
                qrCodeView.setImageBitmap( bitmap );
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static, so its posted callback can call this fragment's onImageDownloaded; it
     * keeps the fragment reachable until the download ends.
     */
    private class ImageDownloader implements Runnable {

        private final User user;
        private final Context context;

        ImageDownloader( User user, Context context ) {
            this.context = context;
            this.user = user;
        }

        @Override
        public void run() {
            // With no user there is nothing to fetch, so no request is made and no callback is
            // posted.
            if( this.user == null ) {
                return;
            }
            long userId = this.user.getWsId();
            WsFacade facade = WsFacade.getInstance( this.context );
            Utils utils = Utils.getInstance( this.context );
            final File outputFile = utils.getQrCodeFile( userId );
            try {
                // Writes the image to outputFile, the same path loadImage checks, so later loads
                // can reuse it without downloading.
                facade.getQrCode( this.user, outputFile );
                // Views may only be changed on the main thread, so the decode is posted to the
                // main looper instead of running here.
                Handler handler = new Handler( Looper.getMainLooper() );
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        onImageDownloaded( outputFile );
                    }
                };
                handler.post( runnable );
            }catch(WsException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Static nested so the framework can recreate it; it reaches the owning fragment through
     * getParentFragment.
     */
    public static class ConfirmDisableDialogFragment extends DialogFragment {

        private static final String TAG = KEY_CREATOR.tag ( "CONFIRM_DISABLE_DIALOG" );

        public static ConfirmDisableDialogFragment newInstance() {
            Bundle args = new Bundle ();
            ConfirmDisableDialogFragment fragment = new ConfirmDisableDialogFragment ();
            fragment.setArguments ( args );
            return fragment;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
            builder.setTitle( R.string.warning );
            builder.setMessage( R.string.message_confirm_elite_gruppo_disabled );
            // One listener serves both buttons, but only BUTTON_POSITIVE acts, so No simply
            // dismisses the dialog.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int which ) {
                    switch( which ) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Fragment parent = getParentFragment();
                            // Calls back only when the dialog was shown from a
                            // ProfileGroupEnabledFragment's child manager.
                            if( parent instanceof ProfileGroupEnabledFragment ) {
                                ((ProfileGroupEnabledFragment) parent).onDisableConfirmed();
                            }
                        }
                    }
                }
            };
            builder.setPositiveButton ( R.string.button_yes, onClickListener );
            builder.setNegativeButton ( R.string.button_no, onClickListener );
            return builder.create ();
        }

        @Override
        public void onStart() {
            super.onStart ();
            // Styling follows super.onStart(), which shows the dialog; before that getButton
            // returns null.
            customizeButtons();
        }

        private void customizeButtons() {
            Context context = getContext();
            AlertDialog dialog = (AlertDialog) getDialog();
            if( dialog != null && context != null ) {
                FontCache fontCache = FontCache.getInstance();
                Typeface tf = fontCache.getTypefaceByName( "OpenSans-Regular.ttf", context );
                // Negative gets the grey background and positive the red one, both with the same
                // font and white text; each is null-checked.
                Button button = dialog.getButton( DialogInterface.BUTTON_NEGATIVE );
                if( button != null ) {
                    button.setTypeface( tf );
                    button.setTextColor( ResourcesCompat.getColor( getResources(), android.R.color.white, null ) );
                    button.setBackgroundResource( R.drawable.v2_grey_button_bg );
                }
                button = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
                if( button != null ) {
                    button.setTypeface( tf );
                    button.setTextColor( ResourcesCompat.getColor( getResources(), android.R.color.white, null ) );
                    button.setBackgroundResource( R.drawable.v2_red_button_bg );
                }
            }
        }
    }
}
