/*
 * Measures ping, download speed and upload speed in turn and shows each result in its own text
 * view. A click on the start button checks the connection and, when not on Wi-Fi, asks for
 * confirmation before calling startTest. startTest clears the results and starts PingTask, whose
 * onPostExecute starts DownloadTask, whose completion callback starts UploadTask. The static tasks
 * reach the fragment's views and activity only through one shared WeakReference, and they post
 * view changes to the UI thread. A run ends with the start button enabled again once the upload
 * completes or the download or upload fails; a failed ping only leaves its result at "-", and the
 * chain goes on.
 */
package com.alreria.wifidetective.fragment;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class SpeedTestFragment extends Fragment {

    /**
     * Filled in onCreateView and read directly by the nested tasks through the fragment reference,
     * so they must be set before any task runs.
     */
    private TextView downloadView, uploadView, pingView, progressText;

    private Button startButton;
    private ProgressBar progressBar;
    private LinearLayout progressLayout;

    /**
     * Captured once in onCreateView; every task uses it for runOnUiThread and string lookups, and
     * startTest refuses to run while it is null.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);

        progressLayout = rootView.findViewById(R.id.linearLayout_progress);
        progressBar = rootView.findViewById(R.id.progressBar_speedTest);
        pingView = rootView.findViewById(R.id.textView_ping);
        downloadView = rootView.findViewById(R.id.textView_download);
        uploadView = rootView.findViewById(R.id.textView_upload);
        progressText = rootView.findViewById(R.id.textView_progressBarText);
        startButton = rootView.findViewById(R.id.button_startTest);

        // When getActivity() yields null, the view is returned with no click listener and no resizing, so
        // the start button does nothing.
        activity = this.getActivity();
        if (activity == null) {
            return rootView;
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: with no connection a toast is shown; with a connection
                // whose type label is anything but exactly "Wifi" (including "" when no
                // ConnectivityManager exists) the warning dialog decides; only on Wi-Fi does the
                // test start at once.
                if (!NetworkUtils.isConnected(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.toast_dont_have_connection), Toast.LENGTH_SHORT).show();
                    return;
                } else if(!NetworkUtils.getConnectionType(activity).equals("Wifi")){
                    showCellularWarning();
                    return;
                }
                startTest();
            }
        });

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        // Makes the button a square with a side of 3/10 of the display width, dividing first: a
        // width of 1085 gives 1085/10 = 108, times 3 = 324 pixels, so the remainder is dropped.
        startButton.setLayoutParams(new LinearLayout.LayoutParams(size.x/10*3, size.x/10*3));

        return rootView;
    }

    /**
     * Shows a confirmation dialog before testing over a non-Wi-Fi connection. It cannot be
     * cancelled by back or an outside tap, so only its two buttons close it; OK closes it and
     * starts the test, Cancel only closes it.
     */
    private void showCellularWarning(){
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_text_yes_no);

        TextView dialogText = dialog.findViewById(R.id.textView);
        Button dialogCancel = dialog.findViewById(R.id.button_cancel);
        Button dialogOk = dialog.findViewById(R.id.button_ok);
        dialogText.setText(activity.getString(R.string.dialog_are_you_sure_with_cellular));

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startTest();
            }
        });

        dialog.show();
    }

    private void startTest() {
        if (activity == null) {
            return;
        }

        // Disabling the button keeps a second chain from starting while one is running; only the
        // upload completion or a download or upload error enables it again.
        startButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
        pingView.setText("-");
        downloadView.setText("-");
        uploadView.setText("-");

        // The tasks hold the fragment only weakly, so a running test does not by itself keep the
        // fragment reachable. A stage or handler that finds it gone does nothing.
        WeakReference<SpeedTestFragment> fragmentReference = new WeakReference<>(this);
        new PingTask(fragmentReference).execute();
    }

    static class PingTask extends AsyncTask<Void, Integer, String> {

        /**
         * Stays 0 when the command or the parsing fails, and 0 is the value onPostExecute treats
         * as no result.
         */
        private int pingMs = 0;
        private final WeakReference<SpeedTestFragment> fragmentRef;

        PingTask(WeakReference<SpeedTestFragment> weakReference) {
            this.fragmentRef = weakReference;
        }

        protected String doInBackground(Void... voids) {
            final SpeedTestFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            // doInBackground runs on a worker thread, so the label change is posted to the UI
            // thread.
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.progressText.setText(R.string.testing_ping);
                }
            });

            try {
                String command = "/system/bin/ping -c 5 " + System.getProperty("ping.host", "8.8.8.8");
                Process pingProcess = Runtime.getRuntime().exec(command);
                // The output is read only after the process ends, and only its final line is kept.
                pingProcess.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

                // With no output the line stays empty: lastIndexOf gives -1, indexOf from -1 gives
                // -1, and substring(0, -1) throws, which is caught below and leaves pingMs at 0.
                String lastLine = "";
                String currentLine;

                while ((currentLine = reader.readLine()) != null) {
                    lastLine = currentLine;
                }
                reader.close();
                pingProcess.destroy();

                // Take the number between the last '=' of the final output line and the next '/'
                lastLine = lastLine.replace(" ", "");
                int lastEqualSign = lastLine.lastIndexOf("=");
                int firstSlash = lastLine.indexOf("/", lastEqualSign);

                // For a final line "rtt min/avg/max/mdev = 12.3/15.0/18.2/2.1 ms", removing spaces
                // gives "...mdev=12.3/15.0/...", so "12.3" is taken and cast to 12.
                pingMs = (int) Double.parseDouble(lastLine.substring(lastEqualSign + 1, firstSlash));

            } catch (Exception exception) {
                NetworkUtils.logError(true, "while getting ping -> " + exception.getMessage());
            } catch (Error error) {
                NetworkUtils.logError(false, "while getting ping -> " + error.getMessage());
            }

            return String.valueOf(pingMs);
        }

        /**
         * Runs on the UI thread, so runOnUiThread applies the update at once.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final SpeedTestFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // A result of 0 leaves the "-" set by startTest; a sub-millisecond ping also truncates
            // to 0 and shows "-".
            if (pingMs != 0) {
                fragment.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.pingView.setText(String.valueOf(pingMs));
                    }
                });
            }

            // The download starts whatever the ping result was, reusing the same weak reference.
            new DownloadTask(fragmentRef).execute();
        }
    }

    /**
     * Downloads from the server for a fixed time. Results reach the UI only through the listener
     * callbacks; onPostExecute adds nothing.
     */
    static class DownloadTask extends AsyncTask<Void, Integer, String> {

        /**
         * Set just before the download starts; onProgress measures elapsed time from it.
         */
        private long startTime = 0;
        private final WeakReference<SpeedTestFragment> fragmentRef;

        DownloadTask(WeakReference<SpeedTestFragment> weakReference) {
            this.fragmentRef = weakReference;
        }

        protected String doInBackground(Void... voids) {
            final SpeedTestFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.progressText.setText(R.string.testing_downloadSpeed);
                }
            });

            final SpeedTestSocket speedtestSocket = new SpeedTestSocket();

            speedtestSocket.addSpeedTestListener(new ISpeedTestListener() {

                @Override
                public void onProgress(float percent, SpeedTestReport report) {
                    // Progress is elapsed time as a share of 10,000 ms, the duration passed to
                    // startFixedDownload: 2,500 ms elapsed gives 2500 * 100 / 10000 = 25.
                    final int progress = (int)((System.currentTimeMillis() - startTime) * 100 / 10000);
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.progressBar.setProgress(progress);
                        }
                    });
                }

                @Override
                public void onCompletion(final SpeedTestReport report) {
                    // The socket is stopped and closed before the fragment check, so it is
                    // released even when the fragment is gone.
                    speedtestSocket.forceStopTask();
                    speedtestSocket.closeSocket();
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }

                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.progressBar.setProgress(100);
                            fragment.downloadView.setText(formatMbps(report.getTransferRateBit()));
                        }
                    });

                    // Only a completed download goes on to the upload; the error path below ends
                    // the chain.
                    new UploadTask(fragmentRef).execute();
                }

                @Override
                public void onError(SpeedTestError error, String errorMessage) {
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    // On failure the download result goes back to "-", progress is hidden and the
                    // button is enabled; no upload follows. The message is logged after the reset
                    // is posted.
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.progressBar.setProgress(0);
                                    fragment.downloadView.setText("-");
                                    fragment.progressLayout.setVisibility(View.INVISIBLE);
                                    fragment.startButton.setEnabled(true);
                                }
                            });
                        }
                    });
                    NetworkUtils.logError(false, "while downloading: " + errorMessage);
                }
            });

            startTime = System.currentTimeMillis();
            // The 10 * 1000 duration is the same 10,000 used as the divisor in onProgress.
            speedtestSocket.startFixedDownload(server() + "/100M.iso", 10 * 1000);

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Mirrors DownloadTask for the upload stage and ends the chain: its completion and error
     * callbacks both restore the idle state.
     */
    static class UploadTask extends AsyncTask<Void, Integer, String> {

        private long startTime = 0;
        private final WeakReference<SpeedTestFragment> fragmentRef;

        UploadTask(WeakReference<SpeedTestFragment> weakReference) {
            this.fragmentRef = weakReference;
        }

        protected String doInBackground(Void... voids) {
            final SpeedTestFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            fragment.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.progressText.setText(R.string.testing_uploadSpeed);
                    // The download left the bar at 100, so it is reset before the upload reports
                    // progress.
                    fragment.progressBar.setProgress(0);
                }
            });

            final SpeedTestSocket speedtestSocket = new SpeedTestSocket();

            // Chunk size for the upload, passed to the library before the transfer starts.
            speedtestSocket.setUploadChunkSize(65535);

            speedtestSocket.addSpeedTestListener(new ISpeedTestListener() {

                public void onProgress(float percent, SpeedTestReport report) {
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the download, elapsed time is taken when the posted code runs
                            // on the UI thread, not when the callback fires.
                            final int progress = (int)((System.currentTimeMillis() - startTime) * 100 / 10000);
                            fragment.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.progressBar.setProgress(progress);
                                }
                            });
                        }
                    });
                }

                public void onCompletion(SpeedTestReport report) {
                    speedtestSocket.forceStopTask();
                    speedtestSocket.closeSocket();

                    // The speed is formatted before the fragment check, on the callback's thread.
                    final String uploadSpeed = formatMbps(report.getTransferRateBit());
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ends with the upload result shown, the label cleared, the bar at 0,
                            // progress hidden and the button enabled for the next run.
                            fragment.progressBar.setProgress(100);
                            fragment.uploadView.setText(uploadSpeed);
                            fragment.progressText.setText("");
                            fragment.progressBar.setProgress(0);
                            fragment.progressLayout.setVisibility(View.INVISIBLE);
                            fragment.startButton.setEnabled(true);
                        }
                    });
                }

                // Resets only the upload result to "-"; the ping and download results already
                // shown remain.
                public void onError(SpeedTestError error, String errorMessage) {
                    final SpeedTestFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    fragment.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.progressBar.setProgress(0);
                                    fragment.uploadView.setText("-");
                                    fragment.progressLayout.setVisibility(View.INVISIBLE);
                                    fragment.startButton.setEnabled(true);
                                }
                            });
                        }
                    });
                    NetworkUtils.logError(false, "while uploading: " + errorMessage);
                }
            });

            startTime = System.currentTimeMillis();
            // Uses 10 * 1000000 as the upload size and 10 * 1000 as the duration, the same 10,000
            // that onProgress divides by.
            speedtestSocket.startFixedUpload(server() + "/", 10 * 1000000, 10 * 1000);

            return null;
        }
    }

    /**
     * Base URL of the download and upload server, set by the system property speedtest.server.
     */
    private static String server() {
        // Callers append "/100M.iso" or "/", so the value is used without a trailing slash.
        return System.getProperty("speedtest.server", "http://ipv4.ikoula.testdebit.info");
    }

    /**
     * Turns bits per second into megabits per second with two decimals, using HALF_DOWN:
     * 12,345,678 gives 12.35, but an exact tie such as 12,345,000 (12.345) gives 12.34; zero gives
     * "0.00".
     */
    private static String formatMbps(BigDecimal bitsPerSecond) {
        return bitsPerSecond.divide(new BigDecimal(1000 * 1000), 2, RoundingMode.HALF_DOWN) + "";
    }
}
