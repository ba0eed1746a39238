package com.talvora.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.f.a.d;

import com.talvora.R;

import java.util.HashMap;

public final class HelpFragment extends d {
    public static final Companion companion = new Companion((byte) 0);
    private HashMap viewCache;

    @Override
    public final View a(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.fragment_help, viewGroup, false);
    }

    @Override
    public final void e() {
        super.e();
        // viewCache starts null and nothing in this class creates it, so the clear is guarded.
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
