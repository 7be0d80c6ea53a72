/*
 * Lists the device's profile slots and, when a slot row is tapped, writes the current profile into
 * that slot through a seven-step exchange of commands. Each command goes out through
 * SendManager.sendNeedReturn with a reply code of 35, 36 or 37. A broadcast receiver routes each
 * one-byte reply to the matching handler, which sends the next command. The handlers share the
 * step counter, the command lists and their indices, so only one save may run at a time. Step 1
 * triggers the settings commands, step 4 triggers the 64-byte file packages, and a success reply
 * at step 7 marks the slot as saved.
 */
package zalronia.venom.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalronia.venom.R;
import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;

public class ProfileBurnFragment extends BaseFragment {
    private final static String TAG = ProfileBurnFragment.class.getSimpleName();
    private ListView profileList;
    private ProgressDialog progressDialog;
    private SendManager sendManager;
    private Profile profile;
    private ProfileBurnAdapter adapter;
    /**
     * Taps are dropped while a save is running. The list header sits at position 0, so row 1 maps
     * to slot 0.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isInSaveProcess) {
                return;
            }
            if (position < 1) {//点击的是header 忽略
                return;
            }
            writeFileToDevice(position - 1);//因为有header 所以 这里要-1
        }
    };

    /**
     * Set when a save starts and cleared in handleSaveResult on both success and failure; until
     * then new taps are ignored.
     */
    private boolean isInSaveProcess;
    private int currentPosition;//当前写入文件位置
    /**
     * Advances 1 to 7. Steps 2, 3, 5 and 6 increment it right after sending their command. Steps 1
     * and 4 leave the increment to sendOtherCommend and sendFileCommend, which bump it once their
     * list has been fully sent.
     */
    private int currentStep = 1;//当前第几步 范围1~7
    private DspCeoff dspCeoff;//当前dsp参数数据类 准备写入的
    private ArrayList<byte[]> otherCommands = new ArrayList<>();//总共除去写入文件手的其他的dsp命令集合
    private ArrayList<byte[]> fileCommands = new ArrayList<>();//写入文件包中的dsp命令集合
    /**
     * Starts at -1 because sendOtherCommend increments before it indexes, so the first call sends
     * command 0. currFileIndex works the same way.
     */
    private int currOtherIndex = -1;//当前写入到第几条dsp其他命令了
    private int totalDspCommand = 0;//总共dsp其他命令的条数
    private int totalDSPLength = 0;//dsp中总共的数据长度
    private int currFileIndex = -1;//当前写入到第几条写入文件命令了
    private int totalFileCommand = 0;//总共写入文件命令的条数
    private int totalFileLength = 0;//总共写入文件的长度

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_profile_burn, container, false);
        profileList = (ListView) v.findViewById(R.id.profile_burn_list);
        View headerView = inflater.inflate(R.layout.item_profile_burn, null);//设置headerView
        TextView tvProfileTitle = (TextView) headerView.findViewById(R.id.profile_title);
        TextView tvProfileStatus = (TextView) headerView.findViewById(R.id.profile_status);
        tvProfileTitle.setText(R.string.activity_profile_burn_list_header_title);
        tvProfileStatus.setText(R.string.activity_profile_burn_list_header_status);
        // Must be read before setAdapter, since getView reads profile.presentOccupy for every row.
        profile = venomFragmentListener.getCurrentProfile();
        profileList.addHeaderView(headerView);
        adapter = new ProfileBurnAdapter();
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(listener);
        initValue();
        return v;
    }

    private void initValue() {
        isInSaveProcess = false;
        sendManager = SendManager.getInstance();
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it mid-save. Only handleSaveResult closes it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.fragment_home_write_device_progress));
        IntentFilter filter = new IntentFilter();
        filter.addAction("zalronia.mohawk.action.RECEIVER_DATA");
        filter.addAction("zalronia.mohawk.action.WRITE_EXCEPTION");
        // The matching unregister is in onDestroyView.
        getActivity().registerReceiver(receiveDataReceiver, filter);
    }

    private BroadcastReceiver receiveDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("zalronia.mohawk.action.RECEIVER_DATA")) {
                byte[] data = intent.getByteArrayExtra("data");
                int orderType = intent.getIntExtra("orderType", 0);
                // Only single-byte replies are handled; anything else is silently ignored. The
                // save then stays open until a later reply or a write exception arrives.
                if (data == null || data.length != 1) {
                    return;
                }
                // These codes are the same ones this fragment passes to sendNeedReturn, so each
                // reply reaches the handler that sent the command. An orderType of 0, the default
                // when the extra is missing, falls through to the ignored branch.
                switch (orderType) {
                    case 35:
                        sendOtherCommend(data[0]);
                        break;
                    case 36:
                        sendFileCommend(data[0]);
                        break;
                    case 37:
                        handleSaveProcess(data[0]);
                        break;
                    default:
                        break;
                }
            } else if (action.equals("zalronia.mohawk.action.WRITE_EXCEPTION")) {
                // A write exception ends any running save as a failure.
                handleSaveResult(false);
            }
        }
    };

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder holder = new ToolbarViewHolder();
        holder.isShareEnabled = false;
        holder.navigationButtonTextId = R.string.toolbar_back_button_text;
        holder.titleId = R.string.activity_profile_burn_title;
        return holder;
    }

    @Override
    public void onShow() {
        LogUtil.d(TAG, "onShow");
    }

    /**
     * 开始写入到设备 未握手时不处理
     */
    private void writeFileToDevice(int position) {
        LogUtil.d(TAG, "writeFileToDevice position=" + position);
        // Without a handshake the tap does nothing: no dialog and no message.
        if (!sendManager.handShake) {
            return;
        }
        // The counters are reset so a save after an earlier failed or finished one starts from
        // step 1 with fresh indices.
        totalDSPLength = 0;
        totalFileLength = 0;
        currOtherIndex = -1;
        currFileIndex = -1;
        currentStep = 1;
        currentPosition = position;
        isInSaveProcess = true;
        progressDialog.show();
        sendStep1Command();
    }

    /**
     * 发送第一条保存dsp的命令
     */
    private void sendStep1Command() {
        // The slot index is narrowed to a byte. The reply comes back with code 37, into
        // handleSaveProcess, while currentStep is 1.
        byte[] step1Command = commandManager.getStep1Command((byte) currentPosition);
        sendManager.sendNeedReturn(step1Command, (byte) 37);
    }

    /**
     * 处理保存不同步骤时的结果 返回0表示失败 返回-1表示成功
     */
    private void handleSaveProcess(byte returnValue) {
        LogUtil.d(TAG, "handleSaveProcess:returns:" + ByteUtils.getHexString(returnValue) + ", currentStep=" + currentStep);
        // A reply of 0 or any value other than -1 (0xFF) aborts the save.
        if (returnValue == 0) {
            handleSaveResult(false);
        } else if (returnValue == -1) {
            switch (currentStep) {
                case 1: {//第一条命令返回开始处理其他所有的DSP命令
                    // dspCeoff is captured here and consumed later, at step 4, by
                    // getFilePackageCommand.
                    dspCeoff = profile.buildWriteStruct();
                    getAllSettingsCommand(profile);
                    // Passing -1 makes sendOtherCommend treat this as a successful reply and send
                    // the first settings command.
                    sendOtherCommend((byte) -1);
                }
                break;
                case 2: {//发送第二条命令
                    // totalDSPLength was summed by getAllSettingsCommand during step 1.
                    byte[] step2Command = commandManager.getStep2Command(totalDSPLength);
                    sendManager.sendNeedReturn(step2Command, (byte) 37);
                    currentStep++;
                }
                break;
                case 3: {//发送第三条命令
                    byte[] step3Command = commandManager.getStep3Command(currentPosition);
                    sendManager.sendNeedReturn(step3Command, (byte) 37);
                    currentStep++;
                }
                break;
                case 4: {//处理写入文件
                    // Passing -1 makes sendFileCommend send the first package straight away.
                    getFilePackageCommand();
                    sendFileCommend((byte) -1);
                }
                break;
                case 5: {//发送第五条命令
                    byte[] step5Command = commandManager.getStep5Command(totalFileLength);
                    sendManager.sendNeedReturn(step5Command, (byte) 37);
                    currentStep++;
                }
                break;
                case 6: {//发送第六条命令
                    byte[] step6Command = commandManager.getStep6Command();
                    sendManager.sendNeedReturn(step6Command, (byte) 37);
                    currentStep++;
                }
                break;
                case 7: {//所有命令执行成功
                    handleSaveResult(true);
                }
                break;
                // Unreachable in the normal flow, because currentStep never goes past 7. Any
                // unexpected step ends the save as a failure.
                default: {
                    handleSaveResult(false);
                }
                break;
            }
        } else {
            handleSaveResult(false);
        }
    }

    /**
     * 发送其他命令的时候处理 如：HPF/LPF之类的
     */
    private void sendOtherCommend(byte returnValue) {
        // For example, with 3 commands: the calls at index 0, 1 and 2 send commands 0 to 2. The
        // fourth call reaches index 3, moves to step 2 and runs it at once without waiting for
        // another reply.
        currOtherIndex++;
        LogUtil.d(TAG, "sendOtherCommend:returns:" + ByteUtils.getHexString(returnValue) + ",currOtherIndex=" + currOtherIndex);
        if (returnValue != -1) {
            handleSaveResult(false);
        } else {
            if (currOtherIndex >= totalDspCommand) {
                currentStep++;
                handleSaveProcess((byte) -1);
            } else {
                byte[] command = otherCommands.get(currOtherIndex);
                sendManager.sendNeedReturn(command, (byte) 35);
            }
        }
    }

    /**
     * 发送写入资料命令
     */
    private void sendFileCommend(byte returnValue) {
        currFileIndex++;
        LogUtil.d(TAG, "sendFileCommend:returns:" + ByteUtils.getHexString(returnValue) + ",currFileIndex=" + currFileIndex);
        if (returnValue != -1) {
            handleSaveResult(false);
        } else {
            // If there are no packages, the first call moves directly to step 5.
            if (currFileIndex >= totalFileCommand) {
                currentStep++;
                handleSaveProcess((byte) -1);
            } else {
                byte[] command = fileCommands.get(currFileIndex);
                sendManager.sendNeedReturn(command, (byte) 36);
            }
        }
    }

    /**
     * 写入完成，处理结果
     */
    private void handleSaveResult(boolean result) {
        if (result) {
            ToastUtil.ToastLong(getActivity(), R.string.fragment_home_save_file_success_toast);
            // Only now is the slot marked as occupied and the profile saved. Refreshing the
            // adapter changes that row's status text.
            profile.presentOccupy[currentPosition] = 1;//更新当前工程文件占用状态
            venomFragmentListener.saveCurrentProfile(profile);
            adapter.notifyDataSetChanged();//刷新本地数据
        } else {
            ToastUtil.ToastLong(getActivity(), R.string.fragment_home_save_file_failed_toast);
        }
        isInSaveProcess = false;
        dismissProcess();
        progressDialog.dismiss();
    }

    /**
     * 获取当前DSP所有设置的命令集合
     */
    private void getAllSettingsCommand(Profile profile) {
        // Both the list and the length are rebuilt on each save, so nothing carries over from an
        // earlier profile.
        otherCommands.clear();
        totalDSPLength = 0;
        // The order is fixed: one EQ enable command, then for each channel its HPF, LPF, gain and
        // delay, then its EQ bands.
        otherCommands.add(commandManager.enableEqCmd(profile.eqBypass == Bypass.BYPASS_ENABLE));
        for (int i = 0; i < profile.channels.length; i++) {
            Channel channel = profile.channels[i];
            byte[] hpf = commandManager.getHpfCmd(i, (int) channel.crossover.getHPBypass()
                    , channel.crossover.getHPFs(), (int) channel.crossover.getHPSlope(), FilterType.BUTTER_WORTH);
            otherCommands.add(hpf);
            byte[] lpf = commandManager.getLpfCmd(i, (int) channel.crossover.getLPBypass()
                    , channel.crossover.getLPFs(), (int) channel.crossover.getLPSlope(), FilterType.BUTTER_WORTH);
            otherCommands.add(lpf);
            byte[] gainCmd = commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase);
            otherCommands.add(gainCmd);
            byte[] delayCmd = commandManager.getDelayCmd(i, channel.delay);
            otherCommands.add(delayCmd);
            // EQ band numbers sent to the device start at 1, while array indices start at 0.
            for (int j = 0; j < channel.eqArray.length; j++) {//PEQ过滤器
                byte[] eqCmd = commandManager.getEqCmd(i, j + 1, channel.eqArray[j].freq, channel.eqArray[j].eqFactor, channel.eqArray[j].eqGain);
                otherCommands.add(eqCmd);
            }
        }
        // For example, 2 channels with 3 bands each give 1 + 2 × (4 + 3) = 15 commands.
        totalDspCommand = otherCommands.size();
        for (byte[] cmd : otherCommands) {
            // A 12-byte command adds 8 to the total that step 2 sends.
            totalDSPLength = totalDSPLength + cmd.length - 4;//每条命令不计入4个byte
        }
        LogUtil.d(TAG, "getAllSettingsCommand finish totalDspCommand=" + totalDspCommand);
    }

    /**
     * 将dsp参数数据转换成byte数组，再分成若干包生成写入文件的命令
     */
    private void getFilePackageCommand() {
        fileCommands.clear();
        byte[] structBytes = commandManager.convertDspCeoffStructToByteArray(dspCeoff);
        // This is the full struct length, sent by step 5. It is not the sum of the package command
        // lengths.
        totalFileLength = structBytes.length;
        List<List<Byte>> packages = splitFilePackage(structBytes);
        totalFileCommand = packages.size();
        for (List<Byte> filePackage : packages) {
            fileCommands.add(commandManager.getDspCeoffFilePacakgeCommand(filePackage));
        }
        LogUtil.d("DspCommand", "totalFileLength=" + totalFileLength + ",totalFileCommand=" + totalFileCommand);
    }

    /**
     * 将数据分割成包 每个包64个 byte
     *
     * @param datas 数据源
     */
    private List<List<Byte>> splitFilePackage(byte[] datas) {
        int pageSize = 64;
        // This is a ceiling division. For example, 130 bytes give 130 / 64 + 1 = 3 packages of 64,
        // 64 and 2 bytes. An empty array gives 0 packages.
        int packageCount = datas.length % pageSize == 0 ? datas.length / pageSize : datas.length / pageSize + 1;
        LogUtil.d(TAG, "split package size :" + packageCount + ", origin array length :" + datas.length);
        List<List<Byte>> results = new ArrayList<>();
        int beginIndex = 0;
        for (int i = 0; i < packageCount; i++) {
            List<Byte> list = new ArrayList<>();
            for (int j = 0; j < pageSize; j++) {
                // This stops the last package early when the data runs out, so only the final
                // package can be shorter than 64.
                if (beginIndex >= datas.length) {
                    break;
                }
                list.add(datas[beginIndex]);
                beginIndex++;
            }
            results.add(list);
        }
        return results;
    }

    private class ProfileBurnViewHolder {
        TextView profileTitle;
        TextView profileStatus;
    }

    private class ProfileBurnAdapter extends BaseAdapter {
        String[] profileList;

        public ProfileBurnAdapter() {
            // The row count comes from this string array, so profile.presentOccupy needs at least
            // as many entries.
            profileList = getResources().getStringArray(R.array.profile_burn_list);
        }

        @Override
        public int getCount() {
            return profileList.length;
        }

        @Override
        public Object getItem(int position) {
            return profileList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileBurnViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_profile_burn, parent, false);
                holder = new ProfileBurnViewHolder();
            } else {
                holder = (ProfileBurnViewHolder) convertView.getTag();
            }
            // The views are looked up again on every call, even when the holder is reused from the
            // tag.
            holder.profileTitle = (TextView) convertView.findViewById(R.id.profile_title);
            holder.profileStatus = (TextView) convertView.findViewById(R.id.profile_status);
            holder.profileTitle.setText(profileList[position]);
            // A value of 0 shows "not saved"; any other value shows "saved".
            holder.profileStatus.setText(profile.presentOccupy[position] == 0 ? R.string.activity_profile_burn_status_not_saved : R.string.activity_profile_burn_status_saved);
            convertView.setTag(holder);
            return convertView;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back handling to the host.
        return false;
    }

    @Override
    public void onFragmentSelectedChange(boolean isSelected) {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in initValue, which onCreateView runs.
        getActivity().unregisterReceiver(receiveDataReceiver);
    }
}
