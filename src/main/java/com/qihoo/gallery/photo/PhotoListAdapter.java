/*
 * Binds a list of BaseMode items to RecyclerView rows of several kinds: section titles, image and
 * video thumbnails, "more" tiles, album covers (a larger one for the camera bucket), person and
 * face tiles and headers. getItemViewType picks a type constant from each item's class, the
 * album's bucket name and the owning page class. createPhotoViewHolder inflates the matching
 * layout and sizes its views, and onBindViewHolder fills it from the item. The modes list and
 * itemClickListener are package-visible so the small listener classes can report positions.
 * Callbacks handed to PhotoViewHolder are captured when each holder is created, so set them before
 * rows are first laid out.
 */
package com.qihoo.gallery.photo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.download.DownloadHelper;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.cloud.CloudLoginHelper;
import com.qihoo.gallery.data.Model.AlbumMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ImageMoreMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.Model.TitleMode;
import com.qihoo.gallery.data.Model.VideoMode;
import com.qihoo.gallery.data.bucket.BackupDataManager;
import com.qihoo.gallery.facedetect.PersonModel;
import com.qihoo.gallery.helper.GalleryUtils;
import com.qihoo.gallery.image.ImageDisplayHelper;
import com.qihoo.gallery.image.PresetImageLoader;
import com.qihoo.gallery.photo.base.PhotoClickCallback;
import com.qihoo.gallery.photo.base.PhotoLongClickCallback;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.utils.DensityUtils;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.PreferenceUtils;

import java.util.List;

/**
 * Desc: 面向ImageMode&TitleMode&AlbumMode实现的Adapter
 */
public class PhotoListAdapter<T extends BaseMode> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType and switched on in createPhotoViewHolder and
     * onBindViewHolder; TYPE_NONE is returned for positions past the end and for items of no known
     * class.
     */
    private final static int TYPE_NONE = -1;
    private final static int TYPE_TITLE = 0;
    private final static int TYPE_IMAGE = 1;
    private final static int TYPE_ALBUM = 2;
    private final static int TYPE_MORE = 3;
    private final static int TYPE_ALBUM_CAMERA = 4;
    private final static int TYPE_ITEM_FACE = 5;
    private final static int TYPE_ITEM_FACE_HEADER = 6;
    private final static int TYPE_ITEM_PERSON_HEADER = 7;
    private final static int TYPE_ITEM_RESIDUAL = 8;

    /**
     * Class of the page that owns the adapter, or null; when it is PhotoListFragment, every
     * PersonModel is shown as a person header row.
     */
    private Class pageClass;
    /**
     * Backing list, kept by reference; the listener classes read it directly and use indexOf on it
     * to turn a bound mode into a position.
     */
    public List<T> modes;

    /**
     * Camera bucket name, loaded once from resources; an album whose cover's mBucketDisplayName
     * equals it gets TYPE_ALBUM_CAMERA instead of TYPE_ALBUM.
     */
    private String albumName;
    /**
     * Edge length in pixels for square image, more and plain album thumbnails, computed from
     * itemWidth by GalleryUtils.getColumnWidth in the constructor.
     */
    private int imageSize;
    /**
     * Public and stored as given; only imageSize derived from it is used for sizing here.
     */
    public int itemWidth;
    /**
     * Subtracted from the two-column width to give the edge length of face tiles.
     */
    private int spacing;

    /**
     * When true, check boxes show on selectable rows; toggled through setSelectMode so that
     * checked flags are cleared on exit.
     */
    boolean selectMode = false;

    /**
     * Read at tap time by the check box, item and title listeners, and also passed into each
     * PhotoViewHolder when it is created.
     */
    PhotoClickCallback itemClickListener;
    /**
     * Given to PhotoItemLongClickListener on image and album thumbnails when their holder is
     * created; null means no long-press handler.
     */
    private PhotoLongClickCallback itemLongClickListener;
    /**
     * Handed to the edit button of person header rows at holder creation.
     */
    private View.OnClickListener editClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Always returns a PhotoViewHolder, which onBindViewHolder and the attach and detach
        // callbacks cast back to.
        return createPhotoViewHolder(viewGroup, viewType);
    }

    /**
     * Without a page class, PersonModel rows are split only by isStranger in getItemViewType.
     */
    public PhotoListAdapter(int spacing, int itemWidth) {
        this(spacing, itemWidth, null);
    }

    public PhotoListAdapter(int spacing, int itemWidth, Class pageClass) {
        this.spacing = spacing;
        this.itemWidth = itemWidth;
        this.imageSize = GalleryUtils.getColumnWidth(itemWidth);
        // Resolved through the application context, so the adapter needs no Context passed in.
        albumName = AppContext.getAppContext().getString(R.string.photo_album_name);
        this.pageClass = pageClass;
    }

    /**
     * Does not notify the RecyclerView; the caller refreshes after swapping the list.
     */
    public void setModes(List<T> modes) {
        this.modes = modes;
    }

    public List<T> getModes() {
        return modes;
    }

    /**
     * Does nothing when the flag is unchanged. Leaving select mode clears every isChecked flag
     * before redrawing, so entering it again starts with nothing checked. Switching off needs a
     * non-null modes list.
     */
    public void setSelectMode(boolean selectMode) {
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            if (!this.selectMode) {
                for (int i = 0; i < modes.size(); i++) {
                    if (modes.get(i).isChecked) {
                        // Only reached when the flag is true, so this sets it to false.
                        modes.get(i).isChecked = !modes.get(i).isChecked;
                    }
                }
            }
            // Full refresh, because check box visibility on every row depends on selectMode.
            notifyDataSetChanged();
        }
    }

    public void setItemClickListener(PhotoClickCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(PhotoLongClickCallback itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    public void setEditClickListener(View.OnClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    /** Returns the view type of the item at {@code position} for the purposes of view recycling.*/
    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end map to TYPE_NONE instead of throwing from modes.get.
        if (position >= modes.size()) {
            return TYPE_NONE;
        }
        BaseMode baseMode = modes.get(position);
        // Albums are tested first and split by bucket name: a cover whose bucket name equals
        // albumName gives 4, any other album gives 2. The cover mode must be non-null here.
        if (baseMode instanceof AlbumMode) {
            if (albumName.equals(((AlbumMode)baseMode).mBaseMode.mBucketDisplayName)) {
                return TYPE_ALBUM_CAMERA;
            } else {
                return TYPE_ALBUM;
            }
        }
        if (baseMode instanceof TitleMode) {
            return TYPE_TITLE;
        }
        // Images and videos share one row kind; onBindViewHolder tells them apart by class to show
        // or hide the video badge.
        if (baseMode instanceof ImageMode || baseMode instanceof VideoMode) {
            return TYPE_IMAGE;
        }
        if (baseMode instanceof ImageMoreMode) {
            return TYPE_MORE;
        }
        // The page class is compared by name. On PhotoListFragment each person becomes a header;
        // elsewhere a stranger becomes the scanning header (6) and anyone else a face tile (5).
        if (baseMode instanceof PersonModel) {
            if (pageClass != null && pageClass.getName().equals(PhotoListFragment.class.getName())) {
                return TYPE_ITEM_PERSON_HEADER;
            } else if (((PersonModel) baseMode).isStranger()) {
                return TYPE_ITEM_FACE_HEADER;
            } else {
                return TYPE_ITEM_FACE;
            }
        }
        return TYPE_NONE;
    }

    /**
     * Holds every view any row kind uses; fields a viewType does not look up stay null, so binding
     * code may only touch the fields its own type sets in this constructor.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout itemRoot;
        ImageView imageView;
        private View videoSign;
        private View cloudSign;
        private TextView moreText;
        private TextView moreTextNum;
        private TextView summaryText;
        CheckBox checkBox;
        private View moreSpaceText;
        View blueLayout;
        TextView blueText;
        Button blueButton;
        TextView blueSummary;
        ImageView circleCenter;
        TextView titleText;

        private ImageView imageViewGif;
        private ObjectAnimator gifAnimator;

        public PhotoViewHolder(View itemView, int viewType, int imageSize, PhotoClickCallback itemClickCallback,
                PhotoLongClickCallback itemLongClickCallback, View.OnClickListener editClickListener) {
            super(itemView);
            // Looked up for every type; it is null when the layout has none, which
            // onBindViewHolder checks before using it.
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            // Grid-style rows share the thumbnail, caption, count, summary and video badge
            // lookups; views a layout lacks come back null.
            if (viewType == TYPE_IMAGE || viewType == TYPE_MORE || viewType == TYPE_ALBUM || viewType == TYPE_ALBUM_CAMERA
                    || viewType == TYPE_ITEM_FACE) {
                itemRoot = (RelativeLayout) itemView.findViewById(R.id.item_root);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                moreText = (TextView) itemView.findViewById(R.id.more_text);
                moreTextNum = (TextView) itemView.findViewById(R.id.more_text_num);

                summaryText = (TextView) itemView.findViewById(R.id.summary_text);
                videoSign = itemView.findViewById(R.id.video_sign);
                if (viewType == TYPE_IMAGE) {
                    cloudSign = itemView.findViewById(R.id.cloud_sign);
                    if (itemClickCallback != null) {
                        // Image rows report check box taps through PhotoItemClickListener, and
                        // only when a callback was supplied at creation.
                        checkBox.setOnClickListener(new PhotoItemClickListener(this, itemClickCallback));
                    }
                } else if (viewType == TYPE_ALBUM_CAMERA) {
                    moreSpaceText = itemView.findViewById(R.id.more_space_text);
                    // The camera album cover alone has the login guide text and the blue banner
                    // views.
                    moreSpaceText.setOnClickListener(new LoginGuideClickListener(this));

                    //bluelayout
                    blueLayout = itemView.findViewById(R.id.blue_layout);
                    blueText = (TextView) itemView.findViewById(R.id.blue_text);
                    blueButton = (Button) itemView.findViewById(R.id.blue_button);
                    blueSummary = (TextView) itemView.findViewById(R.id.blue_summary);
                    circleCenter = (ImageView) itemView.findViewById(R.id.circle_center);
                    // The banner's button is wired to BlueLayoutCloseListener, which gets this
                    // holder.
                    blueButton.setOnClickListener(new BlueLayoutCloseListener(this));

                    // The camera cover keeps its layout width and takes only the height passed in,
                    // which createPhotoViewHolder sets from getThirdScreenHeight.
                    imageView.getLayoutParams().height = imageSize;
                }
                // Every other grid row is square at imageSize; the more tile's text overlay gets
                // the same size so it covers the whole thumbnail.
                if (viewType != TYPE_ALBUM_CAMERA) {
                    imageView.getLayoutParams().height = imageSize;
                    imageView.getLayoutParams().width = imageSize;
                    if (viewType == TYPE_MORE) {
                        moreText.getLayoutParams().height = imageSize;
                        moreText.getLayoutParams().width = imageSize;
                    }
                }

                // Long press is wired only on album and image thumbnails, and only when a
                // long-click callback exists.
                if (viewType == TYPE_ALBUM || viewType == TYPE_IMAGE) {
                    if (itemLongClickCallback != null) {
                        imageView.setOnLongClickListener(new PhotoItemLongClickListener(this, itemLongClickCallback));
                    }
                }
                // Set on every grid row, including when itemClickCallback is null; the listener
                // receives whatever was passed.
                imageView.setOnClickListener(new PhotoMoreClickListener(this, itemClickCallback));
            } else if (viewType == TYPE_TITLE) {
                titleText = (TextView) itemView.findViewById(R.id.title_text);
            } else if (viewType == TYPE_ITEM_FACE_HEADER) {
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                imageViewGif = (ImageView) itemView.findViewById(R.id.imageViewGif);
                // One full turn every 1500 ms, repeated forever after a 100 ms delay; started and
                // cancelled from onBindViewHolder, and cancelled while the row is detached.
                gifAnimator = ObjectAnimator.ofFloat(imageViewGif,"rotation",0,360).setDuration(1500);
                gifAnimator.setStartDelay(100);
                gifAnimator.setInterpolator(new LinearInterpolator());
                gifAnimator.setRepeatCount(ValueAnimator.INFINITE);
                summaryText = (TextView) itemView.findViewById(R.id.summary_text);
                // status values: 1 waiting, 2 downloading, 4 paused, 8 succeeded, 16 failed
                if (FaceFileManager.getInstance().isFaceFileReady(AppContext.getAppContext())) {
                    // The face file check wins over the download status; if nothing matches,
                    // summary_text keeps its layout text. This text is only the initial value,
                    // since onBindViewHolder always sets summaryText for this type.
                    summaryText.setText("正在扫描");
                } else if (DownloadHelper.getInstance().status == 1) {
                    summaryText.setText("正在准备下载");
                } else if (DownloadHelper.getInstance().status == 2) {
                    summaryText.setText("正在下载");
                } else if (DownloadHelper.getInstance().status == 4) {
                    summaryText.setText("暂停");
                } else if (DownloadHelper.getInstance().status == 8) {
                    summaryText.setText("下载成功");
                } else if (DownloadHelper.getInstance().status == 16) {
                    summaryText.setText("下载失败");
                }
                moreText = (TextView) itemView.findViewById(R.id.more_text);
                View itemRoot = itemView.findViewById(R.id.imageView_bg);
                // The header background height is fixed at 180 dp converted to pixels, whatever
                // imageSize was passed.
                int ten = DensityUtils.dipToPixels(AppContext.getAppContext(), 180);
                itemRoot.getLayoutParams().height = ten;
            } else if (viewType == TYPE_ITEM_PERSON_HEADER) {
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                summaryText = (TextView) itemView.findViewById(R.id.summary_text);
                moreText = (TextView) itemView.findViewById(R.id.more_text);
                // The edit button takes the adapter's edit listener as it was at creation; a null
                // listener leaves it with no click handler.
                itemView.findViewById(R.id.edit).setOnClickListener(editClickListener);
            } else if (viewType == TYPE_ITEM_RESIDUAL) {
                // Residual rows are square at the size passed in, which createPhotoViewHolder
                // takes from getColumnWidth(4).
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                imageView.getLayoutParams().height = imageSize;
                imageView.getLayoutParams().width = imageSize;
            }
        }
    }

    /**
     * Inflates the layout for viewType and picks the size handed to the holder:
     * getThirdScreenHeight for the camera cover and both headers, two-column width minus spacing
     * for faces, getColumnWidth(4) for residual rows, and imageSize otherwise. Most layouts are
     * inflated with no parent, so their root layout attributes from XML are not applied.
     */
    public PhotoViewHolder createPhotoViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        if (viewType == TYPE_TITLE) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_section, null);
        } else if (viewType == TYPE_IMAGE || viewType == TYPE_MORE) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item, null);
        } else if (viewType == TYPE_ALBUM) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_album, null);
        } else if (viewType == TYPE_ALBUM_CAMERA) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_album_photo, null);
            return new PhotoViewHolder(itemView, viewType, GalleryUtils.getThirdScreenHeight(), itemClickListener, itemLongClickListener, editClickListener);
        } else if (viewType == TYPE_ITEM_FACE) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_face, null);
            return new PhotoViewHolder(itemView, viewType, GalleryUtils.getColumnWidth(2) - spacing, itemClickListener, itemLongClickListener, editClickListener);
        } else if (viewType == TYPE_ITEM_FACE_HEADER) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_face_header, null);
            return new PhotoViewHolder(itemView, viewType, GalleryUtils.getThirdScreenHeight(), itemClickListener, itemLongClickListener, editClickListener);
        } else if (viewType == TYPE_ITEM_PERSON_HEADER) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_list_item_person_header, null);
            return new PhotoViewHolder(itemView, viewType, GalleryUtils.getThirdScreenHeight(), itemClickListener, itemLongClickListener, editClickListener);
        } else if (viewType == TYPE_ITEM_RESIDUAL) {
            // Inflated against the parent without attaching, so this root keeps its XML layout
            // params.
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.residual_list_item, viewGroup, false);
            return new PhotoViewHolder(itemView, viewType, GalleryUtils.getColumnWidth(4), itemClickListener, itemLongClickListener, editClickListener);
        }
        // Title, image, more and plain album rows all reach here with imageSize.
        return new PhotoViewHolder(itemView, viewType, imageSize, itemClickListener, itemLongClickListener, editClickListener);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        BaseMode baseMode = modes.get(position);
        // The type is recomputed for this position and decides which holder fields are read below.
        int type = getItemViewType(position);
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        if (holder.checkBox != null) {
            // The check box shows only in select mode and never on camera cover, title or more
            // rows.
            if (selectMode && type != TYPE_ALBUM_CAMERA && type != TYPE_TITLE && type != TYPE_MORE) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // Checked state is restored on every bind because holders are reused for other items.
            holder.checkBox.setChecked(baseMode.isChecked);
        }
        if (type == TYPE_IMAGE) {
            // Starts a load only when the tag differs from this item's mData, so rebinding the
            // same item does not restart its thumbnail; the tag is updated right after.
            if (!baseMode.mData.equals(holder.imageView.getTag())) {
                if (baseMode instanceof ImageMode) {
                    holder.videoSign.setVisibility(View.GONE);
                    ImageDisplayHelper.displayImageMode((ImageMode) baseMode, holder.imageView, null);
                } else if (baseMode instanceof VideoMode) {
                    holder.videoSign.setVisibility(View.VISIBLE);
                    ImageDisplayHelper.displayVideoMode((VideoMode) baseMode, holder.imageView, null);
                }
            }
            holder.imageView.setTag(baseMode.mData);
            holder.moreText.setVisibility(View.GONE);
            // The cloud badge shows only for an ImageMode whose mModeType is 2.
            if (baseMode instanceof ImageMode && ((ImageMode) baseMode).mModeType == 2) {
                holder.cloudSign.setVisibility(View.VISIBLE);
            } else {
                holder.cloudSign.setVisibility(View.GONE);
            }
            // In debug builds the badge is decided again: type 2 gets the cloud icon, type 3 the
            // logo drawable, any other item hides it.
            if (Logger.isDebug()) {
                if (baseMode instanceof ImageMode && ((ImageMode) baseMode).mModeType == 2) {
                    holder.cloudSign.setVisibility(View.VISIBLE);
                    holder.cloudSign.setBackgroundResource(R.mipmap.icon_cloud);
                } else if (baseMode instanceof ImageMode && ((ImageMode) baseMode).mModeType == 3) {
                    holder.cloudSign.setVisibility(View.VISIBLE);
                    holder.cloudSign.setBackgroundResource(R.drawable.logo);
                } else {
                    holder.cloudSign.setVisibility(View.GONE);
                }
            }
        } else if (type == TYPE_ITEM_FACE) {
            // No load starts when path is null or already the tag; the tag is then set to path,
            // which may be null.
            if (!(((PersonModel)baseMode).path == null || ((PersonModel)baseMode).path.equals(holder.imageView.getTag()))) {
                if (baseMode instanceof PersonModel) {
                    holder.videoSign.setVisibility(View.GONE);
                    ImageDisplayHelper.displayFileWithListener(((PersonModel) baseMode).path, holder.imageView, null, PresetImageLoader.roundedOptions);

                }
            }
            holder.imageView.setTag(((PersonModel)baseMode).path);
            // The caption comes from the person's gender and age via getDisplayName.
            holder.moreText.setText(((PersonModel)baseMode).getDisplayName(((PersonModel)baseMode).gender, ((PersonModel)baseMode).age));
            // The summary is always visible; a null or empty faces list shows a count of 0.
            if(((PersonModel)baseMode).faces != null && ((PersonModel)baseMode).faces.size() > 0) {
                holder.summaryText.setText(AppContext.getAppContext().getResources().getString(R.string.face_item_summary_text,((PersonModel)baseMode).faces.size()));
                holder.summaryText.setVisibility(View.VISIBLE);
            } else {
                holder.summaryText.setText(AppContext.getAppContext().getResources().getString(R.string.face_item_summary_text,0));
                holder.summaryText.setVisibility(View.VISIBLE);
            }
        } else if (type == TYPE_ITEM_FACE_HEADER) {
            if (!(((PersonModel)baseMode).path == null || ((PersonModel)baseMode).path.equals(holder.imageView.getTag()))) {
                if (baseMode instanceof PersonModel) {
                    ImageDisplayHelper.displayFileWithListener(((PersonModel) baseMode).path, holder.imageView, null, PresetImageLoader.roundedOptions);
                }
            }
            holder.imageView.setTag(((PersonModel)baseMode).path);
            // selected marks a finished scan: the headline switches and the spinner is stopped if
            // it was showing.
            if (((PersonModel) baseMode).selected) {
                holder.summaryText.setText(R.string.face_scan_finish);
                // Counts every item except one, e.g. 6 modes report 5.
                String formatString = AppContext.getAppContext().getResources().getString(R.string.face_scan_finish_tips, modes.size() - 1);
                holder.moreText.setText(formatString);
                if (holder.imageViewGif.getVisibility() == View.VISIBLE) {
                    holder.gifAnimator.cancel();
                    holder.imageViewGif.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(((PersonModel) baseMode).label)) {
                    String formatString = AppContext.getAppContext().getResources().getString(R.string.face_scaning) + " " + ((PersonModel) baseMode).label;
                    holder.summaryText.setText(formatString);
                } else {
                    holder.summaryText.setText(R.string.face_scaning);
                }

                // The spinner starts only when it was hidden, so rebinding a header that is still
                // scanning does not restart the rotation from 0.
                if (holder.imageViewGif.getVisibility() != View.VISIBLE) {
                    holder.imageViewGif.setVisibility(View.VISIBLE);
                    holder.gifAnimator.start();
                }
                holder.moreText.setText(R.string.face_scaning_tips);
            }
        } else if (type == TYPE_ITEM_PERSON_HEADER) {
            if (!(((PersonModel) baseMode).path == null || ((PersonModel) baseMode).path.equals(holder.imageView.getTag()))) {
                if (baseMode instanceof PersonModel) {
                    ImageDisplayHelper.displayFileWithOptions(((PersonModel)baseMode).path, holder.imageView, PresetImageLoader.roundedOptions);
                }
            }
            holder.imageView.setTag(((PersonModel)baseMode).path);
            holder.summaryText.setText(((PersonModel)baseMode).name);
            // Null faces counts as 0 in the formatted text.
            int faceCount = ((PersonModel)baseMode).faces != null ? ((PersonModel)baseMode).faces.size() : 0;
            holder.moreText.setText(AppContext.getAppContext().getResources().getString(R.string.face_item_summary_text,faceCount));
        } else if (type == TYPE_MORE) {
            // Shows the wrapped item's thumbnail with no tag check, so display is called on every
            // bind; the overlay shows mRemainNum.
            BaseMode data = ((ImageMoreMode) baseMode).mBaseMode;
            if (data instanceof ImageMode) {
                holder.videoSign.setVisibility(View.GONE);
                ImageDisplayHelper.displayImageMode((ImageMode) data, holder.imageView, null);
            } else if (data instanceof VideoMode) {
                holder.videoSign.setVisibility(View.VISIBLE);
                ImageDisplayHelper.displayVideoMode((VideoMode) data, holder.imageView, null);
            }
            holder.moreText.setText(AppContext.getAppContext().getString(R.string.fragment_image_more_text, ((ImageMoreMode) baseMode).mRemainNum));
            holder.moreText.setVisibility(View.VISIBLE);
        } else if (type == TYPE_ALBUM) {
            BaseMode data = ((AlbumMode) baseMode).mBaseMode;
            // The cover is compared with the tag by reference, not by mData as on image rows; any
            // cover that is not an ImageMode is loaded as a video.
            if (data != null && data != holder.imageView.getTag()) {
                if (data instanceof ImageMode) {
                    ImageDisplayHelper.displayImageMode(((ImageMode) data), holder.imageView, null);
                    holder.videoSign.setVisibility(View.GONE);
                } else {
                    ImageDisplayHelper.displayVideoMode(((VideoMode) data), holder.imageView, null);
                    holder.videoSign.setVisibility(View.VISIBLE);
                }
            }
            holder.imageView.setTag(data);
            holder.moreText.setVisibility(View.VISIBLE);
            // The cover's bucket name is read outside the null guard, so it must be non-null here.
            holder.moreText.setText(data.mBucketDisplayName);
            holder.moreText.setVisibility(View.VISIBLE);
            // The parentheses add before concatenating: mRemainNum 40 and mVideoNum 3 show "43",
            // not "403".
            holder.moreTextNum.setText("" + (((AlbumMode) baseMode).mRemainNum + ((AlbumMode) baseMode).mVideoNum));
        } else if (type == TYPE_ALBUM_CAMERA) {
            BaseMode data = ((AlbumMode) baseMode).mBaseMode;
            if (data != null && data != holder.imageView.getTag()) {
                if (data instanceof ImageMode) {
                    // An image with mModeType 2 is cast to ServerImageMode and loaded from its
                    // previewUrl; any other image loads from the file in mData.
                    if (((ImageMode) data).mModeType == 2) {
                        String previewUrl = ((ServerImageMode)((ImageMode) data)).previewUrl;
                        ImageDisplayHelper.displayUrl(holder.imageView, previewUrl);
                    } else {
                        ImageDisplayHelper.displayFile(data.mData, holder.imageView);
                    }
                    holder.videoSign.setVisibility(View.GONE);
                } else {
                    ImageDisplayHelper.displayVideoMode(((VideoMode) data), holder.imageView, null);
                    holder.videoSign.setVisibility(View.VISIBLE);
                }
            }
            holder.imageView.setTag(data);
            holder.moreText.setVisibility(View.VISIBLE);
            holder.moreText.setText(data.mBucketDisplayName);
            holder.summaryText.setVisibility(View.VISIBLE);
            // The summary depends on login and on whether a cloud sync is running.
            if (CloudLoginHelper.isLoggedIn()) {
                if (BackupDataManager.getInstance().cloudSyncing) {
                    holder.summaryText.setText("登录成功，正在同步照片...");
                } else {
                    // The stored value is read as a Long, default 100, and narrowed to int; the
                    // logged-in text is formatted with six times it.
                    int Nums = ((Long) PreferenceUtils.getValue("sp_key_average_pic_size", 100L)).intValue();
                    String formatString = AppContext.getAppContext().getString(R.string.photo_album_summary_suc, Nums * 6);
                    holder.summaryText.setText(formatString);
                }
            } else {
                int Nums = ((Long) PreferenceUtils.getValue("sp_key_average_pic_size", 100L)).intValue();
                String formatString = AppContext.getAppContext().getString(R.string.photo_album_summary, Nums);
                holder.summaryText.setText(formatString);
            }

            // Read as an Integer, default 0; zero or less picks the plain count strings, and any
            // positive count picks the camera strings that also take newNum.
            int newNum = (Integer) PreferenceUtils.getValue("sp_key_new_photo_nums", 0);
            if (newNum <= 0) {
                // A video count of 0 selects the photo-only variant.
                String text = (((AlbumMode) baseMode).mVideoNum == 0) ?
                        AppContext.getAppContext().getString(R.string.fragment_more_text_suffix_only_pic, ((AlbumMode) baseMode).mRemainNum) :
                        AppContext.getAppContext().getString(R.string.fragment_more_text_suffix, ((AlbumMode) baseMode).mRemainNum, ((AlbumMode) baseMode).mVideoNum);
                holder.moreTextNum.setText(text);
            } else {
                String fullText = ( ((AlbumMode) baseMode).mVideoNum == 0) ?
                        AppContext.getAppContext().getString(R.string.fragment_more_text_suffix_camera_only_pic, ((AlbumMode) baseMode).mRemainNum, newNum) :
                        AppContext.getAppContext().getString(R.string.fragment_more_text_suffix_camera, ((AlbumMode) baseMode).mRemainNum, ((AlbumMode) baseMode).mVideoNum, newNum);
                SpannableString spannableString=new SpannableString(fullText);
                // Colors the text from the last space through the end, covering the final word of
                // the formatted string.
                int start = fullText.lastIndexOf(" ");
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#55f3a3")),start,fullText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.moreTextNum.setText(spannableString);
            }
            // The login guide text shows only when logged out.
            if (CloudLoginHelper.isLoggedIn()) {
                holder.moreSpaceText.setVisibility(View.GONE);
            } else {
                holder.moreSpaceText.setVisibility(View.VISIBLE);
            }

            // Runs on every bind of the camera cover, after the texts above are set.
            showBlueLayout(holder);
        } else if (type == TYPE_TITLE) {
            holder.titleText.setText(((TitleMode) baseMode).mTitle);
            // A new listener is made on each bind so it carries this row's current mode.
            holder.titleText.setOnClickListener(new TitleClickListener(this, holder, baseMode));
        } else if (type == TYPE_ITEM_RESIDUAL) {
            // Residual rows wire the check box and thumbnail listeners on each bind, and always
            // show the check box whatever selectMode is.
            ImageDisplayHelper.displayImageMode((ImageMode) baseMode, holder.imageView, null);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(baseMode.isChecked);
            holder.checkBox.setOnClickListener(new CheckBoxClickListener(this, holder, baseMode));
            holder.imageView.setOnClickListener(new ItemClickListener(this, holder, baseMode));
        }
    }

    /**
     * Shows the blue banner only when logged in and the pref flag is unset; the frame animation
     * loops and BlueLayoutShowTask is posted for 6000 ms later. In every other case the banner is
     * hidden.
     */
    private void showBlueLayout(PhotoViewHolder holder) {
        //bluelayout
        if (CloudLoginHelper.isLoggedIn() && !GalleryPrefs.getBoolean("pre_blue_layout_showed", false)) {
            holder.blueLayout.setVisibility(View.VISIBLE);
            holder.circleCenter.setImageResource(R.drawable.loading_anim);
            AnimationDrawable drawable = (AnimationDrawable) holder.circleCenter.getDrawable();
            // Loops the frames instead of stopping after one pass.
            drawable.setOneShot(false);
            drawable.start();

            Handler handler = new Handler();
            // A Handler made with no argument uses the calling thread's looper, here the one
            // running onBindViewHolder.
            handler.postDelayed(new BlueLayoutShowTask(this, holder), 6000);

            // Loading texts are shown and the button is hidden while the delayed task is pending.
            holder.blueText.setText(R.string.blue_title_loading);
            holder.blueSummary.setText(R.string.blue_summary_loading);
            holder.blueButton.setVisibility(View.GONE);
        } else {
            holder.blueLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts the spinner of a face header that comes back into view while it is still showing;
     * only face header holders have a gifAnimator.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        if (holder.gifAnimator != null && holder.imageViewGif.getVisibility() == View.VISIBLE
                && !holder.gifAnimator.isStarted()) {
            holder.gifAnimator.start();
        }
    }

    /**
     * Cancels the spinner whenever a row leaves the window; onViewAttachedToWindow starts it again
     * if it is still visible.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        if (holder.gifAnimator != null) {
            holder.gifAnimator.cancel();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setModes is called.
        return modes != null ? modes.size() : 0;
    }

}
