/*
 * Judges a sensor reading against a car's pressure and temperature limits, drives the status
 * icons, and raises voice and notification alerts. evaluateTire finds the TireElementDO whose
 * serial matches the reading and picks front or rear limits from its Location. It then runs
 * checkPressure, checkTemperature, the optional decompression check and the battery alert, and
 * every breach goes through announceAlert. announceAlert builds a message with a builder chosen by
 * CarType, speaks it through speakAlert, then throttles notifications per serial using the expiry
 * map and handler held by the ServiceScan context. The reading, the tire element and that map are
 * changed in place.
 */
package com.elsalia.tpms.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.HomeActivity;
import com.elsalia.tpms.app.ServiceScan;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import tpms.sensor.signal.data.CarSignalSource.CarSignalData;

import java.text.MessageFormat;
import java.util.HashMap;

public class TireAlertUtils {

    /**
     * Front and rear differ only in the limit used. A reading equal to the limit already counts as
     * too hot: with limit 80 and reading 80, the error icon and red text are set and false is
     * returned.
     */
    public static boolean updateTemperatureView(WebServiceDO.CarElementDO car_element, boolean is_front_wheel,
                                                CarSignalData car_signal_data,
                                                ImageView image_view, TextView text_view) {
        if (is_front_wheel) {
            if (car_signal_data.temperature >= car_element.FrontTemperature) {
                image_view.setImageResource(R.drawable.status_tempure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else {
                image_view.setImageResource(R.drawable.status_tempure_normal);
                text_view.setTextColor(Color.WHITE);

                return true;
            }
        } else {
            if (car_signal_data.temperature >= car_element.RearTemperature) {
                image_view.setImageResource(R.drawable.status_tempure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else {
                image_view.setImageResource(R.drawable.status_tempure_normal);
                text_view.setTextColor(Color.WHITE);

                return true;
            }
        }
    }

    /**
     * Normal means min <= pressure <= max. With min 200 and max 300, readings of 200 and 300 pass,
     * while 199 and 301 set the error icon and red text and return false.
     */
    public static boolean updatePressureView(WebServiceDO.CarElementDO car_element, boolean is_front_wheel,
                                             CarSignalData car_signal_data,
                                             ImageView image_view, TextView text_view) {
        if (is_front_wheel) {
            if (car_signal_data.pressure > car_element.FrontTireMaxPressure) {
                image_view.setImageResource(R.drawable.status_pressure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else if (car_signal_data.pressure < car_element.FrontTireMinPressure) {
                image_view.setImageResource(R.drawable.status_pressure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else {
                image_view.setImageResource(R.drawable.status_pressure_normal);
                text_view.setTextColor(Color.WHITE);

                return true;
            }
        } else {
            if (car_signal_data.pressure > car_element.RearTireMaxPressure) {
                image_view.setImageResource(R.drawable.status_pressure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else if (car_signal_data.pressure < car_element.RearTireMinPressure) {
                image_view.setImageResource(R.drawable.status_pressure_error);
                text_view.setTextColor(Color.RED);

                return false;
            } else {
                image_view.setImageResource(R.drawable.status_pressure_normal);
                text_view.setTextColor(Color.WHITE);

                return true;
            }
        }
    }

    /**
     * Uses the same >= threshold as updateTemperatureView, but it announces an alert instead of
     * updating views and returns false on a breach.
     */
    private static boolean checkTemperature(final Context context, final TextToSpeech text_to_speech,
                                            boolean is_front_wheel,
                                            final CarElementDO car_element, final CarSignalData car_signal_data) {
        if (is_front_wheel) {
            if (car_signal_data.temperature >= car_element.FrontTemperature) {
                // Activate temperature warning
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.TEMPERATURE_ERROR);

                return false;
            } else {
                return true;
            }
        } else {
            if (car_signal_data.temperature >= car_element.RearTemperature) {
                // Activate temperature warning
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.TEMPERATURE_ERROR);

                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Too high and too low both report PRESSURE_ERROR. announceAlert builds its text from the
     * location and type alone, so both cases produce the same message.
     */
    private static boolean checkPressure(final Context context, final TextToSpeech text_to_speech,
                                         boolean is_front_wheel,
                                         final CarElementDO car_element, final CarSignalData car_signal_data) {
        boolean result = true;

        if (is_front_wheel) {
            if (car_signal_data.pressure > car_element.FrontTireMaxPressure) {
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.PRESSURE_ERROR);

                result = false;
            }
            if (car_signal_data.pressure < car_element.FrontTireMinPressure) {
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.PRESSURE_ERROR);

                result = false;
            }
        } else {
            if (car_signal_data.pressure > car_element.RearTireMaxPressure) {
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.PRESSURE_ERROR);

                result = false;
            }
            if (car_signal_data.pressure < car_element.RearTireMinPressure) {
                announceAlert(context, text_to_speech, car_element, car_signal_data,
                        GlobalParams.TireErrorType.PRESSURE_ERROR);

                result = false;
            }
        }

        return result;
    }

    /**
     * Flags a drop of at least 30 below the target. Target 250 with reading 225 (a drop of 25)
     * returns false. Reading 220 (a drop of 30) sets the reading's decompressing flag and returns
     * true.
     */
    private static boolean checkDecompression(final Context context, final TextToSpeech text_to_speech,
                                              final float target_pressure,
                                              final CarElementDO car_element, final CarSignalData car_signal_data) {
        if (target_pressure - car_signal_data.pressure < 30f) return false;
        else {
            // The flag is stored on the reading object itself, and evaluateTire skips this check
            // once it is set.
            car_signal_data.decompressing = true;

            // Announce the decompression alert after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    announceAlert(context, text_to_speech, car_element, car_signal_data,
                            GlobalParams.TireErrorType.DECOMPRESSION_ERROR);
                }
            }, 3000);

            return true;
        }
    }

    /**
     * Matches serials ignoring case and returns 0 when no tire matches; that 0 then goes into the
     * message as the location.
     */
    private static int getTireLocation(CarElementDO car_element, CarSignalData car_signal_data) {
        for (TireElementDO tire_element : car_element.TireList) {
            if (tire_element.SerialNumber.equalsIgnoreCase(car_signal_data.serialNumber)) {
                return tire_element.Location;
            }
        }

        return 0;
    }

    /**
     * Speaks only when alerts are enabled on the car and the engine exists and is idle. An alert
     * raised while another is being spoken is dropped, not queued.
     */
    private static void speakAlert(TextToSpeech text_to_speech, CarElementDO car_element, String message) {
        if (!car_element.AlertStatus) return;

        if (text_to_speech != null && !text_to_speech.isSpeaking()) {
            // API 21 added the Bundle overload of speak, while older versions take the stream as a
            // string in a HashMap. Both send the speech to the ring stream.
            if (Build.VERSION.SDK_INT >= 21) {
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_RING);

                text_to_speech.speak(message, TextToSpeech.QUEUE_FLUSH, params, null);
            } else {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));

                text_to_speech.speak(message, TextToSpeech.QUEUE_FLUSH, parameters);
            }
        }
    }

    /**
     * Summary returned by evaluateTire. matched says a tire with the reading's serial was found,
     * and normal is the overall verdict including decompression and battery. decompressing is the
     * flag after the check, and checked holds only the pressure-and-temperature outcome.
     */
    public static class AlertResult {
        boolean matched;
        boolean normal;
        boolean decompressing;
        boolean checked;

        public AlertResult(boolean matched, boolean normal, boolean decompressing, boolean checked) {
            this.matched = matched;
            this.normal = normal;
            this.decompressing = decompressing;
            this.checked = checked;
        }

        public boolean getDecompressing() {
            return decompressing;
        }

        public boolean getNormal() {
            return normal;
        }

        public boolean getChecked() {
            return checked;
        }

        public boolean getMatched() {
            return matched;
        }
    }

    /**
     * When a message is produced, context must be the ServiceScan, because it is cast to reach the
     * shared handler and expiry map.
     */
    private static void announceAlert(final Context context, final TextToSpeech text_to_speech,
                                      final CarElementDO car_element,
                                      final CarSignalData car_signal_data, final GlobalParams.TireErrorType error_type) {
        int tireLocation = getTireLocation(car_element, car_signal_data);

        // ALL_TIRE_CORRECT is only spoken; it never reaches the notification and throttling code
        // below.
        if (error_type == GlobalParams.TireErrorType.ALL_TIRE_CORRECT) {
            speakAlert(text_to_speech, car_element, context.getString(R.string.all_tire_correct));
        } else {
            String warning_message;

            // Each listed CarType has its own message builder; the message is spoken and then, if
            // not null, notified below.
            if (car_element.CarType == 4.0) {
                TirePacketEncoder4 encoder = new TirePacketEncoder4(car_element);

                warning_message = encoder.buildVoiceMessage(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 2.0) {
                TwoWheelFrameEncoder encoder = new TwoWheelFrameEncoder(car_element);

                warning_message = encoder.getWarningVoice(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 3.1) {
                ThreeWheelFrameEncoder encoder = new ThreeWheelFrameEncoder(car_element);

                warning_message = encoder.getWarningVoice(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 3.2) {
                TirePacketEncoder3 encoder = new TirePacketEncoder3(car_element);

                warning_message = encoder.buildVoiceMessage(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 6.1) {
                TirePacketEncoder6 encoder = new TirePacketEncoder6(car_element);

                warning_message = encoder.buildVoiceMessage(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 6.2) {
                TirePacketBuilder encoder = new TirePacketBuilder(car_element);

                warning_message = encoder.buildVoiceMessage(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else if (car_element.CarType == 38.0) {
                MultiWheelFrameEncoder encoder = new MultiWheelFrameEncoder(car_element);

                warning_message = encoder.getWarningVoice(context, tireLocation, error_type);

                speakAlert(text_to_speech, car_element, warning_message);
            } else {
                switch (error_type) {
                    case BATTERY_ERROR: {
                        warning_message = MessageFormat.format(context.getString(R.string.battery_lower),
                                tireLocation);

                        speakAlert(text_to_speech, car_element, warning_message);
                    }
                    break;
                    // Both high and low pressure arrive here as PRESSURE_ERROR, so both use this
                    // one string.
                    case PRESSURE_ERROR: {
                        warning_message = MessageFormat.format(context.getString(R.string.pressure_over_max),
                                tireLocation);

                        speakAlert(text_to_speech, car_element, warning_message);
                    }
                    break;
                    case TEMPERATURE_ERROR: {
                        warning_message = MessageFormat.format(context.getString(R.string.temperature_over_max),
                                tireLocation);

                        speakAlert(text_to_speech, car_element, warning_message);
                    }
                    break;
                    case DECOMPRESSION_ERROR: {
                        warning_message = MessageFormat.format(context.getString(R.string.decompression_error),
                                tireLocation);

                        speakAlert(text_to_speech, car_element, warning_message);
                    }
                    break;
                    default: {
                        warning_message = null;
                    }
                    break;
                }
            }

            // Speech has already happened. From here only the notification is throttled, per
            // sensor serial, by the time stored in the expiry map.
            if (warning_message != null) {
                ServiceScan service_scan = (ServiceScan) context;
                Handler handler = service_scan.getHandler();
                HashMap<String, Long> expiry_times = service_scan.getExpiryTimes();
                boolean show_message = true;

                Long expiry_time = expiry_times.get(car_signal_data.serialNumber);

                if (expiry_time != null) {
                    long now = System.currentTimeMillis();

                    // A stored time in the future clears every pending callback and message on the
                    // service handler, not only this sensor's, and nothing is shown.
                    if (expiry_time > now) {
                        handler.removeCallbacksAndMessages(null);

                        return;
                    } else {
                        // Otherwise a notification shows only if more than 6200 ms have passed
                        // since the stored time. Stored 10000 and now 15000 gives 5000, so it is
                        // suppressed; now 17000 gives 7000, so it is shown.
                        long duration = now - expiry_time;

                        if (duration > 6200) {
                            show_message = true;
                        } else {
                            show_message = false;
                        }
                    }
                }

                if (show_message) {
                    final String final_warning_message = warning_message;

                    // The notification is posted now and again after 2200 ms. showNotification
                    // always uses the same id, so the repeat replaces the first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(context, car_signal_data.serialNumber, final_warning_message);
                        }
                    }, 2200);

                    showNotification(context, car_signal_data.serialNumber, warning_message);
                    // Recording now restarts the 6200 ms window for this serial, and the map is
                    // handed back through setExpiryTimes.
                    expiry_times.put(car_signal_data.serialNumber, System.currentTimeMillis());
                    service_scan.setExpiryTimes(expiry_times);
                }
            }
        }
    }

    /**
     * Context must be the ServiceScan whenever an alert is raised. A null car returns not matched
     * but normal, without touching the reading.
     */
    public static AlertResult evaluateTire(final Context context, final TextToSpeech text_to_speech, final CarElementDO car_element,
                                           final CarSignalData car_signal_data, Float front_tire_pressure, boolean is_low_battery) {
        if (car_element == null) {
            return new AlertResult(false, true, false, false);
        }

        boolean matched_location = false;
        // Starts from the flag left on the reading by an earlier call, so a reading already known
        // to be decompressing skips the check below.
        boolean decompressing = car_signal_data.decompressing;
        boolean is_normal = true;
        boolean is_tire_normal = true;

        // The loop does not stop at a match. A second tire with the same serial would see
        // is_normal from the first, and if that is false, its pressure and temperature checks are
        // skipped.
        for (TireElementDO tire_element : car_element.TireList) {
            boolean tmp_is_tire_status_okay = true;

            // Serials are compared case-sensitively here.
            if (tire_element.SerialNumber.equals(car_signal_data.serialNumber)) {
                // For CarType 3.2 and 2, locations up to 1 use the front limits; for every other
                // type, locations up to 2 do.
                if (car_element.CarType == 3.2 || car_element.CarType == 2.0) {
                    if (tire_element.Location <= 1) {
                        tmp_is_tire_status_okay =
                                is_normal &&
                                        checkPressure(context, text_to_speech, true, car_element, car_signal_data);
                        // Because of &&, a pressure breach skips checkTemperature in every branch,
                        // so one reading announces at most one of the two problems, pressure
                        // first.
                        is_tire_normal = tmp_is_tire_status_okay &&
                                checkTemperature(context, text_to_speech, true, car_element, car_signal_data);
                    } else {
                        tmp_is_tire_status_okay =
                                is_normal &&
                                        checkPressure(context, text_to_speech, false, car_element, car_signal_data);
                        is_tire_normal = tmp_is_tire_status_okay &&
                                checkTemperature(context, text_to_speech, false, car_element, car_signal_data);
                    }
                } else {
                    if (tire_element.Location <= 2) {
                        tmp_is_tire_status_okay =
                                is_normal &&
                                        checkPressure(context, text_to_speech, true, car_element, car_signal_data);
                        is_tire_normal = tmp_is_tire_status_okay &&
                                checkTemperature(context, text_to_speech, true, car_element, car_signal_data);
                    } else {
                        tmp_is_tire_status_okay =
                                is_normal &&
                                        checkPressure(context, text_to_speech, false, car_element, car_signal_data);
                        is_tire_normal = tmp_is_tire_status_okay &&
                                checkTemperature(context, text_to_speech, false, car_element, car_signal_data);
                    }
                }
                // Decompression is checked only when the caller passes a target pressure;
                // otherwise the tire's status is just the pressure and temperature result.
                if (front_tire_pressure != null) {
                    if (!decompressing) {
                        decompressing = checkDecompression(context, text_to_speech, front_tire_pressure, car_element, car_signal_data);

                        // && binds tighter than ?:, so this equals is_tire_normal &&
                        // !decompressing.
                        tmp_is_tire_status_okay = is_tire_normal && decompressing == false ? true : false;
                    } else {
                        // Nothing in this class clears decompressing once it is set, so the tire
                        // stays not okay for every later call with that reading object.
                        tmp_is_tire_status_okay = false;
                    }
                } else {
                    tmp_is_tire_status_okay = is_tire_normal;
                }

                // Low battery alone makes the reading abnormal, even when pressure, temperature
                // and decompression are fine.
                is_normal = tmp_is_tire_status_okay && !is_low_battery ? true : false;

                // All alerts for a serial share one expiry entry. A battery alert right after a
                // pressure alert finds about 0 ms elapsed, so it gets no notification.
                if (is_low_battery) {
                    announceAlert(context, text_to_speech, car_element, car_signal_data,
                            GlobalParams.TireErrorType.BATTERY_ERROR);
                }

                // The verdict is written into the tire element and onto the reading, whose alert
                // flag is its inverse.
                tire_element.IsStatusNormal = is_normal;
                car_signal_data.alert = !is_normal;
                matched_location = true;
            }
        }

        // When nothing matched, the result is not matched, normal, the incoming decompressing
        // flag, and checked.
        return new AlertResult(matched_location, is_normal, decompressing, is_tire_normal);
    }

    /**
     * Every alert uses the fixed id 812, so each new notification replaces the previous one
     * instead of stacking.
     */
    private static void showNotification(Context context, String serial_number, String warning_message) {
        NotificationManager notification_manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notification_manager == null) {
            // Service not supported.
            return;
        }

        PreferenceStore ps = PreferenceStore.getInstance(context);

        CarElementDO monitor_car_element = ps.getMonitorCarElement();
        // The alarm sound URI saved for the monitored car is read up front but applied only in the
        // pre-O branch; an empty value means no custom sound.
        String alarm_uri_string = monitor_car_element == null ? "" : ps.getAlarm(monitor_car_element.CarId);
        boolean alarm_uri_exists = !TextUtils.isEmpty(alarm_uri_string);
        Uri alarm_uri = alarm_uri_exists ? Uri.parse(alarm_uri_string) : null;

        Intent hide_intent = new Intent(context.getApplicationContext(), HomeActivity.class);
        hide_intent.putExtra("com.elsalia.broadcast.data.sensor.id", serial_number);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // sensor-id extra each time, so a tap opens HomeActivity with the latest serial. A
        // mutability flag is required when targeting API 31 or later.
        PendingIntent pending_intent =
                PendingIntent.getActivity(context.getApplicationContext(), 0, hide_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android O, sound, vibration and priority belong to the notification channel, so
        // this branch sets only text, icon, color and tap action under that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notification_builder =
                    new NotificationCompat.Builder(context, "com.saicmotor.tpms.app.notification");

            notification_builder.setContentText(warning_message);
            notification_builder.setAutoCancel(true);
            notification_builder.setSmallIcon(R.drawable.ic_notification_error);
            notification_builder.setColor(ContextCompat.getColor(context, R.color.notification_background));
            notification_builder.setContentIntent(pending_intent);

            notification_manager.notify(812, notification_builder.build());
        } else {
            NotificationCompat.Builder notification_builder =
                    new NotificationCompat.Builder(context, "com.saicmotor.tpms.app.notification");

            notification_builder.setSmallIcon(R.drawable.ic_notification_error);
            notification_builder.setColor(ContextCompat.getColor(context, R.color.notification_background));
            notification_builder.setContentText(warning_message);
            notification_builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notification_builder.setContentTitle(context.getString(R.string.app_name));
            notification_builder.setAutoCancel(true);
            notification_builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
            // The pattern alternates wait and vibrate durations in ms, starting with a 300 ms
            // wait.
            notification_builder.setVibrate(new long[]{300, 300, 300, 300, 300});
            notification_builder.setContentIntent(pending_intent);

            if (alarm_uri_exists) {
                notification_builder.setSound(alarm_uri, AudioManager.STREAM_RING);
            }

            notification_manager.notify(812, notification_builder.build());
        }
    }
}
