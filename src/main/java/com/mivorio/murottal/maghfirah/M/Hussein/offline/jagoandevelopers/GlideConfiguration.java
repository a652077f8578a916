/*
 * Glide module whose a method assigns DecodeFormat.PREFER_ARGB_8888 to the g field of the
 * GlideBuilder it receives.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
