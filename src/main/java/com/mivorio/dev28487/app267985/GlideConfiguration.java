/*
 * Configures Glide through applyOptions to prefer ARGB_8888 when decoding bitmaps.
 * registerComponents adds nothing, so Glide keeps its own components.
 */
package com.mivorio.dev28487.app267985;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

/**
 * GlideModule implementation to replace default settings.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
    }
}
