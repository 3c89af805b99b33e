/*
 * Routes clicks from the dialog's two buttons and checkbox row to the listeners held in the shared
 * Params, then dismisses the dialog whenever dismissOnClick is set, which it is by default,
 * including after a checkbox click.
 */
package com.norretro.dialog;

import android.view.View;

import com.norretro.R;

class ButtonClickHandler implements View.OnClickListener {

    final ChameleonDialog.Params params;

    ButtonClickHandler(ChameleonDialog.Params params) {
        this.params = params;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_dialog_positive_btn) {
            if (params.buttonListener != null) {
                params.buttonListener.onPositiveClick(params.dialog);
            }
        } else if (id == R.id.common_dialog_negative_btn) {
            if (params.buttonListener != null) {
                params.buttonListener.onNegativeClick(params.dialog);
            }
        } else if (id == R.id.checkbox_container) {
            if (params.checkListener != null) {
                params.checkboxChecked = !params.checkboxChecked;
                params.checkListener.onCheckChanged(0, params.checkboxChecked);
                // 调整当前状态
                params.dialog.checked  = params.checkboxChecked;
                params.dialog.refreshCheckbox();
            }
        }

        if (params.dismissOnClick) {
            params.dialog.dismiss();
        }
    }
}
