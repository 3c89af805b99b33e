/*
 * A bottom-anchored dialog for choosing male or female. The constructor takes the current sex
 * code, builds the views and marks the matching radio once. The dialog is its own click listener:
 * tapping either area calls the matching SexSelectListener method and then dismisses. Window
 * styling, shadow sizing and full display width work as in UserIconEditDialog.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norretro.oval.OvalShadowView;
import com.qihoo.gallery.R;
import com.qihoo.utils.ScreenUtils;

public class UserSexDialog extends Dialog implements View.OnClickListener {
    private View maleArea;


    private View femaleArea ;
    private int ScreenHeight;
    private OvalShadowView shadowView;
    private ImageView circleView;

    private SexSelectListener listener;

    /**
     * Sex code: 1 marks the male radio, 2 the female one, and any other value marks neither. It is
     * read only by updateSexSelection, which runs once from initViews, so later writes don't
     * redraw the radios.
     */
    public int sex=0;

    public void setListener(SexSelectListener listener) {
        this.listener = listener;
    }

    public UserSexDialog(Context context,int sex) {
        super(context, R.style.bottom_in_dialog_theme);
        // Assigned before initViews because updateSexSelection, called at its end, reads this
        // value.
        this.sex=sex;
        initViews();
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
        setContentView(R.layout.user_sex_edit_dlg);
        maleArea=findViewById(R.id.mail_area);
        femaleArea=findViewById(R.id.femail_area);

        // Both areas share one handler, onClick below, which tells them apart by view id.
        maleArea.setOnClickListener(this);
        femaleArea.setOnClickListener(this);

        shadowView=(OvalShadowView) findViewById(R.id.oval_shadow);
        circleView=(ImageView)findViewById(R.id.circle_on_oval_shadow);
        layoutShadow();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        ScreenHeight = dm.heightPixels;
        setDialogWidth(dm.widthPixels);
        // Must come after maleArea and femaleArea are found, since it looks the radios up inside
        // them.
        updateSexSelection();

    }

    private void layoutShadow()
    {
        Context context=getContext();
        // Shadow height is screen width / 18, e.g. 60 px on a 1080 px wide screen.
        int mShadowHeight = ScreenUtils.getScreenWidth(context) / 18;
        RelativeLayout.LayoutParams shadowlp = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(context), mShadowHeight);
        shadowlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        shadowView.setLayoutParams(shadowlp);
        RelativeLayout.LayoutParams circlelp= (RelativeLayout.LayoutParams) circleView.getLayoutParams();
        // The circle is pulled up by two fifths of its dimension plus the shadow height, e.g. -(40
        // + 60) = -100 for a 100 px circle.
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

    @Override
    public void onClick(View view) {
        // The listener is called without a null check, so setListener must run before the user
        // taps an area; other ids skip the callbacks but still dismiss.
        switch (view.getId())
        {
            case R.id.mail_area:
                listener.onMaleSelected();

                break;
            case R.id.femail_area:
                listener.onFemaleSelected();
                break;
        }
        dismiss();
    }



    public interface SexSelectListener
    {
        void onMaleSelected();
        void onFemaleSelected();
    }

    /**
     * Every branch sets both radios, so each possible code leaves exactly one state, with no mark
     * left over from before.
     */
    private void updateSexSelection()
    {
        if (sex==1)
        {
            maleArea.findViewById(R.id.radio_mail).setBackgroundResource(R.drawable.common_radio_sel);
            femaleArea.findViewById(R.id.radio_femail).setBackgroundResource(R.drawable.common_radio_unsel);
        }else if (sex==2)
        {
            maleArea.findViewById(R.id.radio_mail).setBackgroundResource(R.drawable.common_radio_unsel);
            femaleArea.findViewById(R.id.radio_femail).setBackgroundResource(R.drawable.common_radio_sel);
        }else{
            maleArea.findViewById(R.id.radio_mail).setBackgroundResource(R.drawable.common_radio_unsel);
            femaleArea.findViewById(R.id.radio_femail).setBackgroundResource(R.drawable.common_radio_unsel);
        }
    }
}
