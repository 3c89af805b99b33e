/*
 * Shows detected people as a two-column grid and drives the self-photo setup that face scanning
 * needs. The view shows an entry card until the pref_has_photo flag is set, and tapping the card
 * opens the camera. onActivityResult, loadData and checkSelfPhotoState pick the next step from the
 * preference flags, component readiness, Wi-Fi and download status: they either run FaceScanTask
 * or show a card state. After a scan, loadData subscribes to FaceDataManager, whose onFacesLoaded
 * callbacks fill the adapter, filtered for the face-group variant. In select mode, tapped people
 * are collected for commitSelectedFaces to merge.
 */
package com.qihoo.gallery.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihoo.gallery.Camera.MyCameraActivity;
import com.qihoo.gallery.R;
import com.qihoo.gallery.download.DownloadHelper;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.facedetect.FaceGroupActivity;
import com.qihoo.gallery.facedetect.FaceListCallback;
import com.qihoo.gallery.facedetect.PersonDetailActivity;
import com.qihoo.gallery.facedetect.PersonModel;
import com.qihoo.gallery.helper.Dimens;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.gallery.photo.PhotoListAdapter;
import com.qihoo.gallery.photo.base.PhotoListBaseFragment;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.gallery.ui.recyclerview.CachedOffsetDecoration;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.Logger;
import com.qihoo.utils.net.NetUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HomePageFaceFragment extends PhotoListBaseFragment<PersonModel> implements View.OnClickListener, FaceListCallback {
    private ImageView enterImage;
    private TextView enterTitle;
    private TextView enterSummary;
    private TextView enterAction;
    private View enterLayout;
    /**
     * Registered in onCreate and unregistered in onDestroy; it calls checkSelfPhotoState on each
     * download-state broadcast.
     */
    BroadcastReceiver faceReceiver = new FaceReceiver(this);
    /**
     * The camera step counts as successful only when a file exists at this path inside the gallery
     * directory.
     */
    String selfPhotoPath = GalleryUtils.galleryDirPath + File.separator + "me";
    /**
     * People ticked in select mode, in tap order; commitSelectedFaces merges them, and
     * setSelectMode(false) empties the list.
     */
    private List<PersonModel> selectedFaces = new ArrayList<>();
    /**
     * Switches onItemClick from opening a person's details to toggling that person's checked
     * state.
     */
    boolean selectMode = false;

    /**
     * The type decides, through isFaceGroupType, whether loaded faces are filtered. groupPersonId
     * is the person left out by that filter and the merge partner in commitSelectedFaces.
     */
    public static HomePageFaceFragment newInstance(String type, long groupPersonId) {
        Bundle args = new Bundle();
        HomePageFaceFragment fragment = new HomePageFaceFragment();
        args.putString("key_type", type);
        args.putLong("key_face_group_person_id", groupPersonId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter faceFilter = new IntentFilter();
        faceFilter.addAction(DownloadHelper.downloadStateAction);
        // The receiver is registered on the activity, so onDestroy must unregister it from that
        // same activity.
        getActivity().registerReceiver(faceReceiver, faceFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(faceReceiver);
    }

    @Override
    public void onDestroyView() {
        // Detaches the rows from the adapter, which cancels the scan header's endless rotation.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public int getSpanCount() {
        // Two people per row; createAdapter passes the same 2 to its adapter.
        return 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        enterLayout = rootView.findViewById(R.id.enter_layout);
        // Until a self photo has been taken, the card is shown, clickable and logged as displayed.
        // Afterwards it starts hidden, and showEnterState may reveal it again.
        if (!GalleryPrefs.getBoolean("pref_has_photo", false)) {
            enterLayout.setOnClickListener(this);
            MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_selfphoto_show");
            enterLayout.setVisibility(View.VISIBLE);
        } else {
            enterLayout.setVisibility(View.GONE);
        }
        // The card's child views are bound here; showEnterState writes to them, so it depends on
        // this having run.
        bindEnterViews(rootView);
        return rootView;
    }

    /**
     * Works on a copy of the list, so filtering never removes entries from the caller's list. With
     * clean set, even an empty list goes to showData. Without it, an empty update is ignored and
     * the grid keeps its items.
     */
    @Override
    public void onFacesLoaded(List<PersonModel> models, boolean clean) {
        List<PersonModel> faces = new ArrayList<>(models);
        if (clean) {
            if (faces != null && faces.size() > 0 && faces.get(0).isStranger()) {
                // The copy is shallow, so this flag is set on the shared model object itself.
                faces.get(0).isFirst = true;
            }
            if (isFaceGroupType() && faces != null) {
                showFilteredFaces(faces);
            } else {
                showData(photoAdapter, loadingView, faces);
            }
        } else {
            if (faces.size() > 0) {
                if (isFaceGroupType() && faces != null) {
                    showFilteredFaces(faces);
                } else {
                    showData(photoAdapter, loadingView, faces);
                }
            }
        }
    }

    /**
     * For the face-group view, removes the person named by key_face_group_person_id, all strangers
     * and all excluded items before display. For example, with id 7 and faces [7, stranger, 9],
     * only 9 is shown.
     */
    private void showFilteredFaces(List<PersonModel> models_noEdit) {
        List<PersonModel> faces = new ArrayList<>(models_noEdit);
        long currentPersonId = getArguments().getLong("key_face_group_person_id");
        Iterator<PersonModel> iterator = faces.iterator();
        // The iterator's own remove is used because removing through the list during iteration
        // would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            PersonModel model = iterator.next();
            if (currentPersonId == model.id || model.isStranger() || model.isExcludedItem()) {
                iterator.remove();
            }
        }
        showData(photoAdapter, loadingView, faces);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Passes 36 dp converted to pixels, and the same span count of 2 as getSpanCount.
        return new PhotoListAdapter<>(DensityUtils.dpToPx(36), 2);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home_face_list;
    }

    /**
     * Chooses by the two preference flags. A photo that has been scanned subscribes this fragment
     * to FaceDataManager, whose callbacks arrive in onFacesLoaded. A photo not yet scanned starts
     * a scan. With no photo, nothing happens and the entry card starts the flow.
     */
    @Override
    public void loadData(PhotoListAdapter adapter) {
        if (GalleryPrefs.getBoolean("pref_has_photo", false) && GalleryPrefs.getBoolean("pref_has_scan_photo", false)) {
            FaceDataManager.getInstance().registerListener(this);
        } else if (GalleryPrefs.getBoolean("pref_has_photo", false)) {//还没扫描
            scanSelfPhoto(selfPhotoPath);
        }
    }


    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // The decoration keeps half of Dimens.dp35Secondary as halfGap and takes its other
        // spacings from fixed dp values.
        return new FaceSpacingDecoration(spanCount, Dimens.dp35Secondary, Dimens.dp35);
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(PhotoListAdapter<PersonModel> adapter) {
        return new FaceSpanSizeLookup(this, adapter);
    }

    /**
     * Strangers never react to taps. Outside select mode, a tap opens the person's detail page
     * with the id as text and the top and left of the tapped view's parent. In select mode, rows
     * other than view type 4 flip isChecked and join or leave selectedFaces.
     */
    @Override
    public void onItemClick(View view, int position) {
        PersonModel personModel = photoAdapter.getModes().get(position);
        if (!personModel.isStranger()) {
            if (selectMode) {
                int type = photoAdapter.getItemViewType(position);
                if (type != 4) {
                    PersonModel selectItem = photoAdapter.getModes().get(position);
                    selectItem.isChecked = !selectItem.isChecked;
                    if (selectItem.isChecked) {
                        selectedFaces.add(selectItem);
                        // Checking a merged person puts that person's name on the
                        // FaceGroupActivity button; unchecking one asks the activity to recompute
                        // the button text.
                        if (selectItem.isMerged() && getActivity() instanceof FaceGroupActivity) {
                            ((FaceGroupActivity) getActivity()).setButtonText(selectItem.name);
                        }
                    } else {
                        selectedFaces.remove(selectItem);
                        if (selectItem.isMerged() && getActivity() instanceof FaceGroupActivity) {
                            ((FaceGroupActivity) getActivity()).refreshButtonText();
                        }
                    }
                    // Redraws only this row so its check mark matches isChecked.
                    photoAdapter.notifyItemChanged(position);
                }
            } else {
                PersonDetailActivity.start2(getActivity(), "query_list_group_by_face",
                        personModel.id + "", personModel.name, ((ViewGroup) view.getParent()).getTop(), ((ViewGroup) view.getParent()).getLeft());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The entry card is the only view handled; it opens the camera and logs the tap.
            case R.id.enter_layout: {
                openCamera();
                MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_selfphoto_click");
                break;
            }
        }
    }

    final void openCamera() {
        Intent cameraIntent = new Intent(getActivity(), MyCameraActivity.class);
        // Request code 1 is the one onActivityResult checks to recognise the camera result.
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * Acts only when the camera request returns RESULT_OK and a photo exists at selfPhotoPath. A
     * ready component file starts the scan at once. Otherwise the card shows state 3 when Wi-Fi is
     * on and the download status is 2, and state 2 in every other case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                File selfPhotoFile = new File(selfPhotoPath);
                if (selfPhotoFile.exists()) {
                    MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_selfphoto_succ");
                    // Stored before branching, so later loadData and checkSelfPhotoState calls
                    // know a photo exists even while the component is still missing.
                    GalleryPrefs.putBoolean("pref_has_photo", true);
                    if (FaceFileManager.getInstance().isFaceFileReady(AppContext.getAppContext())) {
                        scanSelfPhoto(selfPhotoPath);
                    } else if (!NetUtils.isWifiConnected()) {
                        showEnterState(true, 2, selfPhotoPath);
                    } else if (NetUtils.isWifiConnected() && DownloadHelper.getInstance().status == 2) {
                        showEnterState(true, 3, selfPhotoPath);
                    } else {
                        showEnterState(true, 2, selfPhotoPath);
                    }
                }
            }
        }
    }

    /**
     * Starts a FaceScanTask on the given path; the task is handed this fragment.
     */
    private void scanSelfPhoto(final String selfPhotoPath) {
        new FaceScanTask(this).execute(selfPhotoPath);
    }

    private void bindEnterViews(View rootView) {
        enterImage = (ImageView) rootView.findViewById(R.id.enter_layout_image);
        enterTitle = (TextView) rootView.findViewById(R.id.enter_layout_title);
        enterSummary = (TextView) rootView.findViewById(R.id.enter_layout_summary);
        enterAction = (TextView) rootView.findViewById(R.id.enter_layout_action);
    }

    /**
     * Sets the entry card for a numbered state. State 1 is a failed recognition with a retake
     * action, 2 is a prompt to download the component with a continue action, 3 is download in
     * progress, and 4 is scanning in progress. Each state shows the self photo from disk and
     * clears the card's own click listener, so only the action text can react. Other numbers still
     * make the card visible but leave its contents as they were. With show false, the card is only
     * hidden.
     */
    public void showEnterState(boolean show, int state, String selfPhotoPath) {
        if (show) {
            enterLayout.setVisibility(View.VISIBLE);
            if (state == 1) {
                ImageDisplayHelper.displayFileWithListener(selfPhotoPath, enterImage, null, PresetImageLoader.diskOnlyOptions);
                enterSummary.setVisibility(View.GONE);
                enterLayout.setOnClickListener(null);
                enterTitle.setText("自拍识别未成功，请确认是自拍照~");
                enterAction.setText("重新自拍");
                enterAction.setVisibility(View.VISIBLE);
                enterAction.setOnClickListener(new FaceRetryClickListener(this));
            } else if (state == 2) {
                MobclickAgent.onEvent(AppContext.getAppContext(), "ocr_scan_waiting");
                ImageDisplayHelper.displayFileWithListener(selfPhotoPath, enterImage, null, PresetImageLoader.diskOnlyOptions);
                enterSummary.setVisibility(View.GONE);
                enterLayout.setOnClickListener(null);
                enterTitle.setText("此功能需要下载组件，建议在WiFi下使用~");
                enterAction.setText("继续使用");
                enterAction.setVisibility(View.VISIBLE);
                // The continue action is handled by CloudSyncClickListener, which receives this
                // fragment.
                enterAction.setOnClickListener(new CloudSyncClickListener(this));
            } else if (state == 3) {
                ImageDisplayHelper.displayFileWithListener(selfPhotoPath, enterImage, null, PresetImageLoader.diskOnlyOptions);
                enterLayout.setOnClickListener(null);
                enterSummary.setVisibility(View.GONE);
                enterTitle.setText("正在下载扫描组件，请稍后");
                enterAction.setVisibility(View.GONE);
            } else if (state == 4) {
                ImageDisplayHelper.displayFileWithListener(selfPhotoPath, enterImage, null, PresetImageLoader.diskOnlyOptions);
                enterLayout.setOnClickListener(null);
                enterSummary.setVisibility(View.GONE);
                enterTitle.setText("正在扫描自拍照，请稍后~");
                enterAction.setVisibility(View.GONE);
            }
        } else {
            enterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving select mode forgets the selection; entering it keeps the current list. The adapter
     * is updated only when it exists, so this may run before the view is created.
     */
    public void setSelectMode(boolean select) {
        selectMode = select;
        if (!select) {
            selectedFaces.clear();
        }
        if (photoAdapter != null) {
            photoAdapter.setSelectMode(select);
        }
    }

    /**
     * Picks the merge target: the first merged person in the selection, or else the group person
     * from the arguments. When a merged person M is chosen, M leaves the list and the group person
     * G joins it. So selection [A, M] gives mergeFaces([A, G], M), and selection [A, B] gives
     * mergeFaces([A, B], G). An empty selection does nothing.
     */
    public void commitSelectedFaces() {
        if (selectedFaces.size() > 0) {
            PersonModel tempToggleFace = null;
            for (PersonModel selectedFace : selectedFaces) {
                if (selectedFace.isMerged()) {
                    tempToggleFace = selectedFace;
                    break;
                }
            }
            if (tempToggleFace == null) {
                long toggleId = getArguments().getLong("key_face_group_person_id");
                tempToggleFace = FaceDataManager.getInstance().findFaceById(toggleId);
            } else {
                selectedFaces.remove(tempToggleFace);
                long tempToggleId = getArguments().getLong("key_face_group_person_id");
                PersonModel toggleFromModel = FaceDataManager.getInstance().findFaceById(tempToggleId);
                selectedFaces.add(toggleFromModel);
            }
            FaceDataManager.getInstance().mergeFaces(selectedFaces, tempToggleFace);
        }
    }

    /**
     * Any type other than type_face_group, including a missing argument, counts as the plain list.
     */
    private boolean isFaceGroupType() {
        String type = getArguments().getString("key_type");
        return "type_face_group".equals(type);
    }

    /**
     * Runs on each download-state broadcast. When the component file is ready and FaceDataManager
     * is initialized, a taken self photo is scanned and the card is hidden. Otherwise, while the
     * download status is 2, a taken photo switches the card to state 3. Without a photo, nothing
     * visible changes.
     */
    public void checkSelfPhotoState() {
        if (FaceFileManager.getInstance().isFaceFileReady(AppContext.getAppContext()) && FaceDataManager.getInstance().isInitialized()) {
            if (GalleryPrefs.getBoolean("pref_has_photo", false)) {
                scanSelfPhoto(selfPhotoPath);
                enterLayout.setVisibility(View.GONE);
            }
        } else if (DownloadHelper.getInstance().status == 2) {
            if (GalleryPrefs.getBoolean("pref_has_photo", false)) {
                showEnterState(true, 3, selfPhotoPath);
            } else {
                Logger.d("FaceFileManager", "44444444444444");
            }
        }
    }

    /**
     * Gives each face cell left, top and right margins. A view-type-6 item at position 0 gets
     * none, and positions after it are shifted down by one so that columns count from the first
     * cell.
     */
    public static class FaceSpacingDecoration extends CachedOffsetDecoration {
        int topSpacing;
        int leftSpacing;
        int rightSpacing;
        int gapSpacing;
        int halfGap;
        /**
         * Set once a header is seen at position 0, and nothing here resets it, so later offset
         * calculations keep the shift.
         */
        boolean headerAttached = false;
        private int spanCount;

        public FaceSpacingDecoration(int spacSnumber, int secondarySpacing, int primarySpacing) {
            spanCount = spacSnumber;
            // There are outer margins of 25 dp on each side, 26 dp above every cell, and a 30 dp
            // gap shared between neighbours.
            topSpacing = DensityUtils.dipToPixels(AppContext.getAppContext(), 26);
            leftSpacing = DensityUtils.dipToPixels(AppContext.getAppContext(), 25);
            rightSpacing = DensityUtils.dipToPixels(AppContext.getAppContext(), 25);
            gapSpacing = DensityUtils.dipToPixels(AppContext.getAppContext(), 30);
            halfGap = secondarySpacing / 2;
        }

        @Override
        public void computeOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int index = parent.getChildAdapterPosition(view);
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (index == 0 && adapter.getItemViewType(index) == 6) {
                outRect.set(0, 0, 0, 0);
                headerAttached = true;
            } else {
                // With a header and two spans, adapter position 3 becomes index 2, which is column
                // 0, so it gets the left outer margin.
                if (headerAttached) {
                    index = index - 1;
                }
                int column = index % spanCount;

                // Every row, including the first, receives the 26 dp top spacing.
                if (index < spanCount)// top edge
                {
                    // With two spans, column 0 gets 25 dp on the left and half of the 30 dp gap on
                    // the right, and column 1 gets the mirror image.
                    if (column == 0) { // first
                        outRect.set(leftSpacing, topSpacing, gapSpacing / 2, 0);
                    } else if (column == spanCount - 1) { // last
                        outRect.set(gapSpacing / 2, topSpacing, rightSpacing, 0);
                    } else {
                        outRect.set(gapSpacing / 2, topSpacing, gapSpacing / 2, 0);
                    }
                } else // middle
                {
                    if (column == 0) { // first
                        outRect.set(leftSpacing, topSpacing, gapSpacing / 2, 0);
                    } else if (column == spanCount - 1) { // last
                        outRect.set(gapSpacing / 2, topSpacing, rightSpacing, 0);
                    } else {
                        outRect.set(gapSpacing / 2, topSpacing, gapSpacing / 2, 0);
                    }
                }
            }
        }
    }
}
