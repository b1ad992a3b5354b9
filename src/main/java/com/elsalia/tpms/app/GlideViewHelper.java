/*
 * Gets Glide's request manager for a view, cast to AppRequestManager.
 */
package com.elsalia.tpms.app;

import android.view.View;

public final class GlideViewHelper {
    public static AppRequestManager withView(View view)
    {
        return (AppRequestManager) com.bumptech.glide.Glide.with(view);
    }

}
