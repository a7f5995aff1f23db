/*
 * Lists the text log files in the app's log directory, newest first, and uploads one when the user
 * taps it. onResume rebuilds the list each time the screen returns. A tap stores the file path in
 * logPath and starts LogSendTask, which zips and Base64-encodes the file, wraps it in a
 * DeviceLogRequest with device and terminal details, and posts it through LogReporter off the main
 * thread. Back on the main thread the result is parsed as a ServiceResponse. A true status deletes
 * the text file and its zip and reloads the list, while every other outcome shows a failure
 * message in the single dialog field.
 */
package ir.co.meldavo.pos.view.setting;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.DialogFactory;
import app.dialogs.DialogHost;

import app.devicelog.DeviceLogRequest;
import app.devicelog.ServiceResponse;

import app.settings.AppPreferences;

import app.ui.ProgressHelper;

import app.util.FileUtils;

import logfiles.LogFileItem;

import listener.ItemClickListener;
import decoration.DividerDecoration;

import com.google.gson.Gson;

import holders.BaseViewHolder;

import model.ItemModel;

import logviews.LogViewHolder;

import logging.AppLogger;

import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;
import ir.co.meldavo.pos.view.base.ASettingActivity;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import logreport.LogReporter;

import archive.ZipUtil;

import calendar.CalendarConverter;
import calendar.DateInput;

import navigation.ActivityNavigator;

import device.DeviceInfo;

import storage.AppStoragePaths;

public class LogListActivity extends ASettingActivity implements
        ItemClickListener,DialogHost.DialogCallback {

    /**
     * loadLogFiles replaces this list rather than clearing it; the adapter reads the field on each
     * call, so it sees the current list.
     */
    private ArrayList<ItemModel>    logItems = new ArrayList<>();
    private int layoutMode;
    /**
     * The one message dialog currently shown; each new dialog first dismisses the previous one
     * through dismissDialog.
     */
    private Dialog dialog;

    /**
     * Full path of the last tapped file, set in onItemClick and used after the upload to delete
     * that file and its zip.
     */
    private String          logPath;
    private RecyclerView                             recyclerView;
    private LogAdapter                        logAdapter;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
    }



    /**
     * Does nothing when no dialog exists yet or when it is already hidden.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing())
            dialog.dismiss();
    }


    /**
     * Rebuilds logItems from the log directory and refreshes the list; a missing directory leaves
     * the list empty.
     */
    private void loadLogFiles(){
        logItems = new ArrayList<>();
        String directoryPath = AppStoragePaths.LOG_DIRECTORY;
        File directory = new File(directoryPath);
        if(directory.exists()){
            File[] files = directory.listFiles();
            // newest files first
            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    // The arguments are swapped, f2 before f1, to sort by last-modified time in
                    // descending order.
                    return Long.compare(f2.lastModified(), f1.lastModified());
                } });
            int count = 0;
            for(File file :files){
                // Only regular files whose extension equals .txt, in any letter case, are shown,
                // so zips left beside them are skipped. Example: a.txt (newest), a.zip and c.txt
                // give items 0 a.txt and 1 c.txt.
                if (file.isFile() && FileUtils.getFileExtension(file).equalsIgnoreCase(".txt")) {
                    // count numbers only the kept files, so ids run 0, 1, 2 and on without gaps,
                    // even when other files are skipped.
                    logItems.add(new LogFileItem(count, count, file.getName(), -1));
                    count++;
                }
            }
        }

        logAdapter.notifyDataSetChanged();
    }


    private void setupToolbar(){
        setToolbarTitle(getString(R.string.setting));
        setupToolbarIcon(toolbar,R.drawable.ic_setting);

        // Routes the toolbar back icon through ActivityNavigator.navigateBack, the same call
        // onBackPressed uses.
        backButton = toolbar.findViewById(R.id.toolbar_iv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.navigateBack(LogListActivity.this, null);
            }
        });
    }


    private void initViews(){
        recyclerView = findViewById(R.id.recyclerView);
        // The recycler view gets a vertical linear layout, dividers and a LogAdapter that reads
        // logItems.
        if(recyclerView!=null){
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            DividerDecoration divider = new DividerDecoration(Application.getContext());
            recyclerView.addItemDecoration(divider);
            recyclerView.setLayoutManager(layoutManager);
            logAdapter = new LogAdapter();
            recyclerView.setAdapter(logAdapter);
        }

        setupToolbar();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onItemClick(ItemModel item) {
        // Items come only from loadLogFiles, so each one is a LogFileItem.
        LogFileItem fileItem = (LogFileItem) item;
        logPath = AppStoragePaths.LOG_DIRECTORY + "/" + fileItem.getFileName();
        // The upload runs on the AsyncTask background thread with the file name; logPath has to be
        // set first because onPostExecute deletes by it.
        new LogSendTask().execute(fileItem.getFileName());

    }

    @Override
    public Dialog createDialog(Bundle args) {
        return null;
    }


    @Override
    public void onBackPressed() {
        ActivityNavigator.navigateBack(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLogFiles();
        timeoutEnabled = false;
        cancelTimeout();
    }

    private class LogSendTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is a file name inside the log directory, and the zip is written next
                // to it.
                String zipDirectoryPath = AppStoragePaths.LOG_DIRECTORY +"/" + params[0];
                // The zip name keeps only the text before the first dot: app_log.txt gives
                // app_log.zip, and a.b.txt gives a.zip. onPostExecute splits logPath at its first
                // dot to find the zip again.
                String zipPath =AppStoragePaths.LOG_DIRECTORY +"/" +  params[0].split("\\.")[0] + ".zip";
                ZipUtil.zip(new String[]{new File(zipDirectoryPath).getAbsolutePath()}, zipPath);
                // The whole zip is read and encoded as Base64 text for the JSON body.
                String strBase64 = FileUtils.encodeFileBase64(zipPath);

                Calendar calendar = Calendar.getInstance();
                long t=System.currentTimeMillis();
                calendar.setTimeInMillis(t);

                DateInput dateInput = CalendarConverter.convert(Application.getContext(), calendar);

                DateFormat df = new SimpleDateFormat("HHmmss");
                Date today = new Date();
                String time = df.format(today);

                // Joins the date string from CalendarConverter with the current time as HHmmss;
                // for example, a time of 14:05:09 adds _140509.
                String logDate = dateInput.getDateString()+ "_" + time;
                for(int i=0;i<5000000;i++){
                    //waste time
                }
                // The request carries the device serial number, a fixed vendor string, the
                // terminal id for the current switch type, the log date and the encoded zip.
                DeviceLogRequest service = new DeviceLogRequest(DeviceInfo.getInstance().getSerialNumber(),
                        "Urovo",
                        AppPreferences.getInstance().getTerminalId(AppPreferences.getInstance().getSwitchType()),
                        logDate, strBase64);

                // Gson turns the request into JSON, and the text LogReporter returns becomes the
                // task result.
                String requestStr = new Gson().toJson(service);

                return LogReporter.sendLogReport(requestStr);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hides the progress shown in onPreExecute first, on every outcome.
            ProgressHelper.getInstance().dismiss();
            try{
                if(result != null){
                    AppLogger.log(LogListActivity.this, "Result is : " + result);
                    Gson jsonMapper = new Gson();
                    ServiceResponse serviceResponse = jsonMapper.fromJson(result, ServiceResponse.class);
                    // A response without a status, such as a null or empty body, leads to the
                    // generic failure message.
                    if(serviceResponse != null && serviceResponse.getStatus() != null){
                        if(serviceResponse.getStatus()){
                            dismissDialog();
                            dialog  =  DialogFactory.showMessageWithPageIconDialog(LogListActivity.this,
                                    getString(R.string.log_sended_successfully),
                                    -1,
                                    getString(R.string.confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    },true);
                            dialog.show();

                            // Deletes the sent text file and its zip, then reloads so the sent
                            // file leaves the list; the delete results are not checked.
                            File file = new File(logPath);
                            file.delete();
                            File zipfile = new File(logPath.split("\\.")[0] + ".zip");
                            zipfile.delete();
                            loadLogFiles();
                        }
                        else{
                            dismissDialog();
                            // Shows the server's description when there is one, otherwise the
                            // generic failure text.
                            dialog  =  DialogFactory.showMessageWithPageIconDialog(LogListActivity.this,
                                    serviceResponse.getDescription() != null ?  serviceResponse.getDescription() : getString(R.string.sended_log_not_successfull),
                                    -1,
                                    getString(R.string.confirm),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    },true);
                            dialog.show();
                        }
                    }
                    else{
                        dismissDialog();
                        dialog  =  DialogFactory.showMessageWithPageIconDialog(LogListActivity.this,
                                getString(R.string.sended_log_not_successfull),
                                -1,
                                getString(R.string.confirm),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                },true);
                        dialog.show();
                    }
                }
                else{
                    dismissDialog();
                    dialog  =  DialogFactory.showMessageWithPageIconDialog(LogListActivity.this,
                            getString(R.string.sended_log_not_successfull),
                            -1,
                            getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },true);
                    dialog.show();

                }

            }catch (Exception ex){
                // Any exception while parsing or showing dialogs, such as Gson rejecting malformed
                // JSON, ends in the generic failure dialog.
                ex.printStackTrace();
                dismissDialog();

                dialog  =  DialogFactory.showMessageWithPageIconDialog(LogListActivity.this,
                        getString(R.string.sended_log_not_successfull),
                        -1,
                        getString(R.string.confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        },true);
                dialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts, with the sending text.
            ProgressHelper.getInstance().show(LogListActivity.this, getString(R.string.sending), false);
        }
    }

    public  class LogAdapter extends RecyclerView.Adapter<BaseViewHolder> {


        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a LogViewHolder that gets this activity as its click listener, so taps
            // reach onItemClick.
            BaseViewHolder holder = new LogViewHolder(LogListActivity.this,parent, LogListActivity.this, layoutMode);
            return holder;
        }


        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            holder.bind(logItems.get(position));
        }


        @Override
        public int getItemViewType(int position) {
            // The view type comes from each item, but onCreateViewHolder builds the same holder
            // for every type.
            return logItems.get(position).getType();
        }


        @Override
        public int getItemCount() {
            return logItems.size();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a shown dialog from outliving the activity window.
        dismissDialog();
    }



}
