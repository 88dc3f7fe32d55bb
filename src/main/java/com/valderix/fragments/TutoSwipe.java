/*
 * Builds one page of a swiped tutorial about allowing app installs from unknown sources. Page 0
 * offers three choices: go to the next page, open security settings, or open this app's store
 * listing. Page 5 is a full view that opens security settings when tapped, and every other page
 * shows a downsampled tutorial image in a zoomable view. create stores the page number in the
 * arguments and onCreate reads it back, so the page survives fragment re-creation.
 */
package com.valderix.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.orbinetwork_trucking.TutoUnknownSources;
import com.valderix.tools.PitchZoom;
import com.valderix.tools.Tools;

public class TutoSwipe extends Fragment {

    public static final String ARG_PAGE = "page";

    private int page;

    public static TutoSwipe create(int pageNumber) {
        TutoSwipe fragment = new TutoSwipe();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The default layout is inflated first and replaced for pages 0 and 5.
        View v=inflater.inflate(R.layout.tuto_swipe, container, false);
        int tempo;
        // Images are named "paso" plus page minus one, so page 1 shows paso0 and page 4 shows
        // paso3.
        tempo=(page-1);
        if(page==0){
            v=inflater.inflate(R.layout.no_unknwon_source, container, false);
            v.findViewById(R.id.nUStextViewSeeTuto).setOnClickListener(clickTuto);
            v.findViewById(R.id.nUStextViewUnknown).setOnClickListener(clickTuto);
            v.findViewById(R.id.nUStextViewPlay).setOnClickListener(clickTuto);
            // The store option is hidden when Google Play is not installed.
            if(!Tools.isGooglePlayInstalled(getContext()))v.findViewById(R.id.nUStextViewPlay).setVisibility(View.GONE);
        }
        else if(page==5){
            v=inflater.inflate(R.layout.tv_full, container, false);
            v.setOnClickListener(click);
        } else {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither=false;
                options.inScaled=true;
                options.inTempStorage=new byte[8192];
                // Sample size 2 halves both sides, keeping a quarter of the pixels.
                options.inSampleSize=2;
                Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), Tools.getResourceByStr(getActivity(), "paso"+tempo), options);
                ((PitchZoom)v.findViewById(R.id.tSimageViewTuto)).setImageBitmap(bm);
            } catch(Exception e){e.printStackTrace();}
        }

        return v;
    }

    View.OnClickListener click=new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            getContext().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    };

    View.OnClickListener clickTuto=new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.nUStextViewSeeTuto:
                    ((TutoUnknownSources)getActivity()).slideToNext();
                    break;

                case R.id.nUStextViewUnknown:
                    getContext().startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    break;

                case R.id.nUStextViewPlay:
                    try{
                        // The market scheme opens this app's own store page; if no app can handle
                        // it, the error is caught and logged.
                        getContext().startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + getContext()
                                        .getPackageName())));
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


}
