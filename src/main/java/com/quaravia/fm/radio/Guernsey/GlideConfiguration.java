/*
 * A Glide module whose applyOptions sets the preferred bitmap decode format. Its
 * registerComponents adds no loaders or components.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Makes Glide decode images as ARGB_8888

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
