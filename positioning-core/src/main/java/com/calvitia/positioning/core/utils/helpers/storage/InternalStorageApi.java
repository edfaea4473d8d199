package com.calvitia.positioning.core.utils.helpers.storage;

import android.content.Context;

import java.io.File;

/** Keeps the app's internal files folder for the SDK's stored files. */
public class InternalStorageApi {

    private static final InternalStorageApi INSTANCE = new InternalStorageApi();

    private File filesDir;

    public static InternalStorageApi getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        filesDir = context.getFilesDir();
    }
}
