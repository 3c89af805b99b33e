/*
 * Forwards the choice made in the avatar source dialog to the panel: taking a photo opens the
 * camera, selecting one opens the gallery, and cancelling does nothing.
 */
package com.qihoo.gallery.personalcenter.dlg;

class AvatarPickerListener implements UserIconEditDialog.UserIconListener {
    final ModifyAvatarPannel pannel;

    AvatarPickerListener(ModifyAvatarPannel modifyAvatarPannel) {
        pannel = modifyAvatarPannel;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onTakePhoto() {
        pannel.openCamera();
    }

    @Override
    public void onSelectPhoto() {
        pannel.openGallery();
    }
}
