/*
 * Lets the user reorder the tire serial numbers of the selected car across three wheel slots by
 * drag and drop, then writes the new order back to the car. setupViews fills slots icl1 to icl3
 * from TireList by Location, numbers them 01 to 03, and wires each slot's long click, touch and
 * drag listeners. Those listeners share dragTarget and touchedView to know which two slots to
 * swap. hasData rebuilds TireList from the slot texts, passes the car to putCarFirst and pops the
 * back stack. Screen orientation stays locked from createContentView until onPause.
 */
package com.elsalia.tpms.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class SwapWheelThreeFragment extends BaseFragment {

    /**
     * Last slot that received ACTION_DRAG_LOCATION, so it is the slot under the pointer when the
     * drop happens; it is null between drags.
     */
    private View dragTarget = null;
    /**
     * Slot that received the latest ACTION_DOWN. A long click follows a down on the same view, so
     * this is the drag source when a drop arrives.
     */
    private View touchedView = null;
    /**
     * Slot views in screen order: the view at index i stands for tire Location i + 1.
     */
    private ArrayList<View> wheelViews;
    private CarElementDO carElement;

    public static SwapWheelThreeFragment newInstance() {
        return new SwapWheelThreeFragment();
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation is locked while this page is built and is released again in onPause, so a
        // rotation does not rebuild the slots in the middle of a drag.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_sensor_setting_3_1, null);
    }

    @Override
    public void onPause() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    protected boolean hasData() {
        // 取得目前已綁定的車輛資料
        CarElementDO car = ((MainActivity) requireActivity()).getSelectedCar();
        // TireList is emptied and then rebuilt from the slots only. A tire whose Location is
        // outside 1 to 3 is never shown, so it is not added back here.
        car.TireList.clear();

        // 設定車輛的輪胎
        TextView wheelId;
        for(int i = 1; i <= wheelViews.size(); i++) {
            wheelId = (TextView)wheelViews.get(i - 1).findViewById(R.id.tvWheelId);
            // Empty slots are skipped, so a car with two filled slots saves two tires.
            if (!wheelId.getText().toString().equals("")) {
                TireElementDO tire = new WebServiceDO().new TireElementDO();
                // Location is the 1-based slot position: the third slot, at index 2, saves
                // Location 3.
                tire.Location = i;
                tire.SerialNumber = wheelId.getText().toString();
                car.TireList.add(tire);
            }
        }
        // 設定當前綁定的車輛與輪胎
        ((MainActivity) requireActivity()).putCarFirst(car);
        showToast(requireContext().getString(R.string.save_data_notice));
        // The save ends by leaving the page, and then reports true.
        popBackStackSafely();
        return true;
    }

    @Override
    protected void loadData() {
        ((MainActivity) requireActivity()).setTitleRes(R.string.adjust_wheel_title);
    }

    @Override
    protected void setupViews(final View contentView) {
        // 取得目前已綁定的車輛資料
        carElement = ((MainActivity) requireActivity()).getSelectedCar();
        // Rebuilt on every setupViews so the list holds only the current view's slots.
        wheelViews = new ArrayList<>();

        View wheelView;
        TextView wheelId;
        TextView wheelNo;

        // The order of these adds fixes the mapping from slot to Location: icl1 is 1, icl2 is 2
        // and icl3 is 3.
        wheelView = contentView.findViewById(R.id.icl1);
        wheelViews.add(wheelView);
        wheelView = contentView.findViewById(R.id.icl2);
        wheelViews.add(wheelView);
        wheelView = contentView.findViewById(R.id.icl3);
        wheelViews.add(wheelView);

        ((MainActivity) requireActivity()).setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment nextPage = SettingFragment.newInstance(carElement);
                replaceFragment(nextPage);
            }
        });

        for(int i = 0; i < wheelViews.size(); i++) {
            wheelId = (TextView)wheelViews.get(i).findViewById(R.id.tvWheelId);
            // The inner loop compares 0-based i with the 1-based Location. If two tires share a
            // Location, the last one in the list wins; if none matches, the text is not set.
            for(TireElementDO tire : carElement.TireList) {
                if (i == (tire.Location - 1)) {
                    wheelId.setText(tire.SerialNumber);
                }
            }

            wheelNo = (TextView)wheelViews.get(i).findViewById(R.id.tvNo);
            // Gives "01", "02" and "03" for the three slots.
            wheelNo.setText(String.format("%02d", i + 1));
            final View dragView = wheelViews.get(i);

            dragView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The source slot is hidden so only the drag shadow shows; the drop handler or
                    // the delayed restore makes it visible again.
                    dragView.setVisibility(View.INVISIBLE);
                    TextView tvWheelId = (TextView)v.findViewById(R.id.tvWheelId);
                    ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData((CharSequence) tvWheelId.getText().toString(), clipDescription, item);
                    // The clip carries the serial text, but the drop handler swaps the TextViews
                    // directly and does not read the clip.
                    v.startDrag(dragData, new View.DragShadowBuilder(dragView), null, 0);
                    return true;
                }
            });

            dragView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchedView = v;
                    }
                    // Returning false leaves the touch unconsumed, so the long click that starts
                    // the drag can still fire.
                    return false;
                }
            });

            dragView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        // Every case falls through to return true, and true at ACTION_DRAG_STARTED
                        // is what keeps this slot receiving the later events of the drag.
                        case DragEvent.ACTION_DRAG_STARTED:
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            dragTarget = v;
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            // 這裡是放完後要執行的動作
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    for(View view : wheelViews) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 300);
                            break;
                        case DragEvent.ACTION_DROP:
                            // Swaps the two serials. Dragging slot 01 holding "A" onto slot 03
                            // holding "C" leaves 01 with "C" and 03 with "A"; dropping a slot onto
                            // itself swaps it with itself and changes nothing.
                            if (dragTarget != null) {
                                TextView tvWheelId2 = (TextView) dragTarget.findViewById(R.id.tvWheelId);
                                TextView tvWheelId = (TextView) touchedView.findViewById(R.id.tvWheelId);
                                String id1 = tvWheelId.getText().toString();
                                String id2 = tvWheelId2.getText().toString();
                                tvWheelId2.setText(id1);
                                tvWheelId.setText(id2);
                                dragTarget.setVisibility(View.VISIBLE);
                            }
                            touchedView.setVisibility(View.VISIBLE);
                            // Both are cleared so the next drag starts with no stale source or
                            // target.
                            dragTarget = null;
                            touchedView = null;
                            contentView.invalidate();
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }

        ((MainActivity) requireActivity()).setTitleRes(R.string.adjust_wheel_title);
    }

}
