/*
 * Runs a file scan for the picker and hands the results back to the caller. Without storage
 * permission, a dialog lets the user decline, which finishes through onPermsDenied, or request
 * access, after which onPermsGranted starts the scan. With permission, the scan starts at once.
 * initData parses the JSON options, shows a progress dialog and starts FileScanner, whose
 * completion callback returns the found files and finishes the activity.
 */
package hpl.kivii.choosefile.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;

import hpl.kivii.choosefile.ChooseFileModule;
import hpl.kivii.choosefile.bean.ExtraOptions;
import hpl.kivii.choosefile.bean.FileBean;
import hpl.kivii.choosefile.util.FileScanner;

import java.util.ArrayList;

public class ScanFileActivity extends BaseActivity {

    /**
     * The same request code goes to requestStoragePermission and to the direct onPermsDenied call,
     * so either permission callback receives this value.
     */
    private static final int EXTERNAL_REQUEST = 0x0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
            .LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        super.onCreate(savedInstanceState);
        if (lacksStoragePermissions()) {
            // On Android 11 (R) and later, the dialog names a different permission than on earlier
            // versions.
            String permStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "文件管理" : "存储访问";
            new AlertDialog.Builder(ScanFileActivity.this)
                .setTitle("提示")
                .setMessage(String.format("选择文件需要获取%s权限，请先授权", permStr))
                .setNegativeButton("不授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPermsDenied(EXTERNAL_REQUEST);
                    }
                })
                .setPositiveButton("立即授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission(EXTERNAL_REQUEST);
                    }
                }).show();
        } else {
            initData();
        }
    }


    @Override
    protected void onPermsGranted(int request) {
        initData();
    }


    @Override
    protected void onPermsDenied(int request) {
        finish();
    }

    private void initData() {
        // A missing or malformed options extra is swallowed and leaves extraOptions null, which is
        // passed to FileScanner unchanged.
        String options = getIntent().getStringExtra("options");
        ExtraOptions extraOptions = null;
        try {
            extraOptions = JSON.parseObject(options, ExtraOptions.class);
        } catch (Exception ignored) {}
        ProgressDialog dialog = ProgressDialog.newInstance("");
        dialog.show(getSupportFragmentManager());
        new FileScanner(extraOptions, new FileScanner.OnScanComplete() {
            @Override
            public void onComplete(ArrayList<FileBean> list) {
                // If the activity is already finishing when the scan ends, the list is cleared and
                // no result is set.
                if (isFinishing()) {
                    list.clear();
                    return;
                }
                dialog.dismiss();
                Intent data = new Intent();
                data.putParcelableArrayListExtra("respond", list);
                // ChooseFileModule.REQUEST_CODE serves here as the result code, and the list
                // travels under the "respond" key.
                setResult(ChooseFileModule.REQUEST_CODE, data);
                finish();
            }
        }, 1000).scan();
    }

}
