/*
 * Runs one form-encoded web-service request off the UI thread and hands the parsed reply to a
 * Handler as a Message, with an optional progress dialog shown while it runs. The constructor
 * decides once whether the request goes online. In offline login mode or with no active network,
 * doInBackground skips the network and returns what 1, with an empty car list for car-list
 * requests. The Message's what field gives the outcome: 3 for a reply parsed by ParserType into
 * obj, 1 for no reply or offline, and 2 when an exception was thrown.
 */
package com.elsalia.tpms.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.saicmotor.tpms.app.R;

import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebServiceTask extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Message> {
    private boolean online = false;
    private final WeakReference<Context> contextRef; // weak reference of context
    private Handler resultHandler;
    private String progressMessage = "Receiving data...";
    private androidx.appcompat.app.AlertDialog progressDialog;

    /**
     * Offline login mode skips the network check and its toast, which leaves online false.
     */
    public WebServiceTask(Context context, Handler handler, androidx.appcompat.app.AlertDialog progressDialog, String message) {
        contextRef = new WeakReference<>(context);
        resultHandler = handler;
        progressMessage = message;
        this.progressDialog = progressDialog;

        String mode = PreferenceStore.getInstance(context).getLoginMode();
        if (!mode.equals("offline")) {
            online = checkNetwork();
        }
    }

    private void dismissProgressDialog() {
        Context context = contextRef.get();
        // The dialog is dismissed only while its Activity is still alive; a collected or
        // non-Activity context leaves it showing.
        if (context instanceof Activity && !((Activity) context).isDestroyed()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPostExecute(Message result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        if (resultHandler != null) {
            // dispatchMessage runs the handler at once on the UI thread instead of queueing the
            // message.
            resultHandler.dispatchMessage(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (isCancelled()) {
            dismissProgressDialog();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = contextRef.get();
        try {
            // The dialog layout must contain R.id.dialog_message; any failure here is logged and
            // the task still runs.
            if (progressDialog != null && context instanceof Activity && !((Activity) context).isDestroyed()) {
                progressDialog.show();
                TextView tvMessage = (TextView) progressDialog.findViewById(R.id.dialog_message);
                tvMessage.setText(progressMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkNetwork() {
        final Context mContext = contextRef.get();
        if (mContext == null) return false;

        // Needs an active network that reports connected; otherwise the user sees a toast, once,
        // at construction.
        NetworkInfo nwi = ((ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (nwi != null && nwi.isConnected()) {
            return true;
        }
        Toast.makeText(mContext.getApplicationContext(), R.string.network_service_hint, Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    protected Message doInBackground(WebServiceDO.WebServiceFuncDO... params) {
        Message mesg = new Message();
        try {
            if (online) {
                // The service host setting, when set, replaces the host of the address.
                String host = PreferenceStore.getInstance(contextRef.get()).getServiceHost();
                if (!TextUtils.isEmpty(host)) {
                    params[0].WebServiceUrl = params[0].WebServiceUrl.replaceFirst("//[^/]+/", "//" + host + "/");
                }
                HttpPost httpPost = new HttpPost(params[0].WebServiceUrl);
                HttpClient httpClient = null;

                // Only params[0] is used, and its parameters become a UTF-8 form body.
                if (params[0].lstParams != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params[0].lstParams, "UTF-8"));
                }
                String jsonString = null;

                HttpParams httpParams = new BasicHttpParams();
                // Sets 30-second limits for connecting and for waiting on data.
                int timeoutConnection = 30 * 1000;
                HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
                int timeoutSocket = 30 * 1000;
                HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

                httpClient = new DefaultHttpClient(httpParams);
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity he = response.getEntity();

                // The POST is sent in every online case. For method 0 its body is left unread, and
                // a separate UrlGetRequest to the same URL and parameters supplies the reply.
                if (params[0].WebServiceMethod == 0) {
                    UrlGetRequest requester = new UrlGetRequest(params[0].WebServiceUrl, params[0].lstParams);
                    jsonString = requester.execute();
                } else {
                    jsonString = EntityUtils.toString(he, "UTF-8");
                }
                // The client is shut down only after the reply has been read.
                httpClient.getConnectionManager().shutdown();

                if (jsonString != null) {
                    mesg.what = 3;

                    // Parser types not listed here leave obj null while what stays 3.
                    switch (params[0].ParserType) {
                        case parser_Member_Register:
                            mesg.obj = new WebServiceJsonParser().parseSubmitDO(jsonString);
                            break;
                        case parser_Member_Login:
                            mesg.obj = new WebServiceJsonParser().parseLoginDO(jsonString);
                            break;
                        case parser_Car_List:
                            mesg.obj = new WebServiceJsonParser().parseCarDO(jsonString);
                            break;
                        case parser_Car_Setting:
                        case parser_Upload_Image:
                        case parser_Member_Reset_Password:
                        case parser_All_Car_Setting:
                            mesg.obj = new WebServiceJsonParser().parseBaseDO(jsonString);
                            break;
                    }

                } else {
                    mesg.what = 1;
                }
            } else {
                // An offline car-list request gets an empty, successful car list so the caller can
                // go on; other types return a null obj.
                switch (params[0].ParserType) {
                    case parser_Car_List:
                        String emptyReply = "{'ResponseCode':200,'Message':'OK','ResponseData':{'CarList':[],'DataVersion':0}}";
                        mesg.obj = new WebServiceJsonParser().parseCarDO(emptyReply);
                        break;
                }
                mesg.what = 1;
            }

        } catch (Exception e) {
            // Any failure, from connecting to parsing, gives what 2.
            mesg.what = 2;
        }

        return mesg;
    }
}
