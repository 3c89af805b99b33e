/*
 * Routes each of the three UserIconEditDialog buttons to its UserIconListener callback: cancel,
 * take photo or select photo. The callback is skipped while no listener is set.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.view.View;

import com.qihoo.gallery.R;

class UserIconClickListener implements View.OnClickListener {

    final UserIconEditDialog dialog;

    UserIconClickListener(UserIconEditDialog dialog)
    {
        this.dialog=dialog;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.user_icon_cancle:
                if (dialog.listener!=null)
                {
                    dialog.listener.onCancel();
                }
                break;
            case R.id.user_icon_takephoto:
                if (dialog.listener!=null)
                {
                    dialog.listener.onTakePhoto();

                }
                break;
            case R.id.user_icon_sel:
                if (dialog.listener!=null)
                {
                    dialog.listener.onSelectPhoto();
                }
                break;
        }
        // Dismissal follows any click, including ids matched by no case and clicks made while the
        // listener is null.
        dialog.dismiss();
    }
}
