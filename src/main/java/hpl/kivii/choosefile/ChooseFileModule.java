package hpl.kivii.choosefile;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import hpl.kivii.choosefile.bean.FileBean;
import hpl.kivii.choosefile.view.ScanFileActivity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

/**
 文件选择插件
 打开ScanFileActivity扫描文件，扫描结果(respond列表)回传给callback
 */
public class ChooseFileModule extends UniModule {

    // Request code of ScanFileActivity; the activity also answers with it as its result code.
    public static final int REQUEST_CODE = 0x10;

    private UniJSCallback uniJSCallback;

    /**
     * options is the ExtraOptions JSON: count, extension, paths ([{path, depth}]).
     */
    @UniJSMethod(uiThread = true)
    public void chooseFile(JSONObject options, UniJSCallback callback) {
        this.uniJSCallback = callback;
        Activity activity = (Activity) mUniSDKInstance.getContext();
        Intent intent = new Intent(activity, ScanFileActivity.class);
        intent.putExtra("options", options.toJSONString());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A screen closed without a list (permission declined, scan dropped) answers nothing.
        if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE && data != null && uniJSCallback != null) {
            ArrayList<FileBean> list = data.getParcelableArrayListExtra("respond");
            uniJSCallback.invoke(list);
        }
    }
}
