package com.mivorio.dev540217.app691273;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format on the supplied builder is changed.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888 for full colour quality
    	builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
