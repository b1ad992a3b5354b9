/*
 * Hosts a sliding side menu with a custom action bar, for subclasses to extend. onCreate builds
 * the bar through setupActionBar, puts a MenuFragment in menu_frame (or finds the restored one),
 * and sets the menu's behind offset by orientation. In landscape the bar is hidden, and the offset
 * is the screen width that measureScreen writes to GlobalParams minus the landscape menu width.
 * onConfigurationChanged applies the same rules again when the orientation changes. The bar's home
 * button toggles the menu or pops the back stack, and opening the menu may show a one-time
 * illustration dialog.
 */
package app.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.MenuFragment;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;

/**
 * The fields below are set in onCreate and read by the click, configuration and title helpers, so
 * those helpers depend on onCreate having run first.
 */
public abstract class BaseSlidingActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity {

    /**
     * Taken from getSlidingMenu() in onCreate and null before then, which is why closeMenu checks
     * it.
     */
    protected SlidingMenu slidingMenu;
    /**
     * Either the MenuFragment created on a fresh start or the one the fragment manager restored
     * into menu_frame.
     */
    protected Fragment menuFragment;

    /**
     * Stores the display height in GlobalParams.sScreenHeight and the width in
     * GlobalParams.sScreenWidth. The landscape menu offset reads sScreenWidth, so this must run
     * before that calculation each time the orientation changes.
     */
    private void measureScreen() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        GlobalParams.sScreenHeight = displayMetrics.heightPixels;
        GlobalParams.sScreenWidth = displayMetrics.widthPixels;
    }

    /**
     * Replaces the default bar content with R.layout.actionbar. setTitle, setTitleRes,
     * setHomeButtonVisible and setSettingButtonListener look up tvTitle, ivHome and btnSetting
     * inside this custom view, so they need this to have run.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // set actionbar layout
        View view = getLayoutInflater().inflate(R.layout.actionbar, null);

        // The custom bar fills the whole action bar area.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is cast to Toolbar. Its padding and content insets are zeroed
        // so the custom layout reaches both edges of the bar.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ((ImageButton) view.findViewById(R.id.ivHome)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the back stack is empty, the tap is handled by slidingMenu. Otherwise the
                // fragment in flContent is checked first, and the tap is ignored while its
                // isReady() returns true.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    if (slidingMenu.isMenuShowing())
                        slidingMenu.showContent();
                    else
                        slidingMenu.showMenu();
                } else {
                    // The fragment in flContent is cast to BaseFragment, and its isReady() decides
                    // whether the back stack is popped.
                    BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.flContent);
                    if (fragment.isReady()) {
                        return;
                    }
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    public void setTitle(String str) {
        ActionBar actionBar = getSupportActionBar();
        TextView textView = (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
        textView.setText(str);
    }

    protected void setHomeButtonVisible(boolean visible) {
        ImageButton ibHome = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.ivHome);
        // INVISIBLE rather than GONE keeps the button's space, so the rest of the custom bar does
        // not shift.
        if (visible)
            ibHome.setVisibility(View.VISIBLE);
        else
            ibHome.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows or hides the custom bar view only, so a landscape hide of the whole bar stays.
     */
    public void setToolbarVisible(boolean visible) {
        getSupportActionBar().getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleRes(int resId) {

        TextView textView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        textView.setText(resId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // sliding is disabled whether or not the back stack is empty
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                slidingMenu.setSlidingEnabled(false);
            } else {
                slidingMenu.setSlidingEnabled(false);
            }
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
            // Run again here so that sScreenWidth holds the width for the new orientation before
            // the offset is derived from it.
            measureScreen();
            // Worked example: a width of 1920 px and a slidingMenu_land_width of 400 px give an
            // offset of 1520 px.
            int delta = (int) getResources().getDimension(R.dimen.slidingMenu_land_width);
            int offset = GlobalParams.sScreenWidth - delta;
            slidingMenu.setBehindOffset(offset);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait brings back the bar that landscape hid and returns to the fixed offset
            // resource.
            getSupportActionBar().show();
            slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_main);

        setupActionBar();

        // Matches onConfigurationChanged: an activity created in landscape starts with its bar
        // hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
        }

        setBehindContentView(R.layout.menu_frame); //This is a layout so make sure you check the id in the layout
        // With no saved state a new MenuFragment is added. After a restore the fragment manager
        // has already brought the old one back, so it is looked up instead of added a second time.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();

            MenuFragment menuFragment = new MenuFragment();
            menuFragment.setLoginType("");
            this.menuFragment = menuFragment;
            transaction.replace(R.id.menu_frame, menuFragment);
            transaction.commit();
        } else {
            menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
        // customize the SlidingMenu
        slidingMenu = getSlidingMenu();
        slidingMenu.setShadowWidth(10);
        slidingMenu.setShadowDrawable(R.drawable.shadow);

        // Orientations other than portrait or landscape fall through to the same offset resource
        // as portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureScreen();
            int delta = (int) getResources().getDimension(R.dimen.slidingMenu_land_width);
            int offset = GlobalParams.sScreenWidth - delta;
            slidingMenu.setBehindOffset(offset);
        } else {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingMenu_offset);
        }
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // Each time the menu opens, showIllustration is called with a fixed key. Its preference
        // flag means the dialog appears at most once in portrait.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                showIllustration(R.drawable.illustration_3, "cae31454-8493-4116-bb62-a648907e74ee");
            }
        });
    }

    public void closeMenu() {
        if (slidingMenu != null) {
            slidingMenu.showContent();
        }
    }

    protected void setSettingButtonListener(View.OnClickListener listener) {
        ImageButton btnSetting = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.btnSetting);
        // A null listener hides the settings button while keeping its space, and removes any
        // earlier handler.
        if (listener != null) {
            btnSetting.setVisibility(View.VISIBLE);
            btnSetting.setOnClickListener(listener);
        } else {
            btnSetting.setVisibility(View.INVISIBLE);
            btnSetting.setOnClickListener(null);
        }
    }

    /**
     * The dialog is shown only in portrait and only while the preference flag for flagKey is
     * unset. The flag is set as soon as the dialog is shown, so it never appears again even if it
     * is never tapped. Any exception is printed and swallowed.
     */
    public void showIllustration(int illustrationRes, String flagKey) {
        final PreferenceStore pref = PreferenceStore.getInstance(this);
        try {
            // Both conditions must hold. In landscape nothing is shown and the flag stays unset,
            // so a later opening in portrait can still show the dialog.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !pref.getFlag(flagKey)) {
                final AppCompatDialog alertDialog = new AppCompatDialog(this, R.style.NoTitleDialog);
                Window window = alertDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_illustration, null));
                ImageView imageView = (ImageView) alertDialog.findViewById(R.id.ivIllustration);
                imageView.setImageResource(illustrationRes);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the image is the only dismiss path set up here.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                });
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
                // The flag is written right after show(), whether or not the user ever taps the
                // image.
                pref.setFlag(flagKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
