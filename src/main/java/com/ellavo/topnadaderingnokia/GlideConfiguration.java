package com.ellavo.topnadaderingnokia;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

//This is for Bitmap Quality
public class GlideConfiguration implements a{
    @Override
    public final void a(f_2 builder){
        // Requests ARGB_8888 decoding, four bytes per pixel, keeping full color and alpha.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
