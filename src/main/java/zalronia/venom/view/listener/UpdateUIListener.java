package zalronia.venom.view.listener;

import zalronia.venom.entity.DSPConstants;

/**
 * Eq 值改变时回调此接口
 */

public interface UpdateUIListener {
    /**
     * 更新指定通道UI
     *
     * @param channelName 当前通道名
     */
    public void updateUI(DSPConstants.CHANNEL_NAME channelName);

}
