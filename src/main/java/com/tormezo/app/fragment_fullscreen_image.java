package com.tormezo.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Full-screen zoomable view of one image. init must be called before the fragment is added; it
 * keeps the URL in the arguments too, so a fragment rebuilt by the system (a rotation) still has
 * it.
 */
public class fragment_fullscreen_image extends Fragment {

    String imgURL = "";

    public void init(String url){
        imgURL = url;
        Bundle args = new Bundle();
        args.putString("imgURL", url);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_fullscreen_image, null);
        if (getArguments() != null)
            imgURL = getArguments().getString("imgURL", "");

        final TouchImageView zoomedImage = (TouchImageView) fragView.findViewById(R.id.zoomedImage);
        // With an empty URL nothing is loaded, but the zoom limit is still set.
        if (!imgURL.equals(""))
            Picasso.with(getContext())
                    .load(imgURL.replace("thumb", "big"))
                    .into(zoomedImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError() {
                            Picasso.with(getContext())
                              .load(imgURL)
                              .into(zoomedImage);
                        }
                    });
        zoomedImage.setMaxZoom(4f);

        return fragView;
    }
}
