/*
 * Lets the user reorder the tire serial numbers of the selected car between two wheel slots by
 * drag and drop, then writes the new order back to the car. setupViews fills slots icl1 and icl2
 * from TireList by Location, numbers them 01 and 02, and gives each slot long click, touch and
 * drag listeners. Those listeners share dragTarget and touchedView to find the two slots to swap.
 * hasData rebuilds TireList from the slot texts, passes the car to putCarFirst and pops the back
 * stack. Orientation is locked from createContentView until onPause.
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

public class SwapWheelTwoFragment extends BaseFragment {

    /**
     * Slot last reporting ACTION_DRAG_LOCATION, which is the slot under the pointer at drop time;
     * null between drags.
     */
    private View dragTarget = null;
    /**
     * Slot that got the latest ACTION_DOWN; since the long click comes after a down on the same
     * view, it is the drag source.
     */
    private View touchedView = null;
    /**
     * Slot views in screen order; index i stands for tire Location i + 1.
     */
    private ArrayList<View> wheelViews;
    private CarElementDO carElement;

    public static SwapWheelTwoFragment newInstance() {
        return new SwapWheelTwoFragment();
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Locked while this page is built and released in onPause, so a rotation cannot rebuild
        // the slots mid-drag.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_sensor_setting_2, null);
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
        // TireList is cleared and refilled from the two slots only, so a tire with a Location
        // other than 1 or 2 is not kept.
        car.TireList.clear();

        // 設定車輛的輪胎
        TextView wheelId;
        for(int i = 1; i <= wheelViews.size(); i++) {
            wheelId = (TextView)wheelViews.get(i - 1).findViewById(R.id.tvWheelId);
            // Empty slots are not saved: one filled slot gives a list of one tire.
            if (!wheelId.getText().toString().equals("")) {
                TireElementDO tire = new WebServiceDO().new TireElementDO();
                // Location is the 1-based slot position: the second slot, at index 1, saves
                // Location 2.
                tire.Location = i;
                tire.SerialNumber = wheelId.getText().toString();
                car.TireList.add(tire);
            }
        }
        // 設定當前綁定的車輛與輪胎
        ((MainActivity) requireActivity()).putCarFirst(car);
        showToast(requireContext().getString(R.string.save_data_notice));
        // Saving ends by leaving the page, and the method then reports true.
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
        // Rebuilt on each setupViews so only the current view's slots are held.
        wheelViews = new ArrayList<>();

        View wheelView;
        TextView wheelId;
        TextView wheelNo;

        // Adding order fixes the slot-to-Location mapping: icl1 is 1 and icl2 is 2.
        wheelView = contentView.findViewById(R.id.icl1);
        wheelViews.add(wheelView);
        wheelView = contentView.findViewById(R.id.icl2);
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
            // Compares 0-based i with the 1-based Location. With two tires at one Location the
            // later one wins; with none the text is left unset.
            for(TireElementDO tire : carElement.TireList) {
                if (i == (tire.Location - 1)) {
                    wheelId.setText(tire.SerialNumber);
                }
            }

            wheelNo = (TextView)wheelViews.get(i).findViewById(R.id.tvNo);
            // Gives "01" and "02".
            wheelNo.setText(String.format("%02d", i + 1));
            final View dragView = wheelViews.get(i);

            dragView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Hides the source so only the shadow shows; visibility returns on drop or
                    // through the delayed restore.
                    dragView.setVisibility(View.INVISIBLE);
                    TextView tvWheelId = (TextView)v.findViewById(R.id.tvWheelId);
                    ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData((CharSequence) tvWheelId.getText().toString(), clipDescription, item);
                    // The clip holds the serial text, yet the drop handler swaps the TextViews
                    // directly instead of reading it.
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
                    // Not consuming the touch lets the long click still fire after this records
                    // the source.
                    return false;
                }
            });

            dragView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    switch (event.getAction()) {
                        // All cases end in return true; true at ACTION_DRAG_STARTED keeps this
                        // slot receiving the rest of the drag.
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
                            // Swaps the two serials: dragging 01 holding "A" onto 02 holding "B"
                            // gives 01 "B" and 02 "A". Dropping a slot on itself leaves it
                            // unchanged.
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
                            // Cleared so the next drag begins without a stale source or target.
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
