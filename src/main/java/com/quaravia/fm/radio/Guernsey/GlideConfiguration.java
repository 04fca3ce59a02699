package com.quaravia.fm.radio.Guernsey;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

// Makes Glide decode images as ARGB_8888

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 takes 4 bytes per pixel, so a 100x100 image needs 40,000 bytes.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
