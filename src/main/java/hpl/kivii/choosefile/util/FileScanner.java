package hpl.kivii.choosefile.util;

import android.os.Handler;
import android.os.Looper;

import hpl.kivii.choosefile.bean.ExtraOptions;
import hpl.kivii.choosefile.bean.FileBean;
import hpl.kivii.choosefile.bean.ScanDir;

import java.io.File;
import java.util.ArrayList;

/**
 * Walks the folders of ExtraOptions.paths on a background thread and keeps the files whose
 * extension is listed in ExtraOptions.extension (written without the dot, in any case; any file
 * when none is listed), at most
 * ExtraOptions.count of them (no limit when count is 0 or less). The list reaches onComplete on
 * the main thread, delay milliseconds after the walk ends. Null options give an empty list.
 */
public class FileScanner {

    private final ExtraOptions options;
    private final OnScanComplete onScanComplete;
    private final int delay;

    public FileScanner(ExtraOptions options, OnScanComplete onScanComplete, int delay) {
        this.options = options;
        this.onScanComplete = onScanComplete;
        this.delay = delay;
    }

    public void scan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileBean> list = new ArrayList<>();
                if (options != null && options.getPaths() != null) {
                    for (ScanDir dir : options.getPaths()) {
                        if (dir != null && dir.getPath() != null) {
                            walk(new File(dir.getPath()), dir.getDepth(), list);
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onScanComplete.onComplete(list);
                    }
                }, delay);
            }
        }).start();
    }

    private void walk(File dir, int depth, ArrayList<FileBean> list) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isFull(list)) {
                return;
            }
            if (file.isDirectory()) {
                if (depth == -1) {
                    walk(file, depth, list);
                } else if (depth > 1) {
                    walk(file, depth - 1, list);
                }
            } else if (matches(file.getName())) {
                list.add(new FileBean(file.getAbsolutePath(), file.getName(), file.length(),
                        file.lastModified()));
            }
        }
    }

    private boolean isFull(ArrayList<FileBean> list) {
        return options.getCount() > 0 && list.size() >= options.getCount();
    }

    private boolean matches(String name) {
        String[] extension = options.getExtension();
        if (extension == null || extension.length == 0) {
            return true;
        }
        int dot = name.lastIndexOf(".");
        String ext = dot >= 0 ? name.substring(dot + 1) : "";
        for (String e : extension) {
            if (ext.equalsIgnoreCase(e)) {
                return true;
            }
        }
        return false;
    }

    public interface OnScanComplete {
        void onComplete(ArrayList<FileBean> list);
    }
}
