/*
 * Base for fragments whose host must implement OnVenomFragmentListener and be a MainActivity;
 * onAttach caches the context, input method service and listener. Visibility arrives by two paths,
 * setUserVisibleHint for pager selection and onHiddenChanged for show and hide, and both end in
 * onFragmentSelectedChange. Subclasses show a single loading dialog through showProcess and
 * dismissProcess, which build it on mContext and so need the fragment attached.
 */
package zalronia.venom.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import zalronia.venom.MainActivity;
import zalronia.venom.dialog.LoadingDialog;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Profile;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    protected MainActivity mActivity;

    protected Context mContext;

    protected View rootView;

    protected DspCommandManager commandManager;

    protected InputMethodManager imm;

    protected OnVenomFragmentListener venomFragmentListener;

    private LoadingDialog loadingDialog;

    private boolean isAttach;
    private boolean isVisible;

    /**
     * mContext and imm stay null until onAttach, while each instance gets its own
     * DspCommandManager.
     */
    public BaseFragment() {
        commandManager = new DspCommandManager();

        mContext = null;

        imm = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public abstract void onShow();
    public abstract void onHide();
    public abstract boolean onBackPressed();
    public abstract void onFragmentSelectedChange(boolean selected);

    protected void showProcess(){
        // Dismissing first keeps at most one dialog on screen, since the field is overwritten and
        // a dialog still showing would become unreachable.
        dismissProcess();
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.show();
    }

    protected void showProcess(String content){
        dismissProcess();
        loadingDialog = new LoadingDialog(mContext,content);
        loadingDialog.show();
    }

    /**
     * The reference is kept after dismissing, so a later call dismisses the same dialog again.
     */
    protected void dismissProcess(){
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;

        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        isAttach = true;
        // A host that implements the listener but is not a MainActivity passes this check and then
        // fails at the cast below with a ClassCastException.
        if (context instanceof OnVenomFragmentListener) {
            venomFragmentListener = ((OnVenomFragmentListener) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVenomFragmentListener");
        }

        this.mActivity = (MainActivity)context;

        // The fragment may have been marked visible before being attached
        if(isVisible){
            onFragmentSelectedChange(true);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // isVisible is not reset here, so a hint recorded earlier is replayed on the next attach.
        venomFragmentListener = null;
        isAttach = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint set before attach is recorded and replayed from onAttach; once attached, the
        // selection callback fires at once.
        isVisible = isVisibleToUser;
        if (isAttach) {
            onFragmentSelectedChange(isVisibleToUser);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if(hidden){
            onHide();
        }else {
            onShow();
        }
        // Runs after onShow or onHide, with selected true when the fragment becomes shown.
        onFragmentSelectedChange(!hidden);
    }

    public class ToolbarViewHolder{

        public boolean isShareEnabled = true;

        public int navigationButtonTextId ;

        public int imgViewId;

        public int titleId;
    }

    public ToolbarViewHolder getToolBarViewHolder(){
        // Each call returns fresh defaults, with sharing enabled and every id 0, so a subclass
        // must override this to supply real ids.
        return new ToolbarViewHolder();
    }


    /**
     * The host activity provides profile access and sends raw DSP command bytes without waiting
     * for a reply.
     */
    public interface OnVenomFragmentListener {
        Profile getCurrentProfile();

        void saveCurrentProfile(Profile profile);

        String getDeviceName();

        void updateProfileWithDspCeoff(String deviceName);

        void profileIndexChanged();


        void sendDspCommandNoReply(byte[] data);
    }

}
