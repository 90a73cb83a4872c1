/*
 * Shows the current user's QR code image and closes when tapped anywhere. The user and the close
 * action come from a Delegate, which the host context must implement because loadImage calls it
 * without a null check. If a non-empty file for this user exists, the image is decoded from it.
 * Otherwise a background thread fetches the image into that file through WsFacade and posts back
 * to the main thread to display it. A BaseImageDownloader subclass adds caller-supplied HTTP
 * headers to its connections.
 */
package com.torritix.myetraining.v3.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Utils;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class QrCodeFragment extends Fragment {

    private Delegate delegate;
    private ImageView imageView;

    public static QrCodeFragment newInstance() {
        Bundle args = new Bundle();
        QrCodeFragment fragment = new QrCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // delegate stays null if the host does not implement Delegate.
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_qr_code, container, false);
        imageView = rootView.findViewById(R.id.image_view);
        // Runs during view creation, so imageView must already be assigned.
        loadImage();
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        return rootView;
    }

    private void loadImage() {
        final Context context = getContext();
        User user = delegate.getCurrentUser();
        final long wsId = user.getWsId();
        File file = Utils.getInstance(context).getQrCodeFile(wsId);
        // A missing or empty file counts as not cached and triggers a download into the same path.
        if (file == null || !file.exists() || file.length() == 0) {
            ImageDownloader downloader = new ImageDownloader(user, context);
            // The network call runs off the main thread; its result comes back through a
            // main-looper Handler.
            new Thread(downloader).start();
        } else {
            onImageDownloaded(file);
        }
    }

    private void onImageDownloaded(File file) {
        try {
            final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // A file that does not decode leaves the image view unchanged.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void close() {
        if (delegate != null) {
            delegate.shouldClose();
        }
    }

    public interface Delegate {
        User getCurrentUser();

        void shouldClose();
    }

    private class ImageDownloader implements Runnable {

        private final Context context;
        private final User user;

        ImageDownloader(User user, Context context) {
            this.context = context;
            this.user = user;
        }

        @Override
        public void run() {
            // The output path uses the same per-user lookup as loadImage, so a later open finds
            // the downloaded file.
            final long wsId = user.getWsId();
            WsFacade wsFacade = WsFacade.getInstance(context);
            final File output = Utils.getInstance(context).getQrCodeFile(wsId);
            try {
                wsFacade.getQrCode(user, output);
                // View updates must run on the main thread, hence the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onImageDownloaded(output);
                    }
                });
            } catch (WsException e) {
                // On a web-service failure nothing is posted, so the image stays empty.
                e.printStackTrace();
            }
        }
    }

    public static class CustomImageDownaloder extends BaseImageDownloader {

        public CustomImageDownaloder(Context context) {
            super(context);
        }

        public CustomImageDownaloder(Context context, int connectTimeout, int readTimeout) {
            super(context, connectTimeout, readTimeout);
        }

        protected HttpURLConnection createConnection(String url, Object extra)
                throws IOException {
            HttpURLConnection conn = super.createConnection(url, extra);
            // The extra object is treated as a map of headers, and each entry becomes a request
            // property on the connection; a null extra adds no headers.
            @SuppressWarnings("unchecked")
            Map<String, String> headers = (Map<String, String>) extra;
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            return conn;
        }
    }

}
