package com.talvora;

/**
 * The ids of the views that the screens look up, each the R.id of that view in its layout.
 */
public final class IdResources {

    public static final class Ids {
        public static final int toolbar = R.id.toolbar;
        public static final int drawerLayout = R.id.drawerLayout;
        public static final int navView = R.id.navView;
        public static final int tvAppVersion = R.id.tvAppVersion;
        public static final int bannerAdView = R.id.bannerAdView;
        public static final int webView = R.id.webView;
        public static final int frameContainer = R.id.frameContainer;
        public static final int llLoader = R.id.llLoader;
        public static final int recyclerView = R.id.recyclerView;
        public static final int tvError = R.id.tvError;
    }
}
