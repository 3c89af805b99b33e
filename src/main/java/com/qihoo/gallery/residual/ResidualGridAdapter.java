/*
 * Photo list adapter for the residual grid that returns one fixed view type, 8, for every
 * position.
 */
package com.qihoo.gallery.residual;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.photo.PhotoListAdapter;

public class ResidualGridAdapter extends PhotoListAdapter<BaseMode> {

    public ResidualGridAdapter(int itemMaxSize, int gravity) {
        super(itemMaxSize, gravity);
    }

    @Override
    public int getItemViewType(int position) {
        return 8;
    }
}
