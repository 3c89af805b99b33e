/*
 * A bottom-anchored dialog offering take photo, select photo and cancel. The constructor does all
 * setup: it styles the window, inflates the layout and sizes the oval shadow and the circle
 * resting on it. It then binds all three buttons to one UserIconClickListener and stretches the
 * window to the display width. Clicks reach the caller through the package-private listener field.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norretro.oval.OvalShadowView;
import com.qihoo.gallery.R;
import com.qihoo.utils.ScreenUtils;

public class UserIconEditDialog extends Dialog {

    private Button shotPotoBtn;
    private Button selectBtn;
    private Button cancelBtn;
    private int ScreenHeight;
    private OvalShadowView shadowView;
    private ImageView circleView;

    /**
     * Read directly by UserIconClickListener; it stays null until setListener is called, and a
     * click then only dismisses the dialog.
     */
    UserIconListener listener;

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews binds the buttons.
     */
    private final View.OnClickListener clickListener=new UserIconClickListener(this);

    public UserIconEditDialog(Context context) {
        super(context, R.style.bottom_in_dialog_theme);
        initViews();
    }

    public void setListener(UserIconListener listener) {
        this.listener = listener;
    }

    private void applyWindowStyle()
    {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottom_in_dialog_style);
    }

    private void initViews()
    {
        applyWindowStyle();
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.user_icon_edit_dlg);
        shadowView=(OvalShadowView) findViewById(R.id.oval_shadow);
        circleView=(ImageView)findViewById(R.id.circle_on_oval_shadow);
        // Must follow both findViewById calls above, since layoutShadow rewrites their layout
        // params.
        layoutShadow();
        shotPotoBtn =(Button) findViewById(R.id.user_icon_takephoto);
        selectBtn =(Button)findViewById(R.id.user_icon_sel);
        cancelBtn=(Button)findViewById(R.id.user_icon_cancle);
        shotPotoBtn.setOnClickListener(clickListener);
        selectBtn.setOnClickListener(clickListener);
        cancelBtn.setOnClickListener(clickListener);
        // Metrics come from the default display through the application context's window manager,
        // so the width is the full display width and not the dialog's own.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        ScreenHeight = dm.heightPixels;
        setDialogWidth(dm.widthPixels);
    }

    private void layoutShadow()
    {
        Context context=getContext();
        // The shadow is one eighteenth of the screen width tall, e.g. 1080 px wide gives 60 px.
        int mShadowHeight = ScreenUtils.getScreenWidth(context) / 18;
        RelativeLayout.LayoutParams shadowlp = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(context), mShadowHeight);
        shadowlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shadowView.setLayoutParams(shadowlp);
        RelativeLayout.LayoutParams circlelp= (RelativeLayout.LayoutParams) circleView.getLayoutParams();
        // A negative top margin lifts the circle above its laid-out spot by two fifths of its
        // height plus the shadow height, e.g. a 100 px circle over a 60 px shadow gives -(40 + 60)
        // = -100.
        circlelp.topMargin = (int) -(context.getResources().getDimension(R.dimen.common_dialog_circle_height) * 2 / 5 + mShadowHeight);
        circleView.setLayoutParams(circlelp);
    }

    private void setDialogWidth(int width)
    {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }

    public interface UserIconListener
    {
        void onTakePhoto();
        void onSelectPhoto();
        void onCancel();
    }
}
