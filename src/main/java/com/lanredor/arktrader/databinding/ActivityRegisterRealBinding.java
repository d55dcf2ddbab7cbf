/*
 * Inflates the register screen and exposes its toolbar and web view; the private constructor makes
 * inflate the only way to get a binding.
 */
package com.lanredor.arktrader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import com.lanredor.arktrader.R;

/** What view binding generates for res/layout/activity_register_real.xml, written by hand. */
public final class ActivityRegisterRealBinding {
    private final View root;
    public final Toolbar toolbar;
    public final WebView webviewRegister;

    private ActivityRegisterRealBinding(View root, Toolbar toolbar, WebView webviewRegister) {
        this.root = root;
        this.toolbar = toolbar;
        this.webviewRegister = webviewRegister;
    }

    public View getRoot() {
        return root;
    }

    public static ActivityRegisterRealBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root comes back detached for the caller to
        // set as content; a missing id leaves its field null.
        View root = inflater.inflate(R.layout.activity_register_real, null, false);
        return new ActivityRegisterRealBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.webview_register));
    }
}
