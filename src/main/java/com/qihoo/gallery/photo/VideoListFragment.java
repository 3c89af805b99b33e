/*
 * Fragment that only shows the video list layout; onCreate adds nothing beyond the base class.
 */
package com.qihoo.gallery.photo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qihoo.gallery.R;

public class VideoListFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        return view;
    }
}
