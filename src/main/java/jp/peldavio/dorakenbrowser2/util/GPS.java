/*
 * Obtains a position fix for a game session, reports it to a server, then sends the WebView to a
 * completion page. startGps refuses to run while the device allows mock locations. Otherwise it
 * stores the session id and WebView, shows a cancelable spinner, and registers this object for
 * updates from the network provider, falling back to GPS. Each onLocationChanged builds the
 * request URL into shared state and starts a background task. When that task finishes, it loads
 * the end page, dismisses the spinner and unregisters the listener.
 */
package jp.peldavio.dorakenbrowser2.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import jp.peldavio.dorakenbrowser2.R;

public class GPS implements LocationListener
{
    /**
     * Starts empty and is set only once mock locations are found disabled. It is appended as is to
     * both server URLs.
     */
    private String sessionid = "";
    /**
     * Written by onLocationChanged on the main thread and read later by doInBackground on a worker
     * thread.
     */
    private String requestUrl;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;
    private WebView webView;

    public void startGps(String sessionid, Context context, Context activity,
            WebView webView, int lang)
    {
        Util.setLocale(context, lang);
        Resources res = context.getResources();
        // Defaults to 1, so if the setting cannot be read the device is treated as allowing mock
        // locations and the alert is shown.
        float mock_location = 1;

        try
        {
            mock_location = Settings.Secure.getInt(
                    context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        if (mock_location == 1)
        {
            new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
                    .setTitle("PELDAVIO").setMessage(res
                                    .getString(R.string.gps_message1))
                    .setPositiveButton(res.getString(R.string.yes),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                        int whichButton)
                                {}
                            }).show();
        }
        else
        {
            this.sessionid = sessionid;
            this.webView = webView;

            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(res.getString(R.string.gps_message2));
            // Cancelling the spinner unregisters the listener, so no further fixes start requests.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    stopGps();
                }
            });
            progressDialog.show();

            // The network provider is preferred, and GPS is used only when it is disabled. With
            // neither provider enabled, the spinner is replaced by an alert.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                try
                {
                    // Zero minimum time and distance deliver every fix until stopGps runs, either
                    // after a request completes or on cancel.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, 0, this);
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
            }
            else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                try
                {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, 0, this);
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                progressDialog.dismiss();

                new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
                        .setTitle("PELDAVIO").setMessage(res
                                .getString(R.string.gps_message3))
                        .setPositiveButton(res.getString(R.string.yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton)
                                    {}
                                }).show();
            }
        }
    }

    private void stopGps()
    {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        String strLatitude = Double.toString(location.getLatitude());
        String strLongitude = Double.toString(location.getLongitude());

        // Coordinates are plain Double.toString text, so 35.5 and 139.25 become
        // latitude=35.5&longitude=139.25.
        requestUrl = "http://game-site.example/member/gps_sp.php?"
                + "PHPSESSID=" + sessionid + "&latitude=" + strLatitude + "&longitude=" + strLongitude;

        new sendGpsDataAsync().execute();
    }

    @Override
    public void onProviderDisabled(String provider)
    {}

    @Override
    public void onProviderEnabled(String provider)
    {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {}

    private class sendGpsDataAsync extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected final Object doInBackground(Object... request)
        {
            // The response is fetched only for its effect on the server, and onPostExecute ignores
            // it.
            String responseData = Util.sendRequest(requestUrl);
            return responseData;
        }

        @Override
        protected void onPostExecute(Object responseData)
        {
            // Runs on the UI thread, which is what allows the WebView and dialog to be touched
            // here.
            webView.loadUrl("http://game-site.example/member/gps_end.php?PHPSESSID=" + sessionid);
            progressDialog.dismiss();
            stopGps();
        }
    }
}
