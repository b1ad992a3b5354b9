/*
 * Builds the settings screen for the car that MainActivity reports as selected, and wires each row
 * and button to a handler. setupViews reads the selected car and the PreferenceStore once, and the
 * anonymous listeners capture both, so later edits such as the alert switch change that same car
 * object. The sensor-learning and wheel-exchange actions pick a follow-up fragment by comparing
 * car.CarType against fixed values. Log sharing copies the log into a private folder before
 * handing a content URI to a chooser. Below API 26 a ringtone pick uses request code 5, and
 * onActivityResult stores the picked URI and refreshes the label.
 */
package com.elsalia.tpms.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.AlarmScheduler;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.CameraUtils;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Settings screen for the car returned by getSelectedCar(). Handlers below close over that car and
 * the store, and the alert switch changes the car only in memory. It is saved when hasData() runs.
 */
public class SettingFragment extends BaseFragment {

    // Stores the current car and leaves the screen.
    @Override
    protected boolean hasData() {
        // putCarFirst runs before saveMonitorCarData, so the activity's ordering of cars is
        // updated before the car is written to the store.
        CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
        ((MainActivity) requireActivity()).putCarFirst(car);
        PreferenceStore store = PreferenceStore.getInstance(requireContext());
        store.saveMonitorCarData(car);
        // The back stack is popped only after the save, so the write does not depend on this
        // fragment still being on screen.
        popBackStackSafely();
        return true;
    }

    @Override
    protected void loadData() {
        ((MainActivity) requireActivity()).setTitleRes(R.string.setting_title);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout parameters on the root element of fragment_setting are
        // not resolved against container.
        return inflater.inflate(R.layout.fragment_setting, null);
    }

    /**
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(CarElementDO car) {
        // The car argument is not stored here; the screen reads its car from
        // MainActivity.getSelectedCar when setupViews runs.
        return new SettingFragment();
    }

    /**
     * Shows a list of learn methods. The tapped index chooses an intro dialog or illustration, and
     * the same index is passed unchanged to the sensor setting fragment chosen by car.CarType.
     */
    private void showLearnMethodDialog(CarElementDO car) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.dilaog_sensor_learn_method);
        builder.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Index 0 shows a text explanation, 1 shows the enter-ID illustration, and 2 shows
                // the QR illustration after a camera check.
                switch (item){
                    case 0:
                        buildAlertDialogRes(0,
                                R.string.setting_ill_defl_title,
                                R.string.setting_ill_defl,
                                R.string.confrim,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                0,
                                null)
                                .show();
                        break;
                    case 1:
                        ((MainActivity) requireActivity()).showIllustration(R.drawable.illustration_enter_id, "d5a453ea-7904-45e0-8624-1c56a9a73ce6");
                        break;
                    case 2:
                        if (!CameraUtils.hasCamera(requireContext())) {
                            Toast.makeText(requireContext(), R.string.camera_unavailable, Toast.LENGTH_LONG).show();
                            // Returning here skips the fragment switch and the explicit dismiss
                            // below, so on a device without a camera the QR flow never starts.
                            return;
                        }
                        ((MainActivity) requireActivity()).showIllustration(R.drawable.illustration_enter_qr, "0100391a-8b8e-4a35-b40b-9c93b4eb5db3");
                        break;
                }

                // Chooses the sensor setting fragment for the car's layout. For example, item 1
                // with CarType 4 opens SensorSetting4Fragment.newInstance(1). A CarType that
                // matches none of these values opens no fragment, and the dialog is only
                // dismissed.
                if (car.CarType == 2){
                    SensorSettingFragment sensorSettingFragment = SensorSettingFragment.newInstance(item);
                    replaceFragment(sensorSettingFragment);
                }else if(car.CarType == 4){
                    SensorSetting4Fragment sensorSetting4Fragment = SensorSetting4Fragment.newInstance(item);
                    replaceFragment(sensorSetting4Fragment);
                }else if (car.CarType == 3.1){
                    IconSensorSettingFragment iconSensorSettingFragment = IconSensorSettingFragment.newInstance(item);
                    replaceFragment(iconSensorSettingFragment);
                }else if (car.CarType == 3.2){
                    SensorSetting32Fragment sensorSetting32Fragment = SensorSetting32Fragment.newInstance(item);
                    replaceFragment(sensorSetting32Fragment);
                }else if (car.CarType == 6.1){
                    SensorSetting61Fragment sensorSetting61Fragment = SensorSetting61Fragment.newInstance(item);
                    replaceFragment(sensorSetting61Fragment);
                }else if (car.CarType == 6.2){
                    SensorSetting62Fragment sensorSetting62Fragment = SensorSetting62Fragment.newInstance(item);
                    replaceFragment(sensorSetting62Fragment);
                }else if (car.CarType == 38){
                    WheelSensorSettingFragment wheelSensorSettingFragment = WheelSensorSettingFragment.newInstance(item);
                    replaceFragment(wheelSensorSettingFragment);
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Copies the given log into a TpmsLog folder under the app's files directory as Log.csv, then
     * offers it through an ACTION_SEND chooser with a FileProvider URI. Any exception lands in the
     * no_log_data toast, including the FileNotFoundException that copyFile raises when the source
     * log is missing.
     */
    private void shareLog(File file){
        try{
            File tpmsLog = new File(requireContext().getFilesDir().getAbsolutePath()+"/TpmsLog");
            if(!tpmsLog.exists()){
                // mkdir creates only the last path level, and getFilesDir already exists, so one
                // level is enough.
                tpmsLog.mkdir();
            }

            copyFile(file,tpmsLog);
            // This path must match the file name that copyFile writes into tpmsLog, so the two
            // names have to change together.
            String logPath = tpmsLog.getAbsolutePath()+"/Log.csv";

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/*");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            // The hh pattern gives the hour on a 12-hour clock with no AM/PM marker, so 14:05:09
            // appears as 02:05:09 in the subject.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,"TPMS Log "+ DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()).toString());
            emailIntent.putExtra(Intent.EXTRA_TEXT,"");
            File fileIn = new File(logPath);
            if(!fileIn.exists() || !fileIn.canRead()){
                Toast.makeText(requireContext(), "Attachment Error",Toast.LENGTH_SHORT).show();
            }
            // getUriForFile checks the file against the paths declared for this provider
            // authority. It throws IllegalArgumentException for a file outside those paths, and
            // the catch below turns that into the no_log_data toast.
            Uri u = FileProvider.getUriForFile(requireContext(), "com.saicmotor.tpms.app.provider", fileIn);
            emailIntent.putExtra(Intent.EXTRA_STREAM, u);
            // A null chooser title lets the system show its default title.
            startActivity(Intent.createChooser(emailIntent, null));
        }catch (Exception e){
            showToastRes(R.string.no_log_data);
            e.printStackTrace();
        }

    }

    @Override
    protected void setupViews(View root) {
        ((MainActivity) requireActivity()).showIllustration(R.drawable.illustration_4, "9846aadc-89ef-4ab6-b70f-f9be7897ce02");
        // These two locals are captured by every listener below, so the listeners keep using
        // whatever car was selected when the views were built.
        CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
        PreferenceStore store = PreferenceStore.getInstance(requireContext());

        RelativeLayout rlHintVoice = root.findViewById(R.id.rlHintVoice);
        rlHintVoice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // From Android O the alert sound is set on the notification channel
                if(Build.VERSION.SDK_INT >= 26){

                    // The channel ID passed here selects which notification channel's settings
                    // page the system opens for this package.
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, "com.saicmotor.tpms.app.notification");

                    SettingFragment.this.startActivity(intent);
                }else{
                    // Below API 26 the ringtone picker is preselected with this car's stored tone
                    // when one exists. Both branches use request code 5, the value checked in this
                    // fragment's onActivityResult. Because the request is started on the activity,
                    // the result first reaches MainActivity.
                    String uri = store.getAlarm(car.CarId);
                    if(!TextUtils.isEmpty(uri)){
                        Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, requireContext().getString(R.string.setting_select_tone) );
                        // SHOW_DEFAULT adds a Default entry, and that entry maps to the current
                        // system notification tone supplied on the next line.
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,RingtoneManager.getActualDefaultRingtoneUri(getContext(),RingtoneManager.TYPE_NOTIFICATION) );
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
                        requireActivity().startActivityForResult( intent, 5);
                    }else{
                        Intent intent = new Intent( RingtoneManager.ACTION_RINGTONE_PICKER );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_TITLE, requireContext().getString(R.string.setting_select_tone) );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true );
                        intent.putExtra( RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,RingtoneManager.getActualDefaultRingtoneUri(getContext(),RingtoneManager.TYPE_NOTIFICATION) );
                        requireActivity().startActivityForResult( intent, 5);
                    }

                }

            }
        });


        TextView tvRecordInterval = root.findViewById(R.id.tvRecordInterval);
        // The label is the stored interval followed by the unit string.
        tvRecordInterval.setText(store.getRecordInterval() + getString(R.string.setting_record_interval_unit));
        RelativeLayout rlRecordInterval = root.findViewById(R.id.rlRecordInterval);
        rlRecordInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.note_title);
                builder.setItems(R.array.record_interval_time, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        final String[] listitemStr = getResources().getStringArray(R.array.record_interval_time);
                        // The dialog items and this lookup use the same array, so item indexes the
                        // tapped entry. Each entry must be a plain integer string, or parseInt
                        // throws NumberFormatException.
                        int minutes = Integer.parseInt(listitemStr[item]);
                        store.saveRecordInterval(minutes);
                        // The label is read back from the store rather than built from minutes, so
                        // it shows what was actually saved.
                        tvRecordInterval.setText(store.getRecordInterval() + getString(R.string.setting_record_interval_unit));
                        // This call comes after saveRecordInterval, so the alarm is rescheduled
                        // once the new value is in the store.
                        AlarmScheduler.scheduleDailyAlarm(requireContext());
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });


        Button btnSensorSetting = root.findViewById(R.id.btnSensorSetting);
        btnSensorSetting.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showLearnMethodDialog(car);
            }
        });

        Button btnWheelSetting = root.findViewById(R.id.btnWheelSetting);
        btnWheelSetting.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                WheelMonitorSettingFragment wheelMonitorSettingFragment = WheelMonitorSettingFragment.newInstance();
                replaceFragment(wheelMonitorSettingFragment);
            }
        });
        Button btnCarSetting = root.findViewById(R.id.btnCarSetting);
        // The car setting button stays in the layout but is always hidden on this screen.
        btnCarSetting.setVisibility(View.GONE);

        // Long press turns on the sensor RSSI display
        btnWheelSetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The guard skips the flag and toast when the fragment is detached or the activity
                // is finishing. MainActivity.isActive is static, so it stays set after this screen
                // closes. Returning true consumes the long press, so the normal click does not
                // fire as well.
                if (getContext() != null && !requireActivity().isFinishing()) {
                    MainActivity.isActive = true;
                    Toast.makeText(getContext(), R.string.show_rssi_msg, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        Button btnAdjustWheelSetting = root.findViewById(R.id.btnAdjustWheelSetting);
        btnAdjustWheelSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExchangeNotice(car);
            }
        });



        Button btnAbout = root.findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment aboutFragment = AboutFragment.newInstance();
                replaceFragment(aboutFragment);
            }
        });

        Button btnVoiceControllerSettingLearning = root.findViewById(R.id.btnVoiceControllerSettingLearning);
        btnVoiceControllerSettingLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two voice buttons differ only in the argument passed to
                // VoiceControllerFragment.newInstance (1 here, 0 below) and in the dialog text. In
                // both, the dialog is shown right after the fragment switch.
                VoiceControllerFragment voiceControllerFragment = VoiceControllerFragment.newInstance(1);
                replaceFragment(voiceControllerFragment);

                buildAlertDialogRes(0,
                        R.string.setting_voice_controller_setting_learning,
                        R.string.voice_dongle_retrieve_notice_content,
                        R.string.confrim,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        0,
                        null)
                        .show();

            }
        });
        Button btnVoiceControllerSetting = root.findViewById(R.id.btnVoiceControllerSetting);
        btnVoiceControllerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceControllerFragment voiceControllerFragment = VoiceControllerFragment.newInstance(0);
                replaceFragment(voiceControllerFragment);

                buildAlertDialogRes(0,
                        R.string.setting_ill_voice_dongle_title,
                        R.string.setting_ill_voice_dongle,
                        R.string.confrim,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                0,
                null)
                .show();
            }
        });

        Switch swSwitch = root.findViewById(R.id.swSwitch);
        TextView tvHintSwitchTitle = root.findViewById(R.id.tvHintSwitchTitle);
        // setChecked runs before the listener is attached, so the initial state does not trigger
        // onCheckedChanged.
        swSwitch.setChecked(car.AlertStatus);
        if(car.AlertStatus){
            tvHintSwitchTitle.setText(requireContext().getString(R.string.setting_hint_switch)+"("+requireContext().getString(R.string.switch_on)+")");
        }else{
            tvHintSwitchTitle.setText(requireContext().getString(R.string.setting_hint_switch)+"("+requireContext().getString(R.string.switch_off)+")");
        }

        swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The title is rebuilt the same way as at load time: the hint text followed by the
                // on or off string in parentheses.
                car.AlertStatus = isChecked;
                if(car.AlertStatus){
                    tvHintSwitchTitle.setText(requireContext().getString(R.string.setting_hint_switch)+"("+requireContext().getString(R.string.switch_on)+")");
                }else{
                    tvHintSwitchTitle.setText(requireContext().getString(R.string.setting_hint_switch)+"("+requireContext().getString(R.string.switch_off)+")");
                }
            }
        });

        Button btnSendSetting = root.findViewById(R.id.btnSendSetting);
        btnSendSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    // The source is Log.csv at the root of the files directory; shareLog copies it
                    // into the TpmsLog subfolder under the same name.
                    File file = new File(requireContext().getFilesDir().getAbsolutePath()+"/Log.csv");

                    shareLog(file);

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        Button btnScanSecond = root.findViewById(R.id.btnScanSecond);
        // The button shows the stored scan timer. Each tap shows the value that incrementScanTimer
        // returns, so the label always follows the store.
        btnScanSecond.setText(store.getScanTimer()+"");
        btnScanSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting v is sound because this listener is attached only to btnScanSecond.
                Button btnScanSecond = (Button)v;
                btnScanSecond.setText(store.incrementScanTimer()+"");
            }
        });

        updateRingtoneLabel(root, car);
    }


    /**
     * Streams file into target/Log.csv in 1 KB chunks. FileOutputStream truncates any earlier
     * copy, and target must be an existing directory. The method returns true whenever no
     * IOException is thrown.
     */
    private boolean copyFile(File file, File target) throws IOException {
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(target+"/Log.csv");

        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of file. The last chunk can be shorter than 1024 bytes, so only
        // len bytes are written each pass.
        while ((len = in.read(buf)) != -1){
            out.write(buf, 0, len);
        }
        in.close();
        out.flush();
        out.close();
        return true;
    }

    /**
     * Below API 26, tvHintVoice shows ringtone_set when no tone is stored for this car and
     * ringtone_setting when one is. From API 26 on, the label keeps its layout text, because the
     * tone is then set on the notification channel.
     */
    private void updateRingtoneLabel(View root, CarElementDO car) {
        PreferenceStore store = PreferenceStore.getInstance(requireContext());
        String uri = store.getAlarm(car.CarId);
        if(Build.VERSION.SDK_INT < 26) {
            if (TextUtils.isEmpty(uri)) {
                ((TextView) root.findViewById(R.id.tvHintVoice)).setText(R.string.ringtone_set);
            } else {
                ((TextView) root.findViewById(R.id.tvHintVoice)).setText(R.string.ringtone_setting);
            }
        }
    }

    // Opens the wheel exchange screen for the car type and shows the exchange notice
    private void showExchangeNotice(CarElementDO car){
        // A CarType outside the listed values opens no fragment, yet the notice below is still
        // shown.
        if(car.CarType==2){
            replaceFragment(SwapWheelTwoFragment.newInstance());
        }else if(car.CarType==3.1){
            replaceFragment(SwapWheelThreeFragment.newInstance());
        }else if(car.CarType==3.2){
            replaceFragment(WheelAdjust3Fragment.newInstance());
        }else if(car.CarType==4){
            replaceFragment(WheelAdjust4Fragment.newInstance());
        }else if(car.CarType==6.1){
            replaceFragment(WheelAdjust6AFragment.newInstance());
        }else if(car.CarType==6.2){
            replaceFragment(WheelAdjust6BFragment.newInstance());
        }else if(car.CarType==38){
            replaceFragment(WheelGridFragment.newInstance());
        }

        // Type 38 gets its own notice text. All other types, including unmatched ones, get the
        // setting_ill_exchange_6 text.
        if(car.CarType==38){
            buildAlertDialogRes(0,
                    R.string.note_title,
                    R.string.setting_ill_exchange_38,
                    R.string.confrim,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    0,
                    null)
                    .show();
        }else{
            buildAlertDialogRes(0,
                    R.string.note_title,
                    R.string.setting_ill_exchange_6,
                    R.string.confrim,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    0,
                    null)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so cancelling the picker leaves the stored tone and the label
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 5:
                    // The picker returns a null picked URI when Silent is chosen; that case clears
                    // both car.Ring and the stored alarm for this car.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        // The car is fetched again from MainActivity because this callback is not
                        // inside setupViews and has no captured car.
                        CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
                        PreferenceStore store = PreferenceStore.getInstance(requireContext());
                        store.saveAlarm(car.CarId, uri.toString());
                        car.Ring = uri.toString();
                        updateRingtoneLabel(getView(), car);
                        saveRingtone(uri,car);

                    } else {
                        CarElementDO car = ((MainActivity)requireActivity()).getSelectedCar();
                        car.Ring =null;
                        PreferenceStore store = PreferenceStore.getInstance(requireContext());
                        store.saveAlarm(car.CarId, null);

                        updateRingtoneLabel(getView(), car);
                    }
                    break;
            }

        }
    }


    /**
     * Reassigns car.Ring from the URI and passes the car to MainActivity.putCarFirst, the same
     * call hasData makes before saving.
     */
    private void saveRingtone(Uri uri, CarElementDO car) {
        car.Ring = uri.toString();
        Gson gson = new Gson();

        gson.toJson(car);

        ((MainActivity)requireActivity()).putCarFirst(car);

    }
}
