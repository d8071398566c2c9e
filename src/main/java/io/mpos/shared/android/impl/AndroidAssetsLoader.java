/*
 * Opens named files from the Android app's assets for the platform's AssetsLoader contract.
 */
package io.mpos.shared.android.impl;

import android.content.Context;

import io.mpos.platform.AssetsLoader;

import java.io.IOException;
import java.io.InputStream;

public class AndroidAssetsLoader implements AssetsLoader {

    private final Context mContext;

    public AndroidAssetsLoader(Context context) {
        mContext = context;
    }

    @Override
    public InputStream getResourceAsInputStream(String fileName) throws IOException {
        // A null name returns null instead of throwing. Otherwise AssetManager.open throws
        // IOException when no asset has that name.
        return fileName == null ? null : mContext.getAssets().open(fileName);
    }
}
