/*
 * Lets the user rearrange tire serial numbers among six wheel slots by dragging one onto another,
 * then saves the order to the selected car. setupViews loads each slot from TireList, pairing
 * Location minus one with the slot index, and adds touch, long-click and drag listeners that share
 * the dragSource and dropTarget fields. A touch-down records the dragged slot, a long press hides
 * it and starts the drag, drag-location events track the hovered slot, and a drop swaps the two id
 * texts and shows both slots again. hasData writes a new TireList from the slot texts by 1-based
 * position. The orientation is locked while the view exists.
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

public class WheelAdjust6AFragment extends BaseFragment {

    /**
     * Selected car as read in setupViews; the settings listener passes this object on unchanged by
     * the slot edits.
     */
    private CarElementDO carData;
    /**
     * Six slot views in layout order; index i corresponds to Location i + 1.
     */
    private ArrayList<View> wheelViews;

    /**
     * Slot last reporting ACTION_DRAG_LOCATION, or null after a drop.
     */
    private View dropTarget = null;
    /**
     * Slot that last saw a touch-down; a long press on it then starts the drag.
     */
    private View dragSource = null;

    public static WheelAdjust6AFragment newInstance() {
        return new WheelAdjust6AFragment();
    }

    @Override
    public void onPause() {
        // Releases the lock taken in createContentView.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    protected boolean hasData() {
        CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
        // The list is rebuilt, so only slots with a non-empty id produce tires.
        car.TireList.clear();
        // Example: ids in slots 1, 4 and 6 only yield three tires with Locations 1, 4 and 6.
        for (int i = 1; i <= wheelViews.size(); i++) {
            View v = wheelViews.get(i - 1);
            TextView textId = v.findViewById(R.id.tvWheelId);
            if (!textId.getText().toString().equals("")) {
                WebServiceDO webServiceDO = new WebServiceDO();
                // TireElementDO is an inner class and needs an enclosing WebServiceDO.
                TireElementDO tire = webServiceDO.new TireElementDO();
                tire.Location = i;
                tire.SerialNumber = textId.getText().toString();
                car.TireList.add(tire);
            }
        }

        ((MainActivity)requireActivity()).putCarFirst(car);
        showToast(requireContext().getString(R.string.save_data_notice));
        popBackStackSafely();
        // Returns true on every path, after saving, the notice and the back-stack pop.
        return true;
    }

    @Override
    protected void loadData() {
        ((MainActivity)requireActivity()).setTitleRes(R.string.adjust_wheel_title);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fixes the orientation for this screen; onPause releases it.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return LayoutInflater.from(requireContext()).inflate(R.layout.fragment_sensor_setting_6_1, null);
    }

    @Override
    protected void setupViews(final View root) {
        carData = ((MainActivity)requireActivity()).getSelectedCar();

        wheelViews = new ArrayList<>();
        // icl1 to icl6 are added in order; that order defines Location.
        View w1 = root.findViewById(R.id.icl1);
        wheelViews.add(w1);
        View w2 = root.findViewById(R.id.icl2);
        wheelViews.add(w2);
        View w3 = root.findViewById(R.id.icl3);
        wheelViews.add(w3);
        View w4 = root.findViewById(R.id.icl4);
        wheelViews.add(w4);
        View w5 = root.findViewById(R.id.icl5);
        wheelViews.add(w5);
        View w6 = root.findViewById(R.id.icl6);
        wheelViews.add(w6);

        ((MainActivity)requireActivity()).setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment fragment = SettingFragment.newInstance(carData);
                replaceFragment(fragment);
            }
        });

        for (int i = 0; i < wheelViews.size(); i++) {
            TextView textId = wheelViews.get(i).findViewById(R.id.tvWheelId);
            // Example: Location 5 fills index 4. Locations outside 1..6 are not shown, and for a
            // duplicate Location the later tire overwrites the earlier one.
            for (TireElementDO tire : carData.TireList) {
                if (i == tire.Location - 1) {
                    textId.setText(tire.SerialNumber);
                }
            }

            TextView textNo = wheelViews.get(i).findViewById(R.id.tvNo);
            // Index 5 gives "06".
            textNo.setText(String.format("%02d", i + 1));

            // Final copy captured by the listeners below.
            final View wheel = wheelViews.get(i);

            wheel.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Hides the slot while its shadow is dragged; the drop case or the delayed end
                    // task shows it again.
                    wheel.setVisibility(View.INVISIBLE);

                    TextView textId = view.findViewById(R.id.tvWheelId);
                    // The id rides in the clip as plain text, though the drop swaps via the stored
                    // views instead.
                    ClipData.Item item = new ClipData.Item(textId.getText().toString());
                    String[] str = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData data = new ClipData(textId.getText().toString(), str, item);
                    View.DragShadowBuilder shadow = new View.DragShadowBuilder(wheel);
                    view.startDrag(data, shadow, null, 0);

                    return true;
                }
            });

            wheel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false keeps the touch flowing to the view, so the long click still
                    // fires.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragSource = view;
                    }
                    return false;
                }
            });

            wheel.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent dragEvent) {
                    // Returning true for all actions keeps each slot getting this drag's events.
                    switch (dragEvent.getAction()) {
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // Updated on every move, so the slot under the pointer at release is
                            // the target.
                            dropTarget = view;
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            // Each slot posts this when the drag ends; after 300 ms every slot is
                            // visible, including after a drop outside the slots.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (View v : wheelViews)
                                        v.setVisibility(View.VISIBLE);
                                }
                            }, 300);
                            break;
                        case DragEvent.ACTION_DROP:
                            // swap the wheel ids of the drop target and the dragged wheel
                            if (dropTarget != null) {
                                // Example: "P" dragged onto "Q" leaves the target with "P" and the
                                // source with "Q". Dropping onto itself changes nothing.
                                TextView id1 = dropTarget.findViewById(R.id.tvWheelId);
                                TextView id2 = dragSource.findViewById(R.id.tvWheelId);
                                String tmp = id2.getText().toString();
                                String old = id1.getText().toString();
                                id1.setText(tmp);
                                id2.setText(old);
                                dropTarget.setVisibility(View.VISIBLE);
                            }

                            // Shown again whether or not a target was recorded.
                            dragSource.setVisibility(View.VISIBLE);

                            // Reset so the next drag begins with no stale views.
                            dropTarget = null;
                            dragSource = null;

                            root.invalidate();
                            break;
                        default:
                            break;
                    }

                    return true;
                }
            });
        }

        ((MainActivity)requireActivity()).setTitleRes(R.string.adjust_wheel_title);
    }
}
