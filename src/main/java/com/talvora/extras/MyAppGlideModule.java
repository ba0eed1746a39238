/*
 * Empty AppGlideModule annotated with @GlideModule so that Glide's annotation processor registers
 * the app's Glide configuration.
 */
package com.talvora.extras;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
