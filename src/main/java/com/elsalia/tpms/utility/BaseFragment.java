/*
 * Gives the app's fragments a common life cycle: onCreateView asks the subclass for its view
 * through createContentView and lets setupViews wire it, and then onViewCreated calls loadData,
 * which refresh and onBackStackChanged run again while the fragment is attached. hasData backs
 * isReady, so a host can ask whether a page has finished loading. Around this it offers toasts,
 * non-cancelable alert dialogs, a camera permission request whose denial backs out of the page,
 * fragment replacement into flContent with a back stack entry, and resets of the wheel status
 * views. A configuration change detaches and reattaches the fragment so that its view and data are
 * built again.
 */
package com.elsalia.tpms.utility;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.saicmotor.tpms.app.R;

public abstract class BaseFragment extends Fragment {

    /**
     * Called from onViewCreated and refresh; subclasses fetch or redraw their content here.
     */
    protected abstract void loadData();

    protected abstract boolean hasData();

    /**
     * Must return a non-null view, since onCreateView passes it straight to setupViews and
     * installs a touch listener on it.
     */
    protected abstract View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected abstract void setupViews(View contentView);

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void showToastRes(int msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Before Android 6.0 permissions are granted at install, so it returns true; otherwise a
     * missing camera permission starts a request with code 702 and returns false, and the caller
     * learns the outcome only through onRequestPermissionsResult.
     */
    protected boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.CAMERA,};
                requestPermissions(permissions, 702);
                return false;
            }
        }
        return true;
    }

    /**
     * A button is added only when its handler is non-null, so a null handler drops that button
     * even if its text is given; an icon of 0 or less adds none. The dialog cannot be dismissed
     * with back or an outside tap, and the caller must create or show the returned builder.
     */
    protected AlertDialog.Builder buildAlertDialog(int icon, String title, String message, String positiveText, DialogInterface.OnClickListener positiveHandler, String negativeText, DialogInterface.OnClickListener negativeHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        if (icon > 0) {
            builder.setIcon(icon);
        }
        if (positiveHandler != null) {
            builder.setPositiveButton(positiveText, positiveHandler);
        }
        if (negativeHandler != null) {
            builder.setNegativeButton(negativeText, negativeHandler);
        }

        builder.setCancelable(false);

        return builder;
    }

    /**
     * Same as buildAlertDialog, but takes string resource ids.
     */
    protected AlertDialog.Builder buildAlertDialogRes(int icon, int title, int message, int positiveText, DialogInterface.OnClickListener positiveHandler, int negativeText, DialogInterface.OnClickListener negativeHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        if (icon > 0) {
            builder.setIcon(icon);
        }
        if (positiveHandler != null) {
            builder.setPositiveButton(positiveText, positiveHandler);
        }
        if (negativeHandler != null) {
            builder.setNegativeButton(negativeText, negativeHandler);
        }

        builder.setCancelable(false);

        return builder;
    }

    /**
     * Uses the given context rather than the fragment's activity; the dialog cannot be dismissed
     * with back or an outside tap, so the content view has to offer its own way to close it.
     */
    AlertDialog.Builder buildAlertDialogForView(Context context, View content) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(content);

        builder.setCancelable(false);

        return builder;
    }

    /**
     * Does nothing when the fragment is detached, and any exception from the pop is printed and
     * ignored rather than thrown.
     */
    protected void popBackStackSafely() {
        try {
            if (getActivity() != null) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void replaceFragment(Fragment newFragment) {

        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The four animations cover entering, leaving, and the reverse pair played when back pops
        // this entry; addToBackStack lets the back key restore the current page.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.flContent, newFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (getFragmentManager() != null) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                transaction.setReorderingAllowed(false);
            }
            // Detaching and reattaching in one transaction destroys and rebuilds this fragment's
            // view, so onCreateView and onViewCreated run again and loadData reloads content for
            // the new configuration.
            transaction.detach(this);
            transaction.attach(this);
            transaction.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View contentView = createContentView(inflater, container, savedInstanceState);

        setupViews(contentView);

        // 忽略觸控事件
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes any touch that no child handled, so taps on empty parts
                // of this page do not reach views of a page underneath.
                return true;
            }
        });

        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        loadData();
    }

    /**
     * 刷新
     */
    public void refresh() {
        // Skips loading while the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }
        loadData();
    }

    /**
     * 是否完成
     */
    public boolean isReady() {

        return hasData();
    }

    public FragmentActivity getHostActivity() {
        return requireActivity();
    }

    /**
     * Both this and getAppContext return requireContext, which throws IllegalStateException when
     * the fragment is not attached.
     */
    public Context getHostContext() {
        return requireContext();
    }

    public Context getAppContext() {
        return requireContext();
    }

    public View getViewOrNull() {
        return getView();
    }

    public void onBackStackChanged() {
        refresh();
    }

    /**
     * No page intercepts keys.
     */
    public boolean interceptKeyDown() {
        return false;
    }

    /**
     * Blanks the pressure, temperature, signal and init texts, sets the five status icons to their
     * idle drawables and removes any color filter from the tvNo background; all ten views must
     * exist in baseView, or a NullPointerException follows.
     */
    protected void resetStatusViews(View baseView) {
        TextView tvNo = baseView.findViewById(R.id.tvNo);
        TextView tvWheelPressure = baseView.findViewById(R.id.tvWheelPressure);
        TextView tvWheelTemp = baseView.findViewById(R.id.tvWheelTemp);
        TextView tvRssi = baseView.findViewById(R.id.tvRssi);
        TextView tvInit = baseView.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = baseView.findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = baseView.findViewById(R.id.ivDecompressionStatus);
        ImageView ivPressureStatus = baseView.findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStataus = baseView.findViewById(R.id.ivTempureStataus);
        ImageView ivBatteryStatus = baseView.findViewById(R.id.ivBatteryStatus);

        tvWheelPressure.setText("");
        tvWheelTemp.setText("");
        tvRssi.setText("");
        tvInit.setText("");
        ivConnectStatus.setImageResource(R.drawable.status_connect_disable);
        ivDecompressionStatus.setImageResource(R.drawable.status_decompression_normal);
        ivPressureStatus.setImageResource(R.drawable.status_pressure_normal);
        ivTempureStataus.setImageResource(R.drawable.status_tempure_normal);
        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal);
        tvNo.getBackground().clearColorFilter();
    }

    /**
     * Does the same reset as resetStatusViews, and also clears baseView's tag and the color filter
     * of the separately passed tvNo, which may be a different view from the one inside baseView.
     */
    protected void resetWheelViews(View baseView, TextView tvNo) {
        TextView tvNoOld = baseView.findViewById(R.id.tvNo);
        TextView tvWheelPressure = baseView.findViewById(R.id.tvWheelPressure);
        TextView tvWheelTemp = baseView.findViewById(R.id.tvWheelTemp);
        TextView tvRssi = baseView.findViewById(R.id.tvRssi);
        TextView tvInit = baseView.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = baseView.findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = baseView.findViewById(R.id.ivDecompressionStatus);
        ImageView ivPressureStatus = baseView.findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStataus = baseView.findViewById(R.id.ivTempureStataus);
        ImageView ivBatteryStatus = baseView.findViewById(R.id.ivBatteryStatus);

        tvWheelPressure.setText("");
        tvWheelTemp.setText("");
        tvRssi.setText("");
        tvInit.setText("");
        ivConnectStatus.setImageResource(R.drawable.status_connect_disable);
        ivDecompressionStatus.setImageResource(R.drawable.status_decompression_normal);
        ivPressureStatus.setImageResource(R.drawable.status_pressure_normal);
        ivTempureStataus.setImageResource(R.drawable.status_tempure_normal);
        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal);
        baseView.setTag(null);
        tvNo.getBackground().clearColorFilter();
        tvNoOld.getBackground().clearColorFilter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 702) {

            // An empty result array, as when the request is interrupted, counts as a denial too;
            // the page is then left through onBackPressed, guarded so a detached fragment does
            // nothing.
            if ((grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                if (getActivity() != null) {
                    requireActivity().onBackPressed();
                }
            }
        }
    }
}
