/*
 * Static checks that the cache consults before it writes files or resumes work. The private
 * constructor means the class has no instances.
 */
package com.ellavo.topnadaderingnokia;

import android.os.Environment;

/**
 * The switches the audio cache works by.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** True when the storage the cache directory is on can be written. */
    public static boolean isStorageAvailable() {

        // Any other state, read-only mounting included, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether the screens start again the downloads that were left queued. */
    public static boolean shouldResumeQueued() {

        return true;
    }
}
