/*
 * A dialog anchored to the bottom by default and as wide as the screen, assembled by Builder: its
 * setters fill a Params object, and create builds the dialog and then applies each setting to its
 * views. The constructor inflates the layout, looks up the views, sizes the oval shadow and sets
 * the width, while the circle and oval stay hidden until a circle image is set. Params is shared
 * with one ButtonClickHandler and a ScrollHeightAdjuster, which reach the dialog through
 * Params.dialog, so create sets that field before anything else. Checkbox state is kept both in
 * Params.checkboxChecked and in the dialog's checked field.
 */
package com.norretro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norretro.R;
import com.norretro.button.FButton;
import com.norretro.oval.OvalShadowView;
import com.norretro.theme.ThemeSkinHelper;
import com.qihoo.utils.ScreenUtils;

/**
 * 对话框
 */
public class ChameleonDialog extends Dialog {

    private TextView titleView;
    TextView contentView;
    private Button positiveButton;
    private View centerSpace;
    private OvalShadowView ovalShadow;
    private Button negativeButton;
    private ImageView topImage;
    private ImageView circleImage; // 顶部中间圆内显示的图片
    private RelativeLayout topContainer;
    private TextView btnDescView;
    ScrollView contentScroll;
    private LinearLayout customContent;
    private LinearLayout checkboxContainer;
    private ImageView checkboxImage;
    private View checkboxBg;
    private TextView checkboxDesc;
    // 屏幕高度
    int screenHeight;
    // checkbox选中状态
    boolean checked;
    /**
     * Only a default; Params passes its own gravity through the constructor.
     */
    private int gravity = Gravity.BOTTOM;

    private ChameleonDialog(Context context, int gravity) {
        super(context, R.style.bottom_in_dialog_theme);
        // Must be stored before initViews, which applies the gravity to the window.
        this.gravity = gravity;
        initViews();
    }

    /**
     * 配置Window样式
     * 调用setWidth(width)可以设置Dialog的宽度
     */
    private void applyWindowStyle() {
        Window window = getWindow();
        window.setGravity(gravity);
        window.setWindowAnimations(R.style.bottom_in_dialog_style);
    }

    /**
     * Window style is applied before setContentView. layoutOvalShadow needs topContainer,
     * ovalShadow and circleImage already found, which is why it sits between those lookups and the
     * rest. The checkbox's child views are not looked up here, only in setCheckbox.
     */
    private void initViews() {
        applyWindowStyle();
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.common_dialog);
        topContainer = (RelativeLayout) findViewById(R.id.top_img_and_oval);
        topImage = (ImageView) findViewById(R.id.update_dialog_top_imageview);
        // oval shadow related views
        ovalShadow = (OvalShadowView) findViewById(R.id.oval_shadow);
        circleImage = (ImageView) findViewById(R.id.circle_on_oval_shadow);
        layoutOvalShadow(); // 手动计算椭圆形阴影高度
        ovalShadow.setVisibility(View.GONE);
        circleImage.setVisibility(View.GONE);
        // 底部按钮
        positiveButton = (Button) findViewById(R.id.common_dialog_positive_btn);
        centerSpace = findViewById(R.id.common_dialog_center_space);
        negativeButton = (Button) findViewById(R.id.common_dialog_negative_btn);
        // 标题 内容描述
        titleView = (TextView) findViewById(R.id.common_dialog_title);
        contentView = (TextView) findViewById(R.id.common_dialog_content);
        // 底部按钮描述
        btnDescView = (TextView) findViewById(R.id.common_dialog_btn_desc);
        contentScroll = (ScrollView) findViewById(R.id.common_dialog_content_scroll);
        customContent = (LinearLayout) findViewById(R.id.custom_dialog_content);
        checkboxContainer = (LinearLayout) findViewById(R.id.checkbox_container);

        //获得屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics come from the application context's default display and feed both the scroll
        // height cap used by ScrollHeightAdjuster and the dialog width.
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // 获得屏幕高度
        screenHeight = dm.heightPixels;
        setWidth(dm.widthPixels);
    }

    // 手动计算椭圆形阴影的宽高
    private void layoutOvalShadow() {
        Context context = getContext();
        // On a 1080-pixel-wide screen the oval is 1080 / 18 = 60 pixels tall; with a circle height
        // of 100 pixels the circle's top margin becomes -(100 * 2 / 5 + 60) = -100, and the top
        // container gets the matching height of 100.
        int ovalHeight = ScreenUtils.getScreenWidth(context) / 18;
        RelativeLayout.LayoutParams ovalShadowLayout = new RelativeLayout.LayoutParams(
                ScreenUtils.getScreenWidth(context), ovalHeight);
        ovalShadowLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ovalShadow.setLayoutParams(ovalShadowLayout);
        // circle image layout
        RelativeLayout.LayoutParams circleImageLayout = (RelativeLayout.LayoutParams) circleImage.getLayoutParams();
        float height = - (context.getResources().getDimension(R.dimen.common_dialog_circle_height) * 2.0f / 5 + ovalHeight);
        circleImageLayout.topMargin = (int) height;
        circleImage.setLayoutParams(circleImageLayout);
        RelativeLayout.LayoutParams topContainerLayout = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();
        // Negating the truncated margin gives the container a positive height; setTopImage later
        // replaces it when an icon is set.
        topContainerLayout.height = -(int)height;
        topContainer.setLayoutParams(topContainerLayout);
    }

    /**
     *  设置Dialog的宽度
     */
    private void setWidth(int width) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width= width;
        window.setAttributes(lp);
    }

    // 设置底部按钮描述
    public void setBtnDesc(String content) {
        // With null or empty text nothing changes, so the description keeps whatever visibility
        // the layout gives it.
        if (btnDescView != null && !TextUtils.isEmpty(content)) {
            btnDescView.setVisibility(View.VISIBLE);
            btnDescView.setText(content);
        }
    }

    // 使用自定义视图替换介绍内容
    public void setCustomContent(View customView) {
        // A null view changes nothing and leaves the message scroll shown. Each non-null call adds
        // another child, and a view that already has a parent makes addView throw
        // IllegalStateException.
        if (customView != null) {
            if (contentScroll != null) {
                contentScroll.setVisibility(View.GONE);
            }
            if (customContent != null) {
                customContent.setVisibility(View.VISIBLE);
                customContent.addView(customView);
            }
        }
    }

    // 设置顶部的图片
    private void setTopImage(int resId) {
        topImage.setImageResource(resId);
        topImage.setVisibility(View.VISIBLE);
        // Replaces the container height computed in layoutOvalShadow, because create calls this
        // after the constructor has run.
        RelativeLayout.LayoutParams topContainerLayout = (RelativeLayout.LayoutParams) topContainer.getLayoutParams();
        topContainerLayout.height = (int) getContext().getResources().getDimension(R.dimen.common_dialog_top_img_height);
        topContainer.setLayoutParams(topContainerLayout);
    }

    /**
     * 添加checkbox。
     */
    public void setCheckbox(View.OnClickListener clickListener, String checkboxText, boolean checked) {
        if (checkboxContainer != null) {
            checkboxContainer.setVisibility(View.VISIBLE);
            checkboxImage = (ImageView) checkboxContainer.findViewById(R.id.checkbox);
            checkboxBg = checkboxContainer.findViewById(R.id.check_box_bg);
            checkboxDesc = (TextView) checkboxContainer.findViewById(R.id.checkbox_desc);
            this.checked = checked;
            checkboxDesc.setText(checkboxText);
            refreshCheckbox();
            checkboxContainer.setOnClickListener(clickListener);
        }
    }

    /**
     * Draws from the dialog's checked field, with the checked icon chosen by the current day/night
     * mode. checkboxImage and checkboxBg are null until setCheckbox has run.
     */
    public void refreshCheckbox() {
        if (checked) {
            checkboxImage.setImageResource(ThemeSkinHelper.isDayNightMode() ? R.drawable.cb_yes_day : R.drawable.cb_yes_night);
            checkboxBg.setVisibility(View.VISIBLE);
        } else {
            checkboxImage.setImageResource(R.drawable.cb_no);
            checkboxBg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The oval shadow is shown together with the circle, because initViews hides both.
     */
    private void setCircleImage(int res) {
        circleImage.setImageResource(res);
        circleImage.setVisibility(View.VISIBLE);
        ovalShadow.setVisibility(View.VISIBLE);
    }

    public interface CheckListener {
        /**
         * ButtonClickHandler always passes 0 as which.
         */
        void onCheckChanged(int which, boolean isChecked);
    }

    public interface ButtonListener {
        void onPositiveClick(DialogInterface dialog);
        void onNegativeClick(DialogInterface dialog);
    }

    /**
     * Resource, colour and gravity fields use -1 as not set, except titleColor, where 0 means not
     * set; create applies only the fields that are set.
     */
    static final class Params {

        private final Context context;

        private CharSequence message;
        private View customView;
        private String title;
        private String positiveText;
        private String negativeText;
        ButtonListener buttonListener;
        CheckListener checkListener;
        private int iconRes = -1;
        private int circleRes = -1;
        private int negativeColor = -1;
        private int negativeTextColor = -1;
        private int gravity = Gravity.BOTTOM;
        private DialogInterface.OnCancelListener cancelListener;
        // checkbox
        private String checkboxText;
        boolean checkboxChecked;
        private String btnDesc;

        private boolean hidePositive; // 隐藏确定按钮
        private boolean hideNegative; // 隐藏否定按钮
        boolean dismissOnClick = true;
        private int titleColor;
        private int messageGravity = -1;

        ChameleonDialog dialog;

        /**
         * One handler serves both buttons and the checkbox container and reads this Params at
         * click time, so it sees the current field values.
         */
        private final View.OnClickListener clickListener = new ButtonClickHandler(this);

        private Params(Context context) {
            this.context = context;
        }

        /**
         * dialog is assigned first because the click handler and scroll adjuster read it. Hiding
         * either button also hides the space between them, and the checkbox row appears only with
         * non-empty text. The message is set even when a custom view is given, but
         * setCustomContent then hides its scroll view. Each call builds a new dialog and points
         * dialog at it.
         */
        private ChameleonDialog create() {
            dialog = new ChameleonDialog(context, gravity);
            if (iconRes != -1) {
                dialog.setTopImage(iconRes);
            }
            if (circleRes != -1) {
                dialog.setCircleImage(circleRes);
            }
            if (hidePositive) {
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.centerSpace.setVisibility(View.GONE);
            }
            else {
                dialog.positiveButton.setVisibility(View.VISIBLE);
                dialog.positiveButton.setText(positiveText);
                dialog.positiveButton.setOnClickListener(clickListener);
            }
            if (hideNegative) {
                dialog.negativeButton.setVisibility(View.GONE);
                dialog.centerSpace.setVisibility(View.GONE);
            }
            else {
                dialog.negativeButton.setVisibility(View.VISIBLE);
                dialog.negativeButton.setText(negativeText);
                dialog.negativeButton.setOnClickListener(clickListener);
                // Only positive values are applied, and the background colour only when the button
                // is an FButton.
                if (negativeColor > 0 && dialog.negativeButton instanceof FButton) {
                    ((FButton) dialog.negativeButton).setButtonColor(negativeColor);
                }
                if (negativeTextColor > 0) {
                    dialog.negativeButton.setTextColor(negativeTextColor);
                }
            }
            if (!TextUtils.isEmpty(checkboxText)) {
                dialog.setCheckbox(clickListener, checkboxText, checkboxChecked);
            }
            else {
                dialog.checkboxContainer.setVisibility(View.GONE);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.contentView.setText(message);
            if (messageGravity != -1) {
                dialog.contentView.setGravity(messageGravity);
            }
            dialog.setCustomContent(customView);
            // 滚动内容过高自适应调整
            dialog.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollHeightAdjuster(this));
            dialog.titleView.setText(title);
            if (titleColor != 0) {
                dialog.titleView.setTextColor(titleColor);
            }
            dialog.setBtnDesc(btnDesc);
            return dialog;
        }
    }

    public final static class Builder {

        /**
         * Each builder owns one Params, so its setters all write into the state that create reads.
         */
        private final Params params;

        public Builder(Context context) {
            params = new Params(context);
        }

        /**
         * Can be called more than once, each time building a new dialog from the same settings.
         */
        public ChameleonDialog create() {
            return params.create();
        }

        /**
         * 顶部圆内显示的图片
         */
        public Builder setCircleRes(int circleRes) {
            params.circleRes = circleRes;
            return this;
        }

        /**
         * 标题文案
         */
        public Builder setTitle(String title) {
            params.title = title;
            return this;
        }

        /**
         * 主要对话框文案(对话框文字介绍)
         */
        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * 自定义对话框主要内容(对话框文字介绍)
         * 如果有提供customView则不显示message
         */
        public Builder setCustomView(View customView) {
            params.customView = customView;
            return this;
        }

        /**
         * 确定按钮上显示的文字
         */
        public Builder setPositiveText(String positiveText) {
            params.positiveText = positiveText;
            return this;
        }

        /**
         * Text for the negative button, which hideButtons hides entirely.
         */
        public Builder setNegativeText(String negativeText) {
            params.negativeText = negativeText;
            return this;
        }

        /**
         * 对话框按钮监听
         */
        public Builder setButtonListener(ButtonListener listener) {
            params.buttonListener = listener;
            return this;
        }

        /**
         * 监听对话框取消事件
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            params.cancelListener = onCancelListener;
            return this;
        }

        /**
         * 隐藏确定按钮
         */
        public Builder hidePositiveButton() {
            params.hidePositive = true;
            return this;
        }

        /**
         * 隐藏底部全部按钮
         */
        public Builder hideButtons() {
            params.hidePositive = true;
            params.hideNegative = true;
            return this;
        }
    }
}
