/*
 * Shows a grid of 38 numbered wheel cells for the selected car and lets the user swap serial
 * numbers between two cells by tapping them in turn, then saves the result. setupViews tags each
 * cell with the serial at its Location (WheelTireData) and its number (WheelOrder), greys empty
 * cells, and shows the first and second picks in the icl1 and icl2 panels. A confirm dialog swaps
 * the WheelTireData tags of the two cells, and selectedTire carries the first pick between clicks.
 * hasData turns every cell with a serial back into a TireElementDO, passes the car to putCarFirst
 * and pops the back stack.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class WheelGridFragment extends BaseFragment {
    /**
     * Grid cells in order tvWheel01 to tvWheel38; hasData walks this list to rebuild the tires.
     */
    private ArrayList<TextView> tireViews = new ArrayList<>();
    /**
     * First cell tapped in a pair, or null when no pick is pending; set by the first click and
     * cleared after a confirm, a cancel or an equal-serial pick.
     */
    private TextView selectedTire = null;

    public static WheelGridFragment newInstance() {
        return new WheelGridFragment();
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation is locked while this page is built and released again in onPause.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return layoutInflater.inflate(R.layout.fragment_sensor_setting_38, null);
    }

    @Override
    public void onPause() {
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    protected void setupViews(final View contentView) {
        final CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
        // A rebuilt view gets a new list, so only its own wheels are saved.
        tireViews = new ArrayList<>();
        final View vwOne = contentView.findViewById(R.id.icl1);
        final View vwTwo = contentView.findViewById(R.id.icl2);
        final TextView wheel01 = contentView.findViewById(R.id.tvWheel01);
        final TextView wheel02 = contentView.findViewById(R.id.tvWheel02);
        final TextView wheel03 = contentView.findViewById(R.id.tvWheel03);
        final TextView wheel04 = contentView.findViewById(R.id.tvWheel04);
        final TextView wheel05 = contentView.findViewById(R.id.tvWheel05);
        final TextView wheel06 = contentView.findViewById(R.id.tvWheel06);
        final TextView wheel07 = contentView.findViewById(R.id.tvWheel07);
        final TextView wheel08 = contentView.findViewById(R.id.tvWheel08);
        final TextView wheel09 = contentView.findViewById(R.id.tvWheel09);
        final TextView wheel10 = contentView.findViewById(R.id.tvWheel10);
        final TextView wheel11 = contentView.findViewById(R.id.tvWheel11);
        final TextView wheel12 = contentView.findViewById(R.id.tvWheel12);
        final TextView wheel13 = contentView.findViewById(R.id.tvWheel13);
        final TextView wheel14 = contentView.findViewById(R.id.tvWheel14);
        final TextView wheel15 = contentView.findViewById(R.id.tvWheel15);
        final TextView wheel16 = contentView.findViewById(R.id.tvWheel16);
        final TextView wheel17 = contentView.findViewById(R.id.tvWheel17);
        final TextView wheel18 = contentView.findViewById(R.id.tvWheel18);
        final TextView wheel19 = contentView.findViewById(R.id.tvWheel19);
        final TextView wheel20 = contentView.findViewById(R.id.tvWheel20);
        final TextView wheel21 = contentView.findViewById(R.id.tvWheel21);
        final TextView wheel22 = contentView.findViewById(R.id.tvWheel22);
        final TextView wheel23 = contentView.findViewById(R.id.tvWheel23);
        final TextView wheel24 = contentView.findViewById(R.id.tvWheel24);
        final TextView wheel25 = contentView.findViewById(R.id.tvWheel25);
        final TextView wheel26 = contentView.findViewById(R.id.tvWheel26);
        final TextView wheel27 = contentView.findViewById(R.id.tvWheel27);
        final TextView wheel28 = contentView.findViewById(R.id.tvWheel28);
        final TextView wheel29 = contentView.findViewById(R.id.tvWheel29);
        final TextView wheel30 = contentView.findViewById(R.id.tvWheel30);
        final TextView wheel31 = contentView.findViewById(R.id.tvWheel31);
        final TextView wheel32 = contentView.findViewById(R.id.tvWheel32);
        final TextView wheel33 = contentView.findViewById(R.id.tvWheel33);
        final TextView wheel34 = contentView.findViewById(R.id.tvWheel34);
        final TextView wheel35 = contentView.findViewById(R.id.tvWheel35);
        final TextView wheel36 = contentView.findViewById(R.id.tvWheel36);
        final TextView wheel37 = contentView.findViewById(R.id.tvWheel37);
        final TextView wheel38 = contentView.findViewById(R.id.tvWheel38);

        tireViews.add(wheel01);
        tireViews.add(wheel02);
        tireViews.add(wheel03);
        tireViews.add(wheel04);
        tireViews.add(wheel05);
        tireViews.add(wheel06);
        tireViews.add(wheel07);
        tireViews.add(wheel08);
        tireViews.add(wheel09);
        tireViews.add(wheel10);
        tireViews.add(wheel11);
        tireViews.add(wheel12);
        tireViews.add(wheel13);
        tireViews.add(wheel14);
        tireViews.add(wheel15);
        tireViews.add(wheel16);
        tireViews.add(wheel17);
        tireViews.add(wheel18);
        tireViews.add(wheel19);
        tireViews.add(wheel20);
        tireViews.add(wheel21);
        tireViews.add(wheel22);
        tireViews.add(wheel23);
        tireViews.add(wheel24);
        tireViews.add(wheel25);
        tireViews.add(wheel26);
        tireViews.add(wheel27);
        tireViews.add(wheel28);
        tireViews.add(wheel29);
        tireViews.add(wheel30);
        tireViews.add(wheel31);
        tireViews.add(wheel32);
        tireViews.add(wheel33);
        tireViews.add(wheel34);
        tireViews.add(wheel35);
        tireViews.add(wheel36);
        tireViews.add(wheel37);
        tireViews.add(wheel38);

        // The icl1 panel shows the first pick and the icl2 panel the second, each with a serial
        // and a cell number.
        final TextView firstWheelId = vwOne.findViewById(R.id.tvWheelId);
        final TextView firstNo = vwOne.findViewById(R.id.tvNo);
        final TextView secondWheelId = vwTwo.findViewById(R.id.tvWheelId);
        final TextView secondNo = vwTwo.findViewById(R.id.tvNo);

        // 設定車輛的輪胎
        for (final TextView tireView : tireViews) {
            // Every cell starts with an empty serial, so a cell with no matching tire reads as
            // empty here and in hasData.
            tireView.setTag(R.id.WheelTireData, "");
            // 替換車輛的輪胎
            for (final TireElementDO tire : car.TireList) {
                // The text of each cell must parse as an integer, since it is compared with
                // tire.Location; a cell showing 7 takes the serial of the tire at Location 7.
                if (Integer.parseInt(tireView.getText().toString()) == tire.Location) {
                    tireView.setTag(R.id.WheelTireData, tire.SerialNumber);
                }
                // WheelOrder is written inside the tire loop, so a cell gets it only when the car
                // has at least one tire; it keeps the cell number used by the dialog message and
                // hasData.
                tireView.setTag(R.id.WheelOrder, tireView.getText().toString());
            }

            // Cells with no serial are grey and cells with one are black.
            if (tireView.getTag(R.id.WheelTireData).equals("")) {
                tireView.setTextColor(Color.GRAY);
            } else {
                tireView.setTextColor(Color.BLACK);
            }

            tireView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The first tap only records the pick and fills the first panel; the second
                    // tap decides whether to swap.
                    if (selectedTire == null) {
                        selectedTire = (TextView) v;
                        firstWheelId.setText(String.valueOf(selectedTire.getTag(R.id.WheelTireData)));
                        firstNo.setText(selectedTire.getText().toString());
                    } else {
                        final TextView dest = (TextView)v;
                        // Built from the WheelOrder tags, so picking cell 3 then cell 7 appends "3
                        // <--> 7" to the prompt.
                        final String message = requireContext().getString(R.string.adjust_message) + "  " + selectedTire.getTag(R.id.WheelOrder) + " <--> " + dest.getTag(R.id.WheelOrder);

                        // Equal serials mean there is nothing to swap: tapping the same cell
                        // twice, or two empty cells, resets the pick with no dialog.
                        if(String.valueOf(dest.getTag(R.id.WheelTireData)).equals(selectedTire.getTag(R.id.WheelTireData))) {
                            selectedTire = null;
                            firstNo.setText("");
                            firstWheelId.setText("");
                            secondNo.setText("");
                            secondWheelId.setText("");
                            return;
                        }

                        secondWheelId.setText(String.valueOf(dest.getTag(R.id.WheelTireData)));
                        secondNo.setText(dest.getText().toString());

                        // The swap runs only if the user confirms; either button resets the pick
                        // and clears both panels.
                        buildAlertDialog(0, requireContext().getString(R.string.note_title), message, requireContext().getString(R.string.adjust_confirm),
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 互相交換資料
                                String tag = String.valueOf(selectedTire.getTag(R.id.WheelTireData));
                                // Swaps only the serial tags; each cell keeps its own WheelOrder,
                                // so the serials move while the cell numbers stay put.
                                selectedTire.setTag(R.id.WheelTireData, String.valueOf(dest.getTag(R.id.WheelTireData)));
                                dest.setTag(R.id.WheelTireData, tag);

                                // The listener belongs to tireView and v is that same view, so
                                // this recolours the second pick: black with its number if it now
                                // holds a serial, grey if empty.
                                if (!tireView.getTag(R.id.WheelTireData).equals("") && tireView.getTag(R.id.WheelTireData) != null) {
                                    tireView.setTextColor(Color.BLACK);
                                    tireView.setText(String.valueOf(tireView.getTag(R.id.WheelOrder)));
                                } else {
                                    tireView.setTextColor(Color.GRAY);
                                }

                                // Recolours the first pick the same way, since it now holds the
                                // other cell's old serial.
                                if(!selectedTire.getTag(R.id.WheelTireData).equals("") && selectedTire.getTag(R.id.WheelTireData) != null) {
                                    selectedTire.setTextColor(Color.BLACK);
                                    selectedTire.setText(String.valueOf(selectedTire.getTag(R.id.WheelOrder)));
                                } else {
                                    selectedTire.setTextColor(Color.GRAY);
                                }

                                selectedTire = null;
                                firstNo.setText("");
                                firstWheelId.setText("");
                                secondNo.setText("");
                                secondWheelId.setText("");
                            }
                        }, requireContext().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectedTire = null;
                                    firstNo.setText("");
                                    firstWheelId.setText("");
                                    secondNo.setText("");
                                    secondWheelId.setText("");
                                }
                            }).show();
                    }
                }
            });
        }
    }

    @Override
    protected boolean hasData() {
        // 取得目前已綁定的車輛資料
        CarElementDO car = ((MainActivity) requireActivity()).getSelectedCar();
        // TireList is emptied and rebuilt from the grid alone, so a tire whose Location matches no
        // cell is not kept.
        car.TireList.clear();

        // 設定車輛的輪胎
        TextView wheelView;
        for(int i = 1; i <= tireViews.size(); i++) {
            wheelView = tireViews.get(i - 1);
            // Only cells with a non-empty serial become tires.
            if (wheelView.getTag(R.id.WheelTireData) != null && !String.valueOf(wheelView.getTag(R.id.WheelTireData)).equals("")) {
                TireElementDO tire = new WebServiceDO().new TireElementDO();
                // Location comes from the cell's WheelOrder tag, not from its position in
                // tireViews, so a serial moved from cell 3 to cell 7 is saved at Location 7.
                tire.Location = Integer.valueOf(String.valueOf(wheelView.getTag(R.id.WheelOrder)));
                tire.SerialNumber = String.valueOf(wheelView.getTag(R.id.WheelTireData));
                car.TireList.add(tire);
            }
        }
        // 設定當前綁定的車輛與輪胎
        ((MainActivity) requireActivity()).putCarFirst(car);
        // After saving, the user is told and the page is left.
        showToast(requireContext().getString(R.string.save_data_notice));
        popBackStackSafely();
        // Already popped: the toolbar's back must not pop again.
        return true;
    }

    @Override
    protected void loadData() {
    }
}
