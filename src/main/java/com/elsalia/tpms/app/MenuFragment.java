/*
 * Drives the drawer menu: it shows the member's email, builds the car list recycler and wires the
 * settings, add, import and logout actions to the host MainActivity. The car list arrives through
 * updateCarList, which needs rootView from setupViews, and is then shared with CarListAdapter so
 * that later updates refill it in place. Item clicks, the add button and deletes reach the host
 * through the Handler given to setHandler, which is called at once through dispatchMessage with
 * what codes 1, 2 and 4. Importing offline cars saves each car to the host and uploads its
 * picture; CarSyncHandler's reply then requests the car list again and passes it to
 * CarRefreshHandler.
 */
package com.elsalia.tpms.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.carlist.CarListAdapter;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu with the car list and the account actions.
 */

public class MenuFragment extends BaseFragment implements CarListAdapter.OnCarActionListener {

    private RecyclerView menuRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private CarListAdapter carListAdapter;
    /**
     * The list the adapter displays. After its first assignment in updateCarList it is refilled in
     * place, never replaced, so the adapter and deleteCar always work on the same object.
     */
    private List<WebServiceDO.CarElementDO> carList;
    /**
     * Host handler set through setHandler; while it is null, item clicks, the add button and
     * deletes send nothing to the host.
     */
    private Handler handler = null;
    /**
     * Filled from the stored login mode in setupViews, which overwrites any value passed earlier
     * to setLoginType.
     */
    private String loginType;

    /**
     * Kept so updateCarList can find the recycler, which means updateCarList has to run after
     * setupViews.
     */
    private View rootView;

    /**
     * Handles the car list reply that CarSyncHandler requests, and moves the entry whose CarId
     * equals the held car's to the front through putCarFirst.
     */
    private static class CarRefreshHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while a web call still holds this
         * handler; get() then returns null and the reply is ignored.
         */
        private WeakReference<MainActivity> activityRef;
        private WebServiceDO.CarElementDO car;

        CarRefreshHandler(MainActivity activity, WebServiceDO.CarElementDO car) {
            activityRef = new WeakReference<>(activity);
            this.car = car;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first, so any callback or handleMessage still runs. The list
            // is only read when msg.obj is set and the activity is still there, and obj is
            // expected to be a CarDO.
            super.dispatchMessage(msg);
            MainActivity activity = activityRef.get();
            if (msg.obj != null && activity != null) {
                WebServiceDO.CarDO carData = (WebServiceDO.CarDO)msg.obj;
                List<WebServiceDO.CarElementDO> carList = carData.ResponseData.CarList;
                for (WebServiceDO.CarElementDO c : carList) {
                    // The entry from the reply, not the held car, is put first, so the host gets
                    // the fresh data for that car.
                    if (this.car.CarId.equals(c.CarId)) {
                        activity.putCarFirst(c);
                    }
                }
            }
        }
    }

    /**
     * Reacts to any uploadPhoto reply, whatever the message holds, by requesting the member's car
     * list again, unless the activity is gone. That reply is handled by a CarRefreshHandler for
     * the same car.
     */
    private static class CarSyncHandler extends Handler {
        private WeakReference<MainActivity> activityRef;
        private WebServiceDO.CarElementDO car;

        CarSyncHandler(MainActivity activity, WebServiceDO.CarElementDO car) {
            activityRef = new WeakReference<>(activity);
            this.car = car;
        }

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            PreferenceStore store = PreferenceStore.getInstance(activity);
            WebServiceCaller sc = new WebServiceCaller();
            // The new handler carries the same car, so the list fetched again can be matched to it
            // by CarId.
            sc.getCarList(activity, new CarRefreshHandler(activity, this.car), store.getMemberEmail(), 0, activity.getLoadingDialog());
        }
    }

    @Override
    protected boolean hasData() {
        // Returns false and loadData does nothing; the car list is supplied from outside through
        // updateCarList.
        return false;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup viewGroup, Bundle bundle) {
        // Inflated without a parent view, so layout attributes that need a parent are not applied
        // to the root.
        return inflater.inflate(R.layout.menu_list, null);
    }

    /**
     * Refreshes the car list adapter.
     */
    public void refreshAdapter() {
        carListAdapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setupViews(View view) {
        rootView = view;
        // Returning true consumes every touch that reaches the root and that no child has handled,
        // so such touches stop at the drawer.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // The settings entry is hidden in portrait. Its click handler below is still set, so it
        // can only be reached in other orientations.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.findViewById(R.id.drawer_toSetting).setVisibility(View.GONE);
        }

        view.findViewById(R.id.drawer_toSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getHostActivity()).closeMenu();
                // The selected car is read when the entry is tapped, not when the views are built.
                SettingFragment fragment = SettingFragment.newInstance(((MainActivity) getHostActivity()).getSelectedCar());
                replaceFragment(fragment);
            }
        });

        ImageButton addBtn = view.findViewById(R.id.btnAdd);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dispatchMessage runs the host handler at once on this thread instead of
                // queueing. The host therefore handles what=2 before notifyCarDataChanged runs.
                if (handler != null) {
                    Message message = new Message();
                    message.what = 2;
                    handler.dispatchMessage(message);
                }
                ((MainActivity)getHostActivity()).notifyCarDataChanged();
            }
        });

        // upBtn and btnInto look up the same id, so both refer to the one import button; upBtn is
        // final so the click handler can hide it.
        final ImageButton upBtn = view.findViewById(R.id.btnInto);
        ImageButton btnInto = view.findViewById(R.id.btnInto);
        btnInto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceStore store = PreferenceStore.getInstance(getAppContext());
                // The import runs only while the store reports offline cars; with none, the click
                // only calls notifyCarDataChanged.
                if (store.getOfflineCarCount() > 0) {
                    WebServiceDO.CarDO carData = store.getOfflineCarData();
                    List<WebServiceDO.CarElementDO> carList = carData.ResponseData.CarList;
                    for (int i = 0; i<carList.size(); i++) {
                        WebServiceDO.CarElementDO car = carList.get(i);
                        ((MainActivity) getHostActivity()).saveCar(car);
                        String url = car.Picture;
                        // A picture is uploaded only when Picture is neither null nor empty, and
                        // each upload starts the CarSyncHandler chain that ends in putCarFirst for
                        // that car.
                        if (url != null && !url.equals("")) {
                            uploadPicture(car, ((MainActivity) getHostActivity()));
                        }
                        ((MainActivity)getHostActivity()).notifyCarDataChanged();
                    }
                    // After the loop, the offline data is saved back with an empty car list and
                    // the current time in milliseconds as DataVersion, and the import button is
                    // hidden.
                    carData.ResponseData.DataVersion = System.currentTimeMillis();
                    carData.ResponseData.CarList.clear();
                    store.saveOfflineCarData(carData);
                    upBtn.setVisibility(View.GONE);
                    // A notice with one button: the 0 and null leave out the second button.
                    buildAlertDialogRes(0, R.string.note_title, R.string.import_data,
                            R.string.confrim, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, 0, null).show();
                }
                ((MainActivity)getHostActivity()).notifyCarDataChanged();
            }
        });

        Button btnLogout = view.findViewById(R.id.btnLogout);
        PreferenceStore store = PreferenceStore.getInstance(getAppContext());
        TextView tv = rootView.findViewById(R.id.tvEmail);
        tv.setText(store.getMemberEmail());

        loginType = store.getLoginMode();
        // Offline mode turns logout into a return to HomeActivity that clears member info. Other
        // modes clear login data, go to LoginActivity, and show the import button only while
        // offline cars exist.
        if (loginType.equals("offline")) {
            upBtn.setVisibility(View.GONE);
            btnLogout.setText(R.string.returnHome);
            // bt and btnLogout look up the same id, so this listener belongs to the button
            // relabelled above.
            Button bt = view.findViewById(R.id.btnLogout);
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceStore store = PreferenceStore.getInstance(getAppContext());
                    store.clearMemberInfo();
                    Intent intent = new Intent();
                    intent.setClass(getHostActivity(), HomeActivity.class);
                    getHostActivity().startActivity(intent);
                    getHostActivity().finish();
                }
            });
        } else {
            if (store.getOfflineCarCount() > 0) {
                upBtn.setVisibility(View.VISIBLE);
            } else {
                upBtn.setVisibility(View.GONE);
            }
            Button bt = view.findViewById(R.id.btnLogout);
            bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PreferenceStore store = PreferenceStore.getInstance(getAppContext());
                            store.clearLoginData();
                            Intent intent = new Intent();
                            intent.setClass(getHostActivity(), LoginActivity.class);
                            getHostActivity().startActivity(intent);
                            getHostActivity().finish();
                        }
                    }
            );
        }

        // The recycler is set up here only when a list is already held, for example when the views
        // are built again after updateCarList ran; otherwise updateCarList does it on its first
        // call.
        if (carList != null) {
            menuRecycler = rootView.findViewById(R.id.recycler_view_menu);
            menuRecycler.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(getAppContext());
            menuRecycler.setLayoutManager(layoutManager);

            carListAdapter = new CarListAdapter(carList);
            carListAdapter.setListener(this);
            menuRecycler.setAdapter(carListAdapter);
        }
    }

    /**
     * Overwritten by the stored login mode the next time setupViews runs.
     */
    public void setLoginType(String type) {
        this.loginType = type;
    }

    /**
     * Sends the car's Picture for its CarId along with the member email; the CarSyncHandler reply
     * starts a fresh car list request for the same car.
     */
    private void uploadPicture(WebServiceDO.CarElementDO car, MainActivity activity) {
        PreferenceStore store = PreferenceStore.getInstance(activity);
        if (activity != null) {
            WebServiceCaller carApi = new WebServiceCaller();
            carApi.uploadPhoto(activity, new CarSyncHandler(activity, car), car.CarId, car.Picture, "0", store.getMemberEmail(), ((MainActivity)getHostActivity()).getLoadingDialog());
        }
    }

    /**
     * The first call sets up the recycler and gives the adapter the response's own list. Later
     * calls refill that same list with the new one. refreshAdapter needs an adapter, so it
     * requires this call or a non-null carList in setupViews first.
     */
    public void updateCarList(WebServiceDO.CarDO carData) {
        if (this.carList == null) {
            this.carList = carData.ResponseData.CarList;
            menuRecycler = rootView.findViewById(R.id.recycler_view_menu);
            menuRecycler.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getAppContext());
            menuRecycler.setLayoutManager(layoutManager);

            carListAdapter = new CarListAdapter(this.carList);
            carListAdapter.setListener(MenuFragment.this);
            menuRecycler.setAdapter(carListAdapter);
        } else {
            // The copy is taken before clear(), so if the reply's list is the very list held here,
            // its items survive: with three cars, three are copied, the list is emptied and the
            // three are added back.
            List<WebServiceDO.CarElementDO> cars = new ArrayList<>(carData.ResponseData.CarList);
            this.carList.clear();
            this.carList.addAll(cars);
            carListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDeleteClick(final int position) {
        buildAlertDialogRes(0, R.string.note_title, R.string.delete_message,
                R.string.confrim, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteCar(carList, position);
                    dialog.dismiss();
                }
            }, R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
    }

    /**
     * Works on the stored car data, not the displayed list. The car at position is found there by
     * CarId and removed, its tire serial keys are dropped, the data is saved with a new version,
     * and only then is the displayed entry removed.
     */
    private void deleteCar(List<WebServiceDO.CarElementDO> carList, int position) {
        PreferenceStore store = PreferenceStore.getInstance(getAppContext());
        WebServiceDO.CarDO cdo = store.getCarData();
        WebServiceDO.CarElementDO element = null;
        for (WebServiceDO.CarElementDO c : cdo.ResponseData.CarList) {
            // The displayed car at position supplies only its CarId; if no stored car matches,
            // nothing is changed, saved or sent.
            if (c.CarId.equals(carList.get(position).CarId)) {
                element = c;
                break;
            }
        }
        if (element != null) {
            boolean status = cdo.ResponseData.CarList.remove(element);
            if (status) {
                if (!element.TireList.isEmpty()) {
                    for (WebServiceDO.TireElementDO tedo : element.TireList) {
                        // Each tire's SerialNumber serves as a store key and is removed along with
                        // the car.
                        store.removeKey(tedo.SerialNumber);
                    }
                }
                // One time stamp goes into both the saved data and the server sync, so the two
                // carry the same DataVersion.
                long version = System.currentTimeMillis();
                cdo.ResponseData.DataVersion = version;
                store.saveCarData(cdo);
                // Only the first displayed entry with that CarId is removed.
                for (int i = 0; i < carList.size(); i++) {
                    if (carList.get(i).CarId.equals(element.CarId)) {
                        carList.remove(i);
                        break;
                    }
                }
                Gson gson = new Gson();
                WebServiceCaller sc = new WebServiceCaller();
                // The whole remaining ResponseData is sent as JSON; the null handler means no
                // reply is handled here.
                sc.syncAllCarSettings(getHostActivity(), null, store.getMemberEmail(), version, "0", gson.toJson(cdo.ResponseData));
                if (handler != null) {
                    Message msg = new Message();
                    // what=4 is sent only after a stored car was found and removed, and after both
                    // lists have changed.
                    msg.what = 4;
                    handler.dispatchMessage(msg);
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // With no handler set nothing happens, and notifyCarDataChanged is not called either. Otherwise the
        // car is sent as msg.obj with what=1.
        if (handler != null) {
            Message msg = new Message();
            msg.obj = carList.get(position);
            msg.what = 1;
            handler.dispatchMessage(msg);
            ((MainActivity) getHostActivity()).notifyCarDataChanged();
        }
    }

    /**
     * The handler gets what 1 with the picked car in obj, what 2 from the add button and what 4
     * after a delete. Each message runs at once through dispatchMessage on the caller's thread.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
