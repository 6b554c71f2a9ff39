package com.mivorio.dev245803.app307264;

import android.content.Context;
import android.content.Intent;

/**
 * The share menu item's provider (inflated from actionProviderClass), with the short setter names
 * the screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }

    /** Sets the share history file name. */
    public void a(String fileName) {
        setShareHistoryFileName(fileName);
    }

    /** Sets the intent to share. */
    public void a(Intent intent) {
        setShareIntent(intent);
    }
}
