package com.mivorio.dev28487.app267985;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * GlideModule implementation to replace default settings.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Every builder passed in gets PREFER_ARGB_8888, replacing whatever value that field held.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
