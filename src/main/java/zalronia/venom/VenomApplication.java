/*
 * Sets up process-wide services when the app starts: crash reporting, a WeChat API handle
 * registered under Configs.WECHAT_APP_ID, and the directory at AppUtils.APP_PATH. It stores itself
 * in a static field so code without a Context can reach it through getApplication. shareToWechat
 * reads a file and sends it as a file message to a WeChat chat, using the handle created in
 * onCreate, so every WeChat method here depends on onCreate having run.
 */
package zalronia.venom;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.netease.nis.bugrpt.CrashHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.File;

import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.FileUtil;
import zalronia.venom.utils.LogUtil;

public class VenomApplication extends Application {

    private static Context mContext;

    private IWXAPI wechatAPIReference;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApplication returns null until this line has run.
        this.mContext = this;

        // recordting crash infos
        CrashHandler.init(this);

        // registering wechat api
        LogUtil.d("VenomApplication", "init wechat api.");
        wechatAPIReference = WXAPIFactory.createWXAPI(this, Configs.WECHAT_APP_ID);
        // The handle must be registered before sendReq is used; onTerminate unregisters it.
        wechatAPIReference.registerApp(Configs.WECHAT_APP_ID);

        File venomFile = new File(AppUtils.APP_PATH);
        if (!venomFile.exists()) {
            // mkdir creates only the last path element, so the parent of APP_PATH must already
            // exist.
            venomFile.mkdir();
        }
    }

    public static Context getApplication() {
        return mContext;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // unregistered app from weixin
        wechatAPIReference.unregisterApp();
    }

    public IWXAPI getWechatAPIReference() {
        return wechatAPIReference;
    }

    public SharedPreferences getDefaultSharedPfs() {
        // Preferences are stored in a file named after the package and are private to this app.
        return getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
    }

    boolean checkWechatIsInstalled() {
        return wechatAPIReference.isWXAppInstalled();
    }

    /**
     * 分享文件到微信，如果没有安装提示用户安装微信
     *
     * @param fileName
     */
    public void shareToWechat(String fileName) {
        // Without the app installed, the user sees a toast and no request is built or sent.
        if (!checkWechatIsInstalled()) {
            Toast.makeText(this, "please install wechat first!", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] bytes = FileUtil.readFromFile(fileName, 0, -1);
        WXFileObject wxFileObject = new WXFileObject();
        wxFileObject.fileData = bytes;
        // The request carries both the file's bytes and its path.
        wxFileObject.filePath = fileName;
        WXMediaMessage wxMediaMessage = new WXMediaMessage();
        wxMediaMessage.title = new File(fileName).getName();
        wxMediaMessage.description = "venom profile";
        wxMediaMessage.mediaObject = wxFileObject;

        // Messages Request
        SendMessageToWX.Req sendMsgReq = new SendMessageToWX.Req();
        sendMsgReq.transaction = buildTransaction("file");
        sendMsgReq.message = wxMediaMessage;
        // The session scene sends the file to a chat conversation.
        sendMsgReq.scene = SendMessageToWX.Req.WXSceneSession;
        // The returned flag is only logged; nothing else here depends on it.
        boolean result = wechatAPIReference.sendReq(sendMsgReq);
        LogUtil.d("VenomApplication", "send request to wechat :" + result);
    }

    private String buildTransaction(final String type) {

        // The transaction id is the type followed by the millisecond clock, so "file" at 123456 ms
        // gives "file123456"; a null type gives the digits alone.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


}
