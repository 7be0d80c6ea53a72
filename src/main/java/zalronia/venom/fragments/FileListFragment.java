/*
 * Shows two lists of `File` items: the app's files under `AppUtils.APP_PATH` and remote tuner
 * files built from URLs and names kept in shared preferences. Selecting an entry passes a local
 * path to `fileClickListener`. `onCreateView` binds the views, picks which parts are visible from
 * `mCurrentTag`, then calls `subscribeInitObserver`, which fills both lists. Local picks are
 * confirmed in a dialog first; remote picks are downloaded through `DownloadManager` and polled
 * until done. Each local row's share and trash buttons act through `ItemClickListener`, and a
 * successful delete reloads the list by calling `subscribeInitObserver` again.
 */
package zalronia.venom.fragments;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.R;
import zalronia.venom.VenomApplication;
import zalronia.venom.WelcomeActivity;
import zalronia.venom.dialog.SyncedSettingDialog;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.NetworkUtil;
import zalronia.venom.utils.SharePreferenceUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.listener.FileClickListener;

public class FileListFragment extends BaseFragment {

    private static final String TAG = FileListFragment.class.getSimpleName();

    /**
     * `ItemClickListener` checks only for `CLICK_TYPE_SHARE`, so `CLICK_TYPE_TRASH` or any other
     * value runs the delete path.
     */
    private static final int CLICK_TYPE_SHARE = 1;
    private static final int CLICK_TYPE_TRASH = 2;

    /**
     * Request code for the email chooser; `onActivityResult` only logs it before passing it to the
     * superclass.
     */
    private static final int RESULT_SEND_EMAIL = 1000;
    private LinearLayout mTitleArea;
    private TextView mLocalFiles, mTunerFiles;
    /**
     * Read only in `onCreateView`, so a value given through `setOpenTag` after the view exists has
     * no effect until the view is created again.
     */
    private int mCurrentTag = FROM_SHARE;

    public static final int FROM_SHARE = 0;

    public static final int FROM_OPEN = 1;

    /**
     * With this left null, clicks on either list do nothing beyond logging or downloading, because
     * both item listeners check it before delivering a path.
     */
    private FileClickListener fileClickListener;

    public void setFileClickListener(FileClickListener fileClickListener) {
        this.fileClickListener = fileClickListener;
    }

    private ListView fileListView = null;
    private ListView serviceListView = null;
    /**
     * Gets the app directory's absolute path pushed onto it on each successful list load,
     * including the reload after a delete.
     */
    private Stack<String> filePathStack = null;
    /**
     * Row index set by a row's share button and later read by `toShareWechat` and `toShareEmail`
     * against the current `fileListView` adapter.
     */
    private int currSharePosition = 0;
    /**
     * "返回"banner订阅关系
     */
    private Subscription navigationButtonSubscription = null;
    private View shareLayout, shareWechatImage, shareEmailImage;

    /**
     * Expects `FROM_SHARE` or `FROM_OPEN`; any other value makes the switch in `onCreateView`
     * leave the layout's own visibility unchanged.
     */
    public void setOpenTag(int tag) {
        mCurrentTag = tag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_list, container, false);
        fileListView = (ListView) view.findViewById(R.id.file_list);
        fileListView.setOnItemClickListener(fileListItemClickListener);
        serviceListView = (ListView) view.findViewById(R.id.service_list);
        serviceListView.setOnItemClickListener(serviceListItemClickListener);
        mTitleArea = (LinearLayout) view.findViewById(R.id.title_bar);
        mLocalFiles = (TextView) view.findViewById(R.id.local_files);
        mTunerFiles = (TextView) view.findViewById(R.id.tuner_files);
        shareLayout = view.findViewById(R.id.shareLayout);
        shareWechatImage = view.findViewById(R.id.shareWechatImage);
        shareEmailImage = view.findViewById(R.id.shareEmailImage);
        // In share mode the tab bar and remote list stay hidden, so only local files can be seen;
        // open mode shows the tabs with the local list selected.
        switch (mCurrentTag) {
            case FROM_SHARE:
                mTitleArea.setVisibility(View.GONE);
                serviceListView.setVisibility(View.GONE);
                break;
            case FROM_OPEN:
                mTitleArea.setVisibility(View.VISIBLE);
                fileListView.setVisibility(View.VISIBLE);
                serviceListView.setVisibility(View.GONE);
                break;
        }
        mLocalFiles.setOnClickListener(mOnClickListener);
        mTunerFiles.setOnClickListener(mOnClickListener);
        // Created before `subscribeInitObserver` because its `onNext` pushes onto this stack.
        filePathStack = new Stack<>();
        subscribeInitObserver();
        shareWechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toShareWechat();
            }
        });
        shareEmailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toShareEmail();
            }
        });
        return view;
    }

    private AdapterView.OnItemClickListener fileListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final File clickFile = (File) fileListView.getAdapter().getItem(position);
            LogUtil.d(TAG, "点击了文件:" + clickFile.getAbsoluteFile());
            if (fileClickListener != null) {
                // The confirm dialog is shown only when a listener is set; confirming hands over
                // the absolute path and then leaves this screen through the activity's back
                // handling.
                final SyncedSettingDialog syncedSettingDialog = new SyncedSettingDialog(getActivity());
                syncedSettingDialog.setOnClickListener(new SyncedSettingDialog.OnDialogListener() {
                    @Override
                    public void onConfirm(Dialog dialog) {
                        fileClickListener.fileClick(clickFile.getAbsolutePath());
                        getActivity().onBackPressed();
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                syncedSettingDialog.show();
            }
        }
    };

    private AdapterView.OnItemClickListener serviceListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Entries here are `File` objects made from a URL plus a name, so `getPath` holds the
            // URL with its double slash collapsed, for example "http:/host/t/a.bin".
            File item = (File) serviceListView.getAdapter().getItem(position);
            LogUtil.d(TAG, "点击了文件:" + item.getPath());
            if (!NetworkUtil.isNetworkConnected(getActivity())) {
                ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
                return;
            }
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading......");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // This path must match the destination set below so that a file already downloaded is
            // found and not fetched again.
            final File file = Environment.getExternalStoragePublicDirectory("/ExampleDownload/" + item.getName());
            final DownloadManager dManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // A filter id of -1 matches no download, so when the file already exists the query
            // finds no row and the poll below ends on its first run.
            final DownloadManager.Query query = new DownloadManager.Query().setFilterById(-1);
            if (!file.exists()) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getPath().replace(":/", "://")));
                request.setDestinationInExternalPublicDir("/ExampleDownload/", item.getName());
                query.setFilterById(dManager.enqueue(request));
            }
            // The listener gets the local path after 8 seconds (1000 * 8 ms), or once the
            // download has ended, if that is later; when the file already exists the enqueue is
            // skipped but the wait still applies.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Cursor cursor = dManager.query(query);
                    // The download status values are single bits, so one AND against pending,
                    // running and paused tells whether the download is still in progress. A
                    // finished or failed download leaves this false.
                    boolean downloading = cursor != null && cursor.moveToFirst() && (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            & (DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED)) != 0;
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (downloading) {
                        // Reposts this same `Runnable` one second later, repeating until the
                        // download leaves the in-progress states. A failed download still ends the
                        // loop and delivers the path.
                        new Handler().postDelayed(this, 1000);
                        return;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Without a listener, the spinner only closes and the downloaded file is left
                    // in place.
                    if (fileClickListener != null) {
                        fileClickListener.fileClick(file.getPath());
                        mActivity.onBackPressed();
                    }
                }
            }, 1000 * 8);
        }
    };

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        // Builds the toolbar for this screen: the file-list title, sharing turned off, and a
        // back-style navigation button label.
        ToolbarViewHolder holder = new ToolbarViewHolder();
        holder.titleId = R.string.file_list;
        holder.isShareEnabled = false;
        holder.navigationButtonTextId = R.string.toolbar_back_button_text;
        return holder;
    }

    /**
     * Tabs toggle both colour and lists: the chosen tab turns transparent while the other takes
     * `main_color`, and exactly one of the two lists is visible.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLocalFiles == v) {
                mLocalFiles.setBackgroundColor(getResources().getColor(R.color.transparent));
                mTunerFiles.setBackgroundColor(getResources().getColor(R.color.main_color));
                fileListView.setVisibility(View.VISIBLE);
                serviceListView.setVisibility(View.GONE);
            } else if (mTunerFiles == v) {
                mLocalFiles.setBackgroundColor(getResources().getColor(R.color.main_color));
                mTunerFiles.setBackgroundColor(getResources().getColor(R.color.transparent));
                fileListView.setVisibility(View.GONE);
                serviceListView.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFragmentSelectedChange(boolean isSelected) {

    }

    @Override
    public void onShow() {
        LogUtil.d(TAG, "onShow");
    }

    @Override
    public void onHide() {

    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, so this fragment never handles the back press itself.
        return false;
    }

    /**
     * Only reveals the share panel and remembers the row; sharing itself waits until the WeChat or
     * email image is tapped.
     */
    private void onItemSharedClick(int position) {
        shareLayout.setVisibility(View.VISIBLE);
        currSharePosition = position;
    }

    private void toShareWechat() {
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
            return;
        }
        // Takes the file at the remembered position and passes its absolute path to the
        // application's WeChat share method, after the same network check as email.
        File file = (File) fileListView.getAdapter().getItem(currSharePosition);
        ((VenomApplication) getActivity().getApplication()).shareToWechat(file.getAbsolutePath());
    }

    private void toShareEmail() {
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
            return;
        }
        File file = (File) fileListView.getAdapter().getItem(currSharePosition);
        // Sends the file as a generic binary attachment with a file-scheme URI, and lets the user
        // pick the sending app through a chooser.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, file.getName()); // 主题
        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_email_software)), RESULT_SEND_EMAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onItemTrashClick(int position) {
        // The filter drops a file that is missing or unreadable, so nothing is emitted, nothing is
        // deleted and the subscriber never runs.
        Observable.just((File) fileListView.getAdapter().getItem(position)).filter(new Func1<File, Boolean>() {
            @Override
            public Boolean call(File file) {
                LogUtil.d(TAG, "file :" + file.getName() + ", is exists ? " + file.exists() + ", canRead ?" + file.canRead());
                return file.exists() && file.canRead();
            }
        }).observeOn(Schedulers.io())
                .map(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        return file.delete();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean deleted) {
                        LogUtil.d(TAG, "delete success ? " + deleted);
                        if (deleted) {
                            subscribeInitObserver();
                        }

                    }
                });
    }

    /**
     * Lists the app directory on an IO thread and creates it first if it is missing. Hidden
     * entries are dropped and the rest sorted, then wrapped in a `FileAdapter` delivered on the
     * main thread. That step then builds the remote list from preferences.
     */
    private void subscribeInitObserver() {
        final File venomDir = new File(AppUtils.APP_PATH);
        Observable.just(venomDir)
                .subscribeOn(Schedulers.io())
                .map(new Func1<File, File[]>() {
                    @Override
                    public File[] call(File file) {
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        // `listFiles` returns null when the path is not a readable directory; the
                        // next filter then stops the chain, so neither adapter is set.
                        return file.listFiles();
                    }
                })
                .filter(new Func1<File[], Boolean>() {
                    @Override
                    public Boolean call(File[] files) {
                        return files != null;
                    }
                })
                .map(new Func1<File[], File[]>() {
                    @Override
                    public File[] call(File[] files) {
                        List<File> list = new ArrayList<>();
                        for (File file : files) {
                            if(!file.isHidden()){
                                list.add(file);
                            }
                        }
                        return list.toArray(new File[list.size()]);
                    }
                })
                .flatMap(new Func1<File[], Observable<FileAdapter>>() {
                    @Override
                    public Observable<FileAdapter> call(File[] files) {
                        // Sorts in place with `COMPARATOR`, putting directories before files.
                        Arrays.sort(files, COMPARATOR);
                        return Observable.just(new FileAdapter(files));
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FileAdapter>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(FileAdapter fileAdapter) {
                        filePathStack.push(venomDir.getAbsolutePath());
                        fileListView.setAdapter(fileAdapter);
                        //初始化TunerFile数据
                        if (SharePreferenceUtil.getString("TuneFilesCN_Url").trim().equals("") ||
                                SharePreferenceUtil.getString("TuneFilesEN_Url").trim().equals("")) {
                            if (!NetworkUtil.isNetworkConnected(getActivity())) {
                                ToastUtil.ToastLong(getActivity(), R.string.network_disconnect);
                                return;
                            }
                            mActivity.startActivity(new Intent(mContext,WelcomeActivity.class));
                            mActivity.finish();
                        }
                        String url, TuneFiles_Values;
                        // Only an exact match with `Locale.CHINA` (zh_CN) uses the Chinese keys;
                        // every other locale, including other Chinese ones, uses the English keys.
                        if (mContext.getResources().getConfiguration().locale.equals(Locale.CHINA)) {
                            //如果使用的是中文环境
                            url = SharePreferenceUtil.getString("TuneFilesCN_Url");
                            TuneFiles_Values = SharePreferenceUtil.getString("TuneFilesCN_Values");

                        } else {
                            url = SharePreferenceUtil.getString("TuneFilesEN_Url");
                            TuneFiles_Values = SharePreferenceUtil.getString("TuneFilesEN_Values");
                        }
                        String[] Tuner = TuneFiles_Values.split(",");
                        File[] TunerFiles = new File[Tuner.length];
                        for (int i = 0; i < Tuner.length; i++) {
                            TunerFiles[i] = new File(url + Tuner[i]);
                        }
                        serviceListView.setAdapter(new FileAdapter(TunerFiles));
                    }
                });
    }

    /**
     * Captures the row position when the row is bound, so a click acts on whatever that index
     * holds in the adapter at click time.
     */
    private class ItemClickListener implements View.OnClickListener {
        int position = -1;
        int clickType = -1;

        public ItemClickListener(int clickType, int position) {
            this.clickType = clickType;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (clickType == CLICK_TYPE_SHARE) {
                //分享按钮
                onItemSharedClick(position);
            } else {
                //删除按钮
                onItemTrashClick(position);
            }
        }
    }

    private class FileAdapter extends BaseAdapter {

        /**
         * The array is used as given; `getCount` and `getItem` index it directly, so it must not
         * be null.
         */
        private File[] files = null;

        public FileAdapter(File[] files) {
            this.files = files;
        }

        @Override
        public int getCount() {
            return files.length;
        }

        @Override
        public Object getItem(int position) {
            return files[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = convertView;
            ViewHolder holder = null;
            // A recycled row supplies its holder from the tag stored under
            // `activity_filelist_file_title`; its child views are still looked up again on every
            // bind.
            if (view == null) {
                view = inflater.inflate(R.layout.item_fragment_filelist_item, null);
                holder = new ViewHolder();
            } else {
                holder = (ViewHolder) view.getTag(R.id.activity_filelist_file_title);
            }
            holder.fileName = (TextView) view.findViewById(R.id.file_title);
            holder.shareImageButton = (ImageView) view.findViewById(R.id.share_button);
            // Fresh listeners are set on each bind so that a recycled row's buttons carry its new
            // position, not the one it was first bound with.
            holder.shareImageButton.setOnClickListener(new ItemClickListener(CLICK_TYPE_SHARE, position));
            holder.trashButton = (ImageView) view.findViewById(R.id.trash_button);
            holder.trashButton.setOnClickListener(new ItemClickListener(CLICK_TYPE_TRASH, position));
            // Remote entries are recognised by the collapsed "http:/" in their path, and they get
            // no share or trash buttons.
            if (files[position].getPath().contains("http:/")) {
                holder.shareImageButton.setVisibility(View.INVISIBLE);
                holder.trashButton.setVisibility(View.INVISIBLE);
            } else {
                holder.shareImageButton.setVisibility(View.VISIBLE);
                holder.trashButton.setVisibility(View.VISIBLE);
            }
            holder.fileName.setText(files[position].getName());
            // Stores the holder under a resource id key, the same key read back when the row is
            // recycled.
            view.setTag(R.id.activity_filelist_file_title, holder);
            return view;
        }

        private class ViewHolder {
            TextView fileName = null;
            ImageView shareImageButton = null;
            ImageView trashButton = null;
        }
    }

    /**
     * Orders directories before files, then by case-sensitive `String.compareTo` on the name, so
     * "B.txt" sorts before "a.txt".
     */
    private class FileComparator implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            if (o1.isDirectory() && !o2.isDirectory() ||
                    !o1.isDirectory() && o2.isDirectory()) {
                return o1.isDirectory() ? -1 : 1;
            }

            // 目录排在前面，同类按文件名排序
            if (o1.isDirectory() && o2.isDirectory()) {
                return o1.getName().compareTo(o2.getName());
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        }
    }


    /**
     * A single instance shared by every sort in `subscribeInitObserver`; it holds no state.
     */
    private final FileComparator COMPARATOR = new FileComparator();


}
