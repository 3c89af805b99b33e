/*
 * Shows a dialog that slides in from the bottom and holds a date picker for choosing a birthday.
 * The constructor builds everything: it anchors the window to the bottom, makes it full screen
 * width, lays out an oval shadow with a circle on it, and seeds the picker from the given
 * "yyyy-M-d" string, or from today if that string cannot be parsed. Button clicks and date changes
 * go to separate listener objects that are given this dialog, and the datePicker, calendar and
 * listener fields are package-visible. On API 11 and above the picker cannot go past today.
 */
package com.qihoo.gallery.personalcenter.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norretro.oval.OvalShadowView;
import com.qihoo.gallery.R;
import com.qihoo.utils.ScreenUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdayPickerDialog extends Dialog {

    /**
     * Month and day accept one or more digits, so "1990-3-7" and "1990-03-07" both parse to 7
     * March 1990; one instance is shared by every dialog.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-M-d");

    private OvalShadowView ovalShadow;

    private ImageView circleView;

    private LinearLayout customContainer;

    private int screenHeight;

    private Button positiveButton;

    private Button negativeButton;

    DatePicker datePicker;

    private String birthday;

    /**
     * Starts as the parsed birthday, or today when parsing fails.
     */
    Calendar calendar;

    /**
     * Stays null until setListener is called.
     */
    DateSelectListener listener;

    public BirthdayPickerDialog(Context context, String birthday) {
        super(context, R.style.bottom_in_dialog_theme);
        this.birthday = birthday;
        initViews();
    }

    public interface DateSelectListener {
        void onDateChosen(String date);

        void onDismiss();
    }

    /**
     * One instance is attached to both the positive and the negative button.
     */
    private final View.OnClickListener clickListener = new DateDialogClickListener(this);

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    private void setWindowPosition() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottom_in_dialog_style);
    }

    private void initViews() {
        setWindowPosition();
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.user_birthday_edit_dlg);
        customContainer = (LinearLayout) findViewById(R.id.custom);
        ovalShadow = (OvalShadowView) findViewById(R.id.oval_shadow);
        circleView = (ImageView) findViewById(R.id.circle_on_oval_shadow);
        // Must run after ovalShadow and circleView have been looked up.
        adjustOvalLayout();
        positiveButton = (Button) findViewById(R.id.common_dialog_positive_btn);
        negativeButton = (Button) findViewById(R.id.common_dialog_negative_btn);
        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        // The window becomes as wide as the display, e.g. 1080 px on a screen 1080 px wide.
        this.setWidth(dm.widthPixels);

        this.datePicker = new DatePicker(getContext());
        Calendar calendar = parseBirthday();
        this.calendar = calendar;
        // Calendar.MONTH is zero-based like DatePicker's month, so no offset is needed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                new DateChangedListener(this));
        // setMaxDate exists only from API 11, so older devices get no upper limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            datePicker.setMaxDate(getToday().getTimeInMillis());
        addCustomView(this.datePicker);
    }

    private void adjustOvalLayout() {
        Context context = getContext();
        // The oval is one eighteenth of the screen width tall, e.g. 60 px on a screen 1080 px
        // wide.
        int ovalShadowHeight = ScreenUtils.getScreenWidth(context) / 18;
        RelativeLayout.LayoutParams paramsOvalShadow =
                new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(context), ovalShadowHeight);
        paramsOvalShadow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ovalShadow.setLayoutParams(paramsOvalShadow);
        RelativeLayout.LayoutParams paramsCircle = (RelativeLayout.LayoutParams) circleView.getLayoutParams();
        // The negative margin lifts the circle over the oval by two fifths of the circle's height
        // plus the oval's height: a 100 px circle over a 60 px oval gives -(40 + 60) = -100.
        paramsCircle.topMargin =
                -((int) ((2 * context.getResources().getDimension(R.dimen.common_dialog_circle_height)) / 5 + ovalShadowHeight));
        circleView.setLayoutParams(paramsCircle);
    }

    private void setWidth(int width) {
        Window window = BirthdayPickerDialog.this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
    }

    /**
     * Views added this way fill the container's width and wrap their height.
     */
    public void addCustomView(View view) {
        addCustomView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addCustomView(View view, LinearLayout.LayoutParams params) {
        customContainer.addView(view, params);
    }

    private Calendar parseBirthday() {
        Calendar calendar = Calendar.getInstance();
        try {
            // Any exception, including a null birthday or one that does not match the pattern,
            // falls back to the current date.
            calendar.setTime(DATE_FORMAT.parse(birthday));
        } catch (Exception e) {
            calendar.setTime(new Date());
        }
        return calendar;
    }

    private Calendar getToday() {
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        return calendar;
    }
}
