/*
 * Configures Glide to decode images as ARGB_8888, four bytes per pixel, keeping full colour and
 * alpha.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

//This is for Bitmap Quality
public class GlideConfiguration implements GlideModule{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder){
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so Glide keeps only its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide){
    }
}
