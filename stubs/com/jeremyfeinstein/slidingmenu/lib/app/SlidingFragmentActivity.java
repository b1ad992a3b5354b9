/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, on AppCompatActivity: the
 * window holds a SlidingMenu, whose content and menu views the activity sets.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {

    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    /**
     * Puts the layout above the menu, in place of any earlier content.
     */
    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.getAbove().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getAbove(), true);
    }

    /**
     * Nothing checks that a menu view was set; the library's activity throws after onCreate if
     * setBehindContentView was never called.
     */
    public void setBehindContentView(int layoutResID) {
        slidingMenu.getBehind().removeAllViews();
        getLayoutInflater().inflate(layoutResID, slidingMenu.getBehind(), true);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }
}
