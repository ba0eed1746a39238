package com.talvora.extras;

/**
 * Declares no members; all behaviour is inherited from the superclass.
 */
public final class MyAppGlideModule extends com.bumptech.glide.d.a_2 {
}
